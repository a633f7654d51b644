/*
 * Compares lists as sets, ignoring order and duplicates: [a, a, b] matches [b, a].
 */
package ble.protocol;

import java.util.HashSet;
import java.util.List;

/**
 * Utility class.
 *
 */
public class ListEquality {
    public static <E> boolean sameElements(List<E> list1, List<E> list2) {
        return new HashSet<>(list1).equals(new HashSet<>(list2));
    }
}
