/*
 * Checks that ComponentRuntime passes only declared requests to its delegate container, where the
 * component declares String as direct and Integer as provider-only. The delegate records each type
 * it is asked for in asked. This lets the tests assert both the order of forwarded calls and that
 * refused requests never reach the delegate.
 */
package app.di;

import static org.junit.Assert.*;

import instance.ComponentInstance;
import java.util.*;
import org.junit.Test;
import provider.ComponentProvider;

public class ComponentRuntimeTest {
    private final List<Class<?>> asked = new ArrayList<>();
    private final ComponentInstance instance = new ComponentInstance() {};
    private final ComponentProvider<Integer> provider = new ComponentProvider<Integer>() {};

    private final ComponentContainer delegate = new ComponentContainer() {
        @SuppressWarnings("unchecked")
        @Override public <T> T get(Class<T> type) {
            asked.add(type);
            // ComponentInstance gets the shared instance, and every other type gets the string
            // direct.
            return (T) (type == ComponentInstance.class ? instance : "direct");
        }

        @SuppressWarnings("unchecked")
        @Override public <T> ComponentProvider<T> getProvider(Class<T> type) {
            asked.add(type);
            return (ComponentProvider<T>) provider;
        }
    };

    private static Dependency dep(Class<?> type, boolean direct) {
        return new Dependency() {
            @Override public Class<?> type() { return type; }
            @Override public boolean isDirect() { return direct; }
        };
    }

    /**
     * Builds a runtime whose member types are the arguments; the dependencies are the same in
     * every test.
     */
    private ComponentRuntime runtime(Class<?>... members) {
        return new ComponentRuntime(new Component<Object>() {
            @Override public Set<Dependency> dependencies() {
                return new HashSet<>(Arrays.asList(dep(String.class, true), dep(Integer.class, false)));
            }
            @Override public Set<Class<?>> members() { return new HashSet<>(Arrays.asList(members)); }
        }, delegate);
    }

    @Test
    public void declaredTypesAreAnsweredByDelegate() {
        ComponentRuntime rt = runtime(Runnable.class);
        assertEquals("direct", rt.get(String.class));
        assertSame(provider, rt.getProvider(Integer.class));
        // With a member declared, a ComponentInstance request reaches the delegate but comes back
        // as a ComponentWrapper, not as the raw instance.
        Object wrapped = rt.get(ComponentInstance.class);
        assertTrue(wrapped instanceof ComponentRuntime.ComponentWrapper);
        assertNotSame(instance, wrapped);
        assertEquals(Arrays.asList(String.class, Integer.class, ComponentInstance.class), asked);
    }

    @Test
    public void otherTypesThrowBeforeDelegateIsAsked() {
        ComponentRuntime rt = runtime();
        assertThrows(IllegalArgumentException.class, () -> rt.get(Long.class));
        // Integer is declared only for a provider and String only as direct, so asking for either
        // one the other way is refused.
        assertThrows(IllegalArgumentException.class, () -> rt.get(Integer.class));
        assertThrows(IllegalArgumentException.class, () -> rt.getProvider(String.class));
        assertThrows(IllegalArgumentException.class, () -> rt.getProvider(Long.class));
        // With no members declared, even a ComponentInstance request is refused.
        assertThrows(IllegalArgumentException.class, () -> rt.get(ComponentInstance.class));
        assertTrue(asked.isEmpty());
    }
}
