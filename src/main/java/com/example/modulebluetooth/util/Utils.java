/*
 * Static helpers with no state of their own. The merge and exclude methods copy a map or set into
 * a new HashMap or HashSet and change only the copy. hexToBytes and bytesToHex convert between hex
 * text and bytes, and split cuts a byte array into pieces of bounded size. sleep keeps the
 * thread's interrupt flag, and getFieldByType reads a field by reflection, picking it by its type.
 */
package com.example.modulebluetooth.util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The merge and exclude helpers return a new copy and leave their argument as it was, so a map or
 * set that a reader already holds never changes under it.
 */
public class Utils {

    public static <K, V> Map<K, V> merge(Map<K, V> map, K key, V value) {
        // The copy is always a HashMap, whatever map was passed in, so the insertion or sort order
        // of a LinkedHashMap or TreeMap is lost.
        Map<K, V> copy = new HashMap<>(map);
        copy.put(key, value);
        return copy;
    }

    public static <T> Set<T> merge(Set<T> set, T element) {
        Set<T> copy = new HashSet<>(set);
        copy.add(element);
        return copy;
    }

    public static <T> Set<T> exclude(Set<T> set, T element) {
        Set<T> copy = new HashSet<>(set);
        copy.remove(element);
        return copy;
    }

    /**
     * Two hex digits a byte, either case.
     */
    public static byte[] hexToBytes(String hex) {
        // An odd length drops the last digit: "ABC" gives the single byte 0xAB. parseInt gives 171
        // for "AB", and the cast turns that into the byte -85. A pair that is not hex throws
        // NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // With a Byte argument, %02X prints the unsigned value, so (byte) -1 gives "FF". The
            // digits are always upper case, which is why "0a1B2c" comes back as "0A1B2C".
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again so callers can still see the interrupt; the sleep just
            // ends early without an exception.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The data in order, in pieces of at most size bytes.
     */
    public static List<byte[]> split(byte[] data, int size) {
        List<byte[]> pieces = new ArrayList<>();
        // The last piece holds the rest: 45 bytes at size 20 give pieces of 20, 20 and 5. Empty
        // data gives an empty list. With a positive size, from always moves forward.
        for (int from = 0; from < data.length; from += size) {
            pieces.add(Arrays.copyOfRange(data, from, Math.min(from + size, data.length)));
        }
        return pieces;
    }

    /**
     * The object's first field of that type, looked for in its class and then its superclasses;
     * null when there is none.
     */
    public static <T> T getFieldByType(Object object, Class<T> type) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                // isAssignableFrom also matches fields whose type is a subtype of the given type.
                // Fields of the subclass are checked before those of its superclasses. Within one
                // class, getDeclaredFields promises no order, so "first" is not tied to
                // declaration order.
                if (type.isAssignableFrom(field.getType())) {
                    try {
                        // setAccessible lets private fields be read. A matching field that holds
                        // null returns null, which looks the same as finding no field.
                        field.setAccessible(true);
                        return type.cast(field.get(object));
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return null;
    }
}
