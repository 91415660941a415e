/*
 * Defers building the wrapped collection until the first Collection call, then forwards every call
 * to it. The first call to any method goes through getUnderlyingCollection, which asks the creator
 * for the collection and caches it in underlyingCollection. Every later call reuses that cached
 * collection. Even a read such as size() or isEmpty() causes the collection to be created.
 */
package com.cydevia.core.util.collection;

import java.util.Collection;
import java.util.Iterator;

/**
 * Delays creation of the underlying collection to the first use.
 * Note: not synchronized.
 * @see java.util.Collection
 */
public class ProxyCollection implements Collection {

    /**
     * Called from getUnderlyingCollection. If it returns null, the next call asks it again, and
     * the forwarding call fails with NullPointerException on the null result.
     */
    public interface ICollectionCreator {
        Collection createCollection();
    }

    private final ICollectionCreator collectionCreator;
    /**
     * Stays null until the first forwarded call; once it holds a non-null collection, nothing
     * replaces it.
     */
    private Collection underlyingCollection = null;

    /**
     * Rejecting a null creator here makes the failure show at construction instead of at the first
     * forwarded call.
     */
    public ProxyCollection(ICollectionCreator collectionCreator) {
        if (collectionCreator == null) {
            throw new NullPointerException("Collection creator cannot be null");
        }
        this.collectionCreator = collectionCreator;
    }

    private Collection getUnderlyingCollection() {
        if (underlyingCollection == null) {
            underlyingCollection = collectionCreator.createCollection();
        }
        return underlyingCollection;
    }

    /**
     * @see java.util.AbstractCollection#size()
     */
    public int size() {
        return getUnderlyingCollection().size();
    }

    /**
     * @see java.util.AbstractCollection#clear()
     */
    public void clear() {
        getUnderlyingCollection().clear();
    }

    /**
     * @see java.util.Collection#isEmpty()
     */
    public boolean isEmpty() {
        return getUnderlyingCollection().isEmpty();
    }

    /**
     * @see java.util.AbstractCollection#toArray()
     */
    public Object[] toArray() {
        return getUnderlyingCollection().toArray();
    }

    /**
     * @see java.util.Collection#add(java.lang.Object)
     */
    public boolean add(Object o) {
        return getUnderlyingCollection().add(o);
    }

    /**
     * @see java.util.Collection#contains(java.lang.Object)
     */
    public boolean contains(Object o) {
        return getUnderlyingCollection().contains(o);
    }

    /**
     * @see java.util.Collection#remove(java.lang.Object)
     */
    public boolean remove(Object o) {
        return getUnderlyingCollection().remove(o);
    }

    /**
     * @see java.util.Collection#addAll(java.util.Collection)
     */
    public boolean addAll(Collection c) {
        return getUnderlyingCollection().addAll(c);
    }

    /**
     * @see java.util.Collection#containsAll(java.util.Collection)
     */
    public boolean containsAll(Collection c) {
        return getUnderlyingCollection().containsAll(c);
    }

    /**
     * @see java.util.Collection#removeAll(java.util.Collection)
     */
    public boolean removeAll(Collection c) {
        return getUnderlyingCollection().removeAll(c);
    }

    /**
     * @see java.util.Collection#retainAll(java.util.Collection)
     */
    public boolean retainAll(Collection c) {
        return getUnderlyingCollection().retainAll(c);
    }

    /**
     * @see java.util.Collection#iterator()
     */
    public Iterator iterator() {
        // Returns the underlying collection's own iterator, so Iterator.remove changes that
        // collection directly.
        return getUnderlyingCollection().iterator();
    }

    /**
     * @see java.util.Collection#toArray(java.lang.Object[])
     */
    public Object[] toArray(Object a[]) {
        return getUnderlyingCollection().toArray(a);
    }

}
