package com.teltario.filemanager.functionaldirectory;

import java.util.List;

/**
 * Receives ListingTask events on the main thread. onItemsLoaded is never called after
 * cancellation.
 */
public interface ListingCallback<T> {

    /**
     * Called before the listing starts
     */
    void onLoadStart();

    /**
     * Called with the listed items
     *
     * @param items the listed items
     */
    void onItemsLoaded(final List<T> items);
}
