package com.cydevia.core.util.collection;

import com.cydevia.core.util.ObjectUtils;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.RandomAccess;
import java.util.Set;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CollectionsUtil {

  public static interface Function<T, R> {
    /**
     * Applies function to specified argument
     *
     * @param arg the argument to apply on
     * @return new object depending on specified argument
     */
    R apply(T arg);
  }

  public static interface Predicate<T> {
    /**
     * Check some condition on specified argument
     *
     * @param arg the argument to check
     * @return true of the argument meets condition
     */
    boolean apply(T arg);
  }

  /**
   * Filter source array using specified {@code CollectionsUtil.Predicate}
   *
   * @param target    source collection
   * @param predicate filtering rule
   * @return collection with filtered elements
   */
  public static <E> Collection<E> filter(final Collection<E> target,
                                         final Predicate<E> predicate) {
    // The source is left unchanged. The result keeps target's iteration order.
    final Collection<E> result = new ArrayList<E>();
    for (final E element : target) {
      if (predicate.apply(element)) {
        result.add(element);
      }
    }
    return result;
  }

  /**
   * Apply function to each element in the source collection. Original collection is not changed.
   *
   * @param target   source collection
   * @param function mapping rule
   * @return new java collection with mapped elements
   */
  @Nullable
  public static <E, R> Collection<R> map(@Nullable final Iterable<E> target, @NotNull final Function<E, R> function) {
    // Null in gives null out. An empty iterable gives an empty list.
    if (target != null) {
      final Collection<R> result = new ArrayList<R>();
      for (final E element : target) {
        result.add(function.apply(element));
      }
      return result;
    }
    return null;
  }

  public static abstract class ReadOnlyIterator<E> implements Iterator<E> {

    public void remove() {
      throw new UnsupportedOperationException();
    }
  }

  public static abstract class ReadOnlyMapEntry<K, V> implements Map.Entry<K, V> {

    public V setValue(final V value) {
      throw new UnsupportedOperationException();
    }

    /**
     * Uses the same hash and equality rules as Map.Entry, so entries compare equal to entries of
     * other maps.
     */
    public int hashCode() {
      return ObjectUtils.hashCodeWithNull(getKey()) ^ ObjectUtils.hashCodeWithNull(getValue());
    }

    public boolean equals(final Object o) {
      if (!(o instanceof Map.Entry)) {
        return false;
      }
      final Map.Entry e2 = (Map.Entry)o;
      if (ObjectUtils.equalsWithNull(getKey(), e2.getKey()) && ObjectUtils.equalsWithNull(getValue(), e2.getValue())) {
        return true;
      }

      return false;
    }

    public String toString() {
      return getKey() + "=" + getValue();
    }

  }

  /**
   * Gets first element from collection. If collection supports random access, this method
   * is quite fast
   *
   * @param collection source collection
   * @return first element
   */
  public static <T> T getFirst(final Collection<T> collection) {
    // Null for a null or empty collection, which cannot be told apart from a null first element.
    if (collection == null || collection.isEmpty()) {
      return null;
    }
    if (collection instanceof List) {
      // Random access feature
      if (collection instanceof RandomAccess) {
        return ((List<T>) collection).get(0);
      }

      // If the specified List is a linked list, we may call getFirst()
      if (collection instanceof LinkedList) {
        return ((LinkedList<T>) collection).getFirst();
      }

    }

    // For other collections, returns the first element in iteration order, which for an unordered
    // set is arbitrary.
    return collection.iterator().next();
  }

  /**
   * Gets last element from list.
   * @param items source list
   * @return last element from list
   */
  public static <T> T getLast(final List<T> items) {
    if (items == null || items.isEmpty()) {
      return null;
    }
    return items.get(items.size()-1);
  }

  
  public static String toString(final Collection<?> collection) {
    return toString(collection, ", ");
  }

  public static String toString(final Collection<?> collection, final String separator) {
    if (collection == null) {
      return "";
    }
    final StringBuffer buff = new StringBuffer();
    for (final Object item : collection) {
      if (buff.length() > 0) {
        buff.append(separator);
      }
      buff.append(String.valueOf(item));
    }
    return buff.toString();
  }

  /**
   * Creates a new List from String. Assumes "," comma is separator.<br>
   * empty items in input string will be skipped.<br>
   * Each list item is trimmed before inserting into result
   *
   * @param s parsing string
   * @return resulted list of Strings. Always notNull. Can be empty.
   */
  @NotNull
  public static List<String> fromString(@Nullable final String s) {
    return fromString(s, ",", false);
  }

  /**
   * Creates a new List from String.<br> Each list item is trimmed before inserting into result
   *
   * @param s            inputString. Can be empty or null
   * @param separator    separator to use
   * @param includeEmpty if <code>true</code> empty elements are included in result list, otherwise they are
   *                     skipped
   * @return notNull resulting list. Can be empty
   */
  public static List<String> fromString(@Nullable String s, @NotNull final String separator, final boolean includeEmpty) {
    final List<String> result = new ArrayList<String>();
    if (s == null) {
      return result;
    }
    // Pattern.quote makes the separator literal, so "." or "|" split as plain text. An empty input
    // yields one empty item, which is kept only with includeEmpty.
    s = ObjectUtils.notNull(s.trim());
    // The limit -1 keeps trailing empty items: "a,b," with includeEmpty gives [a, b, ""].
    for (String part : s.split(Pattern.quote(separator), -1)) {
      part = part.trim();
      if (includeEmpty || !part.isEmpty()) {
        result.add(part);
      }
    }
    return result;
  }

  /**
   * Shared and stateless. remove() throws IllegalStateException because no element was ever
   * returned.
   */
  final public static Iterator EMPTY_ITERATOR = new Iterator() {
    public boolean hasNext() {
      return false;
    }

    public Object next() {
      throw new NoSuchElementException();
    }

    public void remove() {
      throw new IllegalStateException();
    }
  };

  /**
   * add() is accepted but discards the element and returns false. The set always stays empty.
   */
  final public static Set WRITABLE_EMPTY_SET = new AbstractSet() {
    public boolean add(final Object o) {
      return false;
    }

    public int size() {
      return 0;
    }

    public Iterator iterator() {
      return EMPTY_ITERATOR;
    }
  };

  /**
   * put() is accepted but discards the pair and returns null. The map always stays empty.
   */
  final public static Map WRITABLE_EMPTY_MAP = new AbstractMap() {
    public Object put(final Object key, final Object value) {
      return null;
    }

    public Set entrySet() {
      return WRITABLE_EMPTY_SET;
    }
  };

  /**
   * Splits list into sublists.
   *
   * @param list  list to split
   * @param limit maximum number of elements in sublist
   * @return list of sublists. Each except the last have size equals <code>limit</code>
   */
  public static <T> List<List<T>> splitList(final List<T> list, final int limit) {
    // With a limit of 0 the loop below would never advance.
    if (limit < 1) {
      throw new IllegalArgumentException("limit must be positive: " + limit);
    }
    final int size = list.size();
    // A short list is returned itself as the only chunk. Longer lists are split into subList views
    // that depend on the source list. Example: size 10 with limit 4 gives [0,4), [4,8) and [8,10).
    if (size <= limit) {
      return Collections.<List<T>>singletonList(list);
    } else {
      final List<List<T>> lists = new ArrayList<List<T>>();
      for (int pos = 0; pos < size; ) {
        int end = pos + limit;
        if (end > size) {
          end = size;
        }
        lists.add(list.subList(pos, end));
        pos = end;
      }
      return lists;
    }
  }

  /**
   * Check if specified collection is either null or empty
   *
   * @param collection collection to check (can be null)
   * @return true if is either null or empty
   */
  public static boolean isEmptyOrNull(Collection<?> collection) {
    return collection == null || collection.isEmpty();
  }

  @NotNull
  public static <T> Set<T> set(@Nullable T... elements) {
    // Duplicates collapse and the order of elements is lost.
    return new HashSet<T>(Arrays.asList(elements));
  }

  @NotNull
  public static <T> Set<T> unmodifiableSet(@Nullable T... elements) {
    return Collections.unmodifiableSet(new HashSet<T>(Arrays.asList(elements)));
  }

  @NotNull
  public static Iterable<String> sortedKeys(final @NotNull Map<String, ?> map) {
    return sortedElements(map.keySet());
  }

  @NotNull
  public static Iterable<String> sortedElements(final @NotNull Set<String> set) {
    final List<String> elements = new ArrayList<String>();
    elements.addAll(set);
    // Natural String order: by char code and case-sensitive, unlike AlphabeticalComparator. The
    // result is a fresh list.
    Collections.sort(elements);
    return elements;
  }

}
