package com.lanbera.util;

/**
 * A simple expandable list which only handles integers.
 *
 * @see java.util.ArrayList
 */
public class IntList {
    /**
     * The array of integers represented by this list.
     */
    private int[] data;

    /**
     * The size of this list.
     */
    private int size;

    //a var which contains the number of elements the list should
    //be expanded as needed.
    private int growth;

    /**
     * A constructor which creates a list of a certain size (automatically
     * expandable as needed).
     *
     * @param size   The default size of the list.
     * @param growth The number of indicies by which to grow the list when
     *               it reaches its maximum size.
     */
    public IntList(int size, int growth) {
        // Capacity grows by a fixed step: the default 20/20 gives 20, 40, 60 and so on. size
        // starts at 0 whatever the initial capacity.
        this.growth = growth;
        data = new int[size];
    }   // IntList

    /**
     * Default constructor which creates a list of size 20 which automatically
     * grows by 20 as needed.
     */
    public IntList() {
        this(20, 20);
    }   // IntList

    /**
     * Retrieves the size of this list.
     */
    public int size() {
        return size;
    }   // size

    /**
     * Same as size().
     */
    public int getSize() {
        return size();
    }   // getSize

    /**
     * Sets the element of this array at the given index.
     *
     * @param index The array index.
     * @param num   The number to set the element of the array to.
     */
    public void set(int index, int num) {
        // index == size appends, so set can extend the list by exactly one; a larger index throws.
        // A negative index passes these checks and fails on the array access.
        if (index > size)
            throw new ArrayIndexOutOfBoundsException();
        else if (index == size)
            add(num);
        else
            data[index] = num;
    }   // set

    /**
     * Adds an element to the end of the list, growing the array if needed.
     *
     * @param num The number to be added
     */
    public void add(int num) {
        if (data.length == size) {
            // growth must be positive once the array is full. With 0 the new array is no larger,
            // and the store below throws.
            int[] newarr = new int[data.length + growth];
            System.arraycopy(data, 0, newarr, 0, size);
            data = newarr;
        }   // if old list is too small

        data[size] = num;
        ++size;
    }   // add

    /**
     * Gets the element of this array at the given index.
     *
     * @param index The array index.
     */
    public int get(int index)
            throws ArrayIndexOutOfBoundsException {
        // Slots beyond size hold zero or stale values, so reads stop at size. Negative indexes are
        // rejected by the array access itself.
        if (index >= size)
            throw new ArrayIndexOutOfBoundsException(index);
        return data[index];
    }   // get

    /**
     * Converts this to an array which represents the elements of the
     * array.
     */
    public int[] toArray() {
        // The copy holds only the size entries in use, not the spare capacity.
        int[] arr = new int[size];
        for (int a = 0; a < size; ++a)
            arr[a] = data[a];
        return arr;
    }   // toArray

    /**
     * Tells whether or not the given value is in the list.
     *
     * @param num The number to search for.
     */
    public boolean contains(int num) {
        for (int a = 0; a < size; ++a) {
            if (num == data[a])
                return true;
        }   // for a
        return false;
    }   // contains

    /**
     * Retrieves this object in a string.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer("[");
        for (int a = 0; a < size; ++a) {
            if (a > 0)
                buf.append(", ");
            buf.append(data[a]);
        }   // for a
        buf.append("]");

        return buf.toString();
    }   // toString
}   // IntList
