package com.pelvonix.android.jottmessenger.fragment.listeners;

/**
 * Interface to handle object selection from a list
 */
public interface IListSelectedListener<T> {
    /**
     * Called with the object the user picked from the list.
     */
    void objectSelected(T object);
}
