/*
 * Keeps ints in an array that doubles when full, with size counting the used slots from the start.
 */
package beldetia.common.util;

import java.util.Arrays;

/**
 * Growable list of int values.
 */
public class IntVector {

    private int[] data = new int[8];
    private int size;

    public void add(int value) {
        if (size == data.length) {
            // Capacity starts at 8, so the ninth add grows it to 16.
            data = Arrays.copyOf(data, size * 2);
        }
        data[size++] = value;
    }

    /**
     * Removes the element at the given index and returns it.
     */
    public int remove(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("Index: " + index + ", size: " + size);
        }
        int value = data[index];
        // Shifts the elements after index one slot left; slots past size keep stale values that
        // toArray leaves out.
        System.arraycopy(data, index + 1, data, index, size - index - 1);
        size--;
        return value;
    }

    public boolean contains(int value) {
        for (int i = 0; i < size; i++) {
            if (data[i] == value) {
                return true;
            }
        }
        return false;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public int[] toArray() {
        return Arrays.copyOf(data, size);
    }
}
