/*
 * Describes a component by the dependencies it declares and the types it belongs to.
 */
package app.di;

import java.util.Set;

/**
 * A component of type T with the dependencies it declares and the types it is a member of.
 */
public interface Component<T> {
    Set<Dependency> dependencies();

    Set<Class<?>> members();
}
