/*
 * Describes one dependency by its type and whether it is direct.
 */
package app.di;

/**
 * One declared dependency: a direct one is got as an instance, any other through a provider.
 */
public interface Dependency {
    Class<?> type();

    boolean isDirect();
}
