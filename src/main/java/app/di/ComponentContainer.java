package app.di;

import provider.ComponentProvider;

/**
 * Hands out dependencies by type: instances through get, providers through getProvider.
 */
public interface ComponentContainer {
    <T> T get(Class<T> type);

    <T> ComponentProvider<T> getProvider(Class<T> type);
}
