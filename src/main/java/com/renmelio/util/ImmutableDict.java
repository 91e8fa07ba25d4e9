package com.renmelio.util;

import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;

/**
 * A hash map that holds a limited number of immutable key-value pairs.
 * When the number of elements reaches the limit, the least recently used
 * quarter of the elements is removed.
 * All values added to the container are cloned.
 */
public class ImmutableDict<T> {
  static class Entry<T> implements Comparable {
    public T value;
    public long lastUsed;

    public int compareByLastUsed(Entry<T> other) {
      // The sort order is descending by lastUsed, so Arrays.sort puts the most recently used
      // entries first.
      return (int)(other.lastUsed - lastUsed);
    }

    @Override
    public int compareTo(Object another) {
      return compareByLastUsed((Entry<T>)another);
    }
  }

  HashMap<T, Entry<T>> index;
  Object[] slots;
  int nextSlot;

  /** Constructor */
  public ImmutableDict(int maxElem) {
    index = new HashMap<T, Entry<T>>();
    slots = null;
    if (maxElem < 32) {
      Log.d("ImmutableDict", "maxElem = " + maxElem + " may be too small.");
    }
    slots = new Object[maxElem];
    for (int i = 0; i < maxElem; ++i) {
      slots[i] = new Entry<T>();
    }
    nextSlot = 0;
  }

  /** Put an object to the container.
   * @param value The value is cloned via its public clone() method.
   * @return the element having the same content as the value. If the
   *         value was not in the container, its clone is appended and
   *         returned.
   */
  public synchronized final T obtain(T value) {
    Entry<T> entry = index.get(value);
    if (entry == null) {
      if (nextSlot == slots.length) {
        Arrays.sort(slots);
        // When full, the most recent three quarters are kept. For example, 64 slots keeps 48 and
        // evicts and reuses the other 16.
        nextSlot = slots.length * 3 / 4;
        for (int i = nextSlot; i < slots.length; ++i) {
          index.remove(((Entry<T>)slots[i]).value);
        }
      }
      entry = (Entry<T>)slots[nextSlot++];
      try {
        // T needs a public clone() and content-based equals()/hashCode(), since the index is keyed
        // by value.
        entry.value = (T)value.getClass().getMethod("clone").invoke(value);
        T instance = entry.value;
        if (instance instanceof BooleanCallback) {
          ((BooleanCallback)instance).onResult(false);
        }
      } catch (Exception e) {
        e.printStackTrace();
        AppUtils.fail("clone() not implemented nor public.");
      }
      // The index is keyed by the clone, so later calls with equal content return this stored
      // instance.
      index.put(entry.value, entry);
    }
    entry.lastUsed = System.currentTimeMillis();
    return entry.value;
  }

}
