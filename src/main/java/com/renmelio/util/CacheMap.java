/*
 * Caches up to a fixed number of key-value pairs in a pool of preallocated entries, with a HashMap
 * from key to entry for lookup. The first size slots of the pool are in use, and get and put stamp
 * an entry with the current time. When put finds the pool full, it sorts the pool newest first and
 * evicts the oldest quarter. Every value dropped by replacement, eviction, removal or clear is
 * passed to the dispose listener.
 */
package com.renmelio.util;

import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;

public class CacheMap<K, T> {
    private static String TAG = "CacheMap";
    
    public interface DisposeListener<K, T> {
        public void onDispose(K key, T value);
    }
    
    static class Entry<K, T> implements Comparable {
        public K key;
        public T value;
        public long time;
        
        /**
         * Reversed order, so sorting puts the most recently used entries first; e.g. times 1000
         * and 1500 give 500, which places the older entry after the newer one.
         */
        public int compareByTime(Entry<K, T> target) {
            return (int) (target.time - this.time);
        }
        
        public int compareTo(Object o) {
            @SuppressWarnings("unchecked")
            Entry<K, T> target = (Entry<K, T>) o;
            return compareByTime(target);
        }
    }

    HashMap<K, Entry<K, T>> map = new HashMap<K, Entry<K, T>>();
    /**
     * Entries are created once in the constructor and reused; slots from size onward hold cleared
     * entries.
     */
    Object[] pool = null;
    DisposeListener<K, T> disposer = null;
    int size;
    
    private void notifyDispose(K key, T value) {
        Log.d(TAG, "Dispose " + key);
        if (disposer != null) {
            disposer.onDispose(key,  value);
        }
    }
    
    
    public CacheMap(int maxElem) {
        if (maxElem < 32)
            Log.d(TAG, "maxElem = " + maxElem + " may be too small.");
        pool = new Object[maxElem];
        for(int i = 0; i < maxElem; i++) {
            pool[i] = new Entry<K,T>();
        }
        size = 0;
    }

    @SuppressWarnings("unchecked")
    public synchronized T get(K key) {
        Entry<K, T> e = map.get(key);
        if (e == null) {
            return null;
        }
        // Reading refreshes the time, so entries in active use survive eviction.
        e.time = System.currentTimeMillis();
        return e.value;
    }

    @SuppressWarnings("unchecked")
    public synchronized void clear() {
        map.clear();
        Entry<K, T> e;
        for(int i = 0; i < size; i++) {
            e = (Entry<K, T>) pool[i];
            notifyDispose(e.key, e.value);
            e.key = null;
            e.value = null;
        }
        size = 0;
    }
    
    public void setDisposeListener(DisposeListener<K, T> disposer) {
        this.disposer = disposer;
    }

    @SuppressWarnings("unchecked")
    public synchronized void put(K key, T value) {
        // An existing key keeps its slot. The old value is disposed only when it is non-null and
        // not equal to the new one.
        Entry<K, T> e = map.get(key);
        if (e != null) {
            if (e.value != null && !e.value.equals(value)) notifyDispose(key, e.value);
            e.time = System.currentTimeMillis();
            e.value = value;
            return;
        }
        if (size == pool.length) {
            // keep the most recently used three quarters, dispose the rest
            Arrays.sort(pool);
            // With 32 slots, 24 are kept and slots 24 to 31 are evicted; the new key then takes
            // slot 24.
            size = pool.length * 3 / 4;
            for(int i = size; i < pool.length; i++) {
                Entry<K, T> x = (Entry<K, T>) pool[i];
                map.remove(x.key);
                notifyDispose(x.key, x.value);
                x.key = null;
                x.value = null;
            }
        }
        e = (Entry<K, T>) pool[size++];
        e.key = key;
        e.value = value;
        e.time = System.currentTimeMillis();
        map.put(key, e);
    }

    @SuppressWarnings("unchecked")
    public synchronized void remove(K key) {
        Entry<K, T> e = map.get(key);
        if (e == null) return;
        map.remove(key);
        notifyDispose(e.key, e.value);
        e.key = null; e.value = null;
        // Linear search for the slot; AppUtils.check below expects the entry to be in the used
        // part.
        int i = 0;
        for(i = 0; i < size; i++) {
            if (pool[i] == e)
                break;
        }
        AppUtils.check(i < size);
        size--;
        // move the freed entry behind the used part of the pool
        if (i != size) {
            pool[i] = pool[size];
            pool[size] = e;
        }
    }

}
