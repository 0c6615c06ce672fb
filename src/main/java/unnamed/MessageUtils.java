/*
 * Provides structural equality for decoded channel values and a three-part error form.
 * deepEqualsImpl compares arrays, lists and maps element by element, recursing into nested values,
 * and falls back to null-safe equals for everything else. The message classes use it through
 * deepEquals to compare their toList forms.
 */
package unnamed;

import android.util.Log;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.jvm.internal.Intrinsics;

public abstract class MessageUtils {

    public static boolean deepEquals(Object first, Object second) {
        return deepEqualsImpl(first, second);
    }

    public static boolean deepEqualsImpl(Object first, Object second) {
        // Primitive arrays match only when both sides have the same element type; a byte[] against
        // an int[], or any float[] or boolean[], falls through to the final branch, where arrays
        // compare by identity.
        if (first instanceof byte[] && second instanceof byte[]) {
            return Arrays.equals((byte[]) first, (byte[]) second);
        } else if (first instanceof int[] && second instanceof int[]) {
            return Arrays.equals((int[]) first, (int[]) second);
        } else if (first instanceof long[] && second instanceof long[]) {
            return Arrays.equals((long[]) first, (long[]) second);
        } else if (first instanceof double[] && second instanceof double[]) {
            // Arrays.equals on double[] compares bit patterns, so NaN equals NaN and 0.0 differs
            // from -0.0.
            return Arrays.equals((double[]) first, (double[]) second);
        } else if (first instanceof Object[] && second instanceof Object[]) {
            Object[] firstArray = (Object[]) first;
            if (firstArray.length != ((Object[]) second).length) {
                return false;
            } else {
                // Walks index by index and stops at the first unequal pair; the lengths were
                // checked first, so indexing the second array stays in range.
                Iterable indices = ArraysKt.getIndices(firstArray);
                boolean equal;
                if (indices instanceof Collection && ((Collection) indices).isEmpty()) {
                    equal = true;
                } else {
                    Iterator iterator = indices.iterator();

                    while (true) {
                        if (!iterator.hasNext()) {
                            equal = true;
                            break;
                        }

                        // The cast relies on the range's iterator being an IntIterator, which
                        // yields unboxed ints.
                        int index = ((IntIterator) iterator).nextInt();
                        if (!deepEqualsImpl(firstArray[index], ((Object[]) second)[index])) {
                            equal = false;
                            break;
                        }
                    }
                }

                return equal;
            }
        } else if (first instanceof List && second instanceof List) {
            List firstList = (List) first;
            if (firstList.size() != ((List) second).size()) {
                return false;
            } else {
                Iterable indices = CollectionsKt.getIndices((Collection) first);
                boolean equal;
                if (indices instanceof Collection && ((Collection) indices).isEmpty()) {
                    equal = true;
                } else {
                    Iterator iterator = indices.iterator();

                    while (true) {
                        if (!iterator.hasNext()) {
                            equal = true;
                            break;
                        }

                        int index = ((IntIterator) iterator).nextInt();
                        if (!deepEqualsImpl(firstList.get(index), ((List) second).get(index))) {
                            equal = false;
                            break;
                        }
                    }
                }

                return equal;
            }
        } else if (first instanceof Map && second instanceof Map) {
            // Maps are equal when sizes match and every key of the first maps, in the second, to a
            // deep-equal value; keys are looked up with the second map's own equals, so array keys
            // match only by identity.
            Map firstMap = (Map) first;
            if (firstMap.size() != ((Map) second).size()) {
                return false;
            } else {
                if (!firstMap.isEmpty()) {
                    Iterator iterator = firstMap.entrySet().iterator();

                    do {
                        if (!iterator.hasNext()) {
                            // Running out of entries without a mismatch means equal.
                            return true;
                        }

                        Map.Entry entry = (Map.Entry) iterator.next();
                        Map secondMap = (Map) second;
                        if (!secondMap.containsKey(entry.getKey())
                                || !deepEqualsImpl(
                                        entry.getValue(),
                                        secondMap.get(entry.getKey()))
                        ) {
                            return false;
                        }
                    } while (true);
                }

                return true;
            }
        } else {
            // Null-safe equals: two nulls are equal, and a null against a value is not.
            return Intrinsics.areEqual(first, second);
        }
    }

    /**
     * Three strings: simple class name, toString, and the cause plus full stack trace. Example:
     * new IllegalStateException("x") gives "IllegalStateException",
     * "java.lang.IllegalStateException: x" and a third string starting "Cause: null, Stacktrace:
     * ".
     */
    public static List buildErrorList(Throwable error) {
        return CollectionsKt.listOf(
                error.getClass().getSimpleName(),
                error.toString(),
                "Cause: " + error.getCause() +
                ", Stacktrace: " + Log.getStackTraceString(error)
        );
    }

    /**
     * Gives the same result as buildErrorList.
     */
    public static List toErrorList(Throwable error) {
        return buildErrorList(error);
    }

}
