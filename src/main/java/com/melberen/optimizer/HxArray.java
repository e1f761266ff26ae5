package com.melberen.optimizer;

/**
 * The array value of an expression in a solution, as {@link HxSolution#getArrayValue} gives it.
 * It stops working once the solution changes; every method checks the handle first.
 */
public class HxArray {
    private final HxHandle handle;
    private final long arrayPtr;

    /**
     * The pointer comes from the solution under handle; it is read only after handle.check passes,
     * and only while that solution is unchanged.
     */
    HxArray(HxHandle handle, long arrayPtr) {
        this.handle = handle;
        this.arrayPtr = arrayPtr;
    }

    /**
     * Return the number of elements in the array.
     */
    public int count() {
        handle.check();
        return EntryPoint.arrayCount(arrayPtr);
    }

    /**
     * Return the integer value at the given position.
     */
    public long getIntValue(int position) {
        handle.check();
        return EntryPoint.arrayIntValue(arrayPtr, position);
    }

    /**
     * Return the double value at the given position.
     */
    public double getDoubleValue(int position) {
        handle.check();
        return EntryPoint.arrayDoubleValue(arrayPtr, position);
    }
}
