/*
 * Keeps its elements sorted by the supplied comparator. Each overridden mutator works on the
 * backing ArrayList and then re-sorts it, so an element's index can change after any add, set or
 * remove. add replaces an equal element instead of appending a duplicate.
 */
package com.pelvonix.airchat.routing.model;

import com.google.common.collect.ForwardingList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RoutingEntryList<E> extends ForwardingList<E> {

    private final List<E> delegate = new ArrayList<>();
    private String        mNodeId;
    private Comparator<E> mComparator;

    public RoutingEntryList(String nodeId, Comparator<E> comparator) {
        mNodeId = nodeId;
        mComparator = comparator;
    }

    @Override
    protected List<E> delegate() {
        return delegate;
    }


    @Override
    public synchronized boolean add(E element) {
        // An element equal to the new one under equals is replaced through set, which also
        // re-sorts. In that case add returns true without growing the list.
        int index = delegate.indexOf(element);
        boolean res;
        if (index > -1) {
            set(index, element);
            res = true;
        } else {
            res = super.add(element);
            if (res) {
                Collections.sort(delegate, mComparator);
            }
        }
        return res;
    }

    @Override
    public synchronized boolean remove(Object object) {
        boolean res = super.remove(object);
        if (res) {
            Collections.sort(delegate, mComparator);
        }
        return res;
    }

    @Override
    public synchronized E remove(int index) {
        E res = super.remove(index);
        if (res != null) {
            Collections.sort(delegate, mComparator);
        }
        return res;
    }

    @Override
    public synchronized E set(int index, E element) {
        E res = super.set(index, element);
        // The list is re-sorted even when the replacement compares the same, because the new
        // element may belong at another position.
        Collections.sort(delegate, mComparator);
        return res;
    }

}
