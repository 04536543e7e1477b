/*
 * Stores ints in an array that grows by a fixed step when it is full; inserts and removals shift
 * the later values, so they stay packed from index 0.
 */
package unnamed;

/**
 * A growable list of ints; size is the number of values held.
 */
public final class IntArray {
    public int size;
    private int[] values;
    private final int growBy;

    /** Every caller passes false for the last argument, and nothing rests on it. */
    public IntArray(int initialCapacity, int growBy, boolean unused) {
        // Capacity and step are both at least 1, so a full array always gains at least one slot.
        this.values = new int[Math.max(initialCapacity, 1)];
        this.growBy = Math.max(growBy, 1);
    }

    public final int get(int index) {
        // Only the upper bound is checked; a negative index fails at the array access itself.
        if (index >= size) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return values[index];
    }

    public final void add(int value) {
        insertAt(value, size);
    }

    public final void insertAt(int value, int index) {
        if (index > size) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        if (size == values.length) {
            int[] bigger = new int[values.length + growBy];
            System.arraycopy(values, 0, bigger, 0, size);
            values = bigger;
        }
        // Moves the values from index onward up one slot; at index == size nothing is copied. For
        // example, inserting 7 at 1 into [4,9] gives [4,7,9].
        System.arraycopy(values, index, values, index + 1, size - index);
        values[index] = value;
        ++size;
    }

    public final void removeAt(int index) {
        if (index >= size) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        System.arraycopy(values, index + 1, values, index, size - index - 1);
        --size;
    }

    public final boolean contains(int value) {
        for (int i = 0; i < size; i++) {
            if (values[i] == value) {
                return true;
            }
        }
        return false;
    }

    public final void clear() {
        // The backing array and its old values stay; only size resets.
        size = 0;
    }
}
