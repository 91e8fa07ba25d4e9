/*
 * Static helpers for lists, rectangles and strings: a backwards view over a List, an MD5 hex
 * digest of a string, growing or shrinking a RectF in place, removing a list's last element, and
 * null-tolerant equality for objects and lists. shrinkRectByFraction delegates to outsetRect with
 * negated offsets, and listsEqual compares elements through equalsNullSafe.
 */
package com.renmelio.util;

import android.graphics.RectF;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class CommonUtils {

    /**
     * Backwards view over a list that reads the list live rather than a copy. Each iterator()
     * opens a fresh ListIterator placed after the last element and walks it with previous(), so
     * [1, 2, 3] yields 3, 2, 1. remove() deletes the element just returned from the backing list.
     */
    private static class ReverseIterable<T> implements Iterable<T> {
        private final List<T> list;

        public ReverseIterable(List<T> list) {
            this.list = list;
        }

        @Override
        public Iterator<T> iterator() {
            return new Iterator<T>() {
                final ListIterator<T> cursor;

                {
                    this.cursor = ReverseIterable.this.list.listIterator(ReverseIterable.this.list.size());
                }

                @Override
                public boolean hasNext() {
                    return this.cursor.hasPrevious();
                }

                @Override
                public T next() {
                    return this.cursor.previous();
                }

                @Override
                public void remove() {
                    this.cursor.remove();
                }
            };
        }
    }

    public static final <T> Iterable<T> reverseIterable(List<T> list) {
        return new ReverseIterable(list);
    }

    public interface Callback<T> {
        void accept(T t);
    }

    /**
     * Each digest byte is masked with 255 to get 0..255 and left-padded to two hex digits, so byte
     * -1 becomes "ff" and 5 becomes "05", giving 32 characters. If MD5 is unavailable the stack
     * trace is printed and the empty string is returned.
     */
    public static final String md5(String s) {
        String hash = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();
            StringBuffer hexString = new StringBuffer();
            for (byte b : messageDigest) {
                String hexVal = Integer.toHexString(b & 255);
                while (hexVal.length() < 2) {
                    hexVal = "0" + hexVal;
                }
                hexString.append(hexVal);
            }
            hash = hexString.toString();
            return hash;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return hash;
        }
    }

    /**
     * Moves each edge outward by dx or dy, and negative values move it inward. When an axis's
     * edges cross they collapse to their midpoint: left 10 and right 20 with dx -8 become 18 and
     * 12, then both 15.
     */
    public static final void outsetRect(RectF rect, float dx, float dy) {
        rect.left -= dx;
        rect.right += dx;
        if (rect.left > rect.right) {
            rect.left = (rect.left + rect.right) / 2.0f;
            rect.right = rect.left;
        }
        rect.top -= dy;
        rect.bottom += dy;
        if (rect.top > rect.bottom) {
            rect.top = (rect.top + rect.bottom) / 2.0f;
            rect.bottom = rect.top;
        }
    }

    /**
     * Each side moves inward by half of size times fraction. For example, width 100 with fraction
     * 0.2 moves each side by 10.
     */
    public static final void shrinkRectByFraction(RectF rect, float fractionX, float fractionY) {
        outsetRect(rect, -(rect.width() * fractionX) / 2.0f, -(rect.height() * fractionY) / 2.0f);
    }

    /**
     * Returns null for a null or empty list, the same value a stored null would give.
     */
    public static final <T> T popLast(List<T> list) {
        T item = null;
        if (list != null && !list.isEmpty()) {
            int lastIndex = list.size() - 1;
            item = list.get(lastIndex);
            list.remove(lastIndex);
        }
        return item;
    }

    public static boolean equalsNullSafe(Object thisObj, Object thatObj) {
        return thisObj == null ? thatObj == null : thatObj != null && thisObj.equals(thatObj);
    }

    /**
     * Two null lists are equal and a single null is not. Otherwise the sizes must match and each
     * index pair must pass equalsNullSafe, so [null, "a"] equals another [null, "a"].
     */
    public static <T> boolean listsEqual(List<T> listA, List<T> listB) {
        if (listA == null) {
            return listB == null;
        } else if (listB == null) {
            return false;
        } else {
            int size = listA.size();
            if (listB.size() != size) {
                return false;
            }
            for (int k = 0; k < size; k++) {
                if (!equalsNullSafe(listA.get(k), listB.get(k))) {
                    return false;
                }
            }
            return true;
        }
    }
}
