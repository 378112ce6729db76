package provider;

/**
 * Gives a dependency of type T on demand.
 */
public interface ComponentProvider<T> {
}
