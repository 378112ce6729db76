/*
 * Limits a component's access to a shared container to the dependencies it declared. The
 * constructor sorts each declared type into a direct-instance set or a provider set, and get and
 * getProvider reject anything outside those sets before forwarding to the delegate. A component
 * with members may also ask for ComponentInstance, which comes back wrapped in ComponentWrapper.
 */
package app.di;

import instance.ComponentInstance;
import provider.ComponentProvider;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

final class ComponentRuntime implements ComponentContainer {
    private final ComponentContainer delegate;
    private final Set<Class<?>> instanceTypes;
    private final Set<Class<?>> providerTypes;
    private final Set<Class<?>> members;

    ComponentRuntime(Component<?> component, ComponentContainer delegate) {
        Set<Class<?>> instanceTypes = new HashSet<>();
        Set<Class<?>> providerTypes = new HashSet<>();
        for (Dependency d : component.dependencies()) {
            Class<?> key = d.type();
            // A type declared both ways lands in both sets and can be fetched directly and as a
            // provider.
            if (d.isDirect()) {
                instanceTypes.add(key);
            } else {
                providerTypes.add(key);
            }
        }

        // Without members, ComponentInstance stays unlisted and get refuses it like any undeclared
        // type.
        if (!component.members().isEmpty()) {
            instanceTypes.add(ComponentInstance.class);
        }

        this.instanceTypes = Collections.unmodifiableSet(instanceTypes);
        this.providerTypes = Collections.unmodifiableSet(providerTypes);
        this.members = component.members();
        this.delegate = delegate;
    }

    @Override
    public final <T> T get(Class<T> type) {
        // Matching is by exact Class, so a subtype or supertype of a declared type is refused.
        if (!instanceTypes.contains(type)) {
            throw new IllegalArgumentException(String.format("Requesting %s is not allowed.", type));
        }
        Object o = delegate.get(type);
        // The delegate's instance is wrapped rather than handed out directly.
        if (type.equals(ComponentInstance.class)) {
            return (T) new ComponentWrapper(members, (ComponentInstance) o);
        }

        return (T) o;
    }

    @Override
    public final <T> ComponentProvider<T> getProvider(Class<T> type) {
        if (!providerTypes.contains(type)) {
            throw new IllegalArgumentException(String.format("Requesting Provider<%s> is not allowed.", type));
        }
        return delegate.getProvider(type);
    }

    static final class ComponentWrapper implements ComponentInstance {
        private final ComponentInstance delegate;

        public ComponentWrapper(Set<Class<?>> members, ComponentInstance delegate) {
            this.delegate = delegate;
        }
    }
}
