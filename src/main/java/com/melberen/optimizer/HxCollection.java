package com.melberen.optimizer;

/**
 * The collection value of an expression in a solution, as {@link HxSolution#getCollectionValue}
 * gives it. Every method checks the handle first.
 */
public class HxCollection {
    private final HxHandle handle;
    private final long collectionPtr;
    private final int exprId;

    /**
     * Both the pointer and the id are kept: reads go through collectionPtr, writes through the
     * optimizer's solution by exprId.
     */
    HxCollection(HxHandle handle, long collectionPtr, int exprId) {
        this.handle = handle;
        this.collectionPtr = collectionPtr;
        this.exprId = exprId;
    }

    /**
     * Return the number of elements in the collection.
     */
    public int count() {
        handle.check();
        return EntryPoint.collectionCount(collectionPtr);
    }

    /**
     * Return the element at the given position.
     */
    public long get(int position) {
        handle.check();
        return EntryPoint.collectionGet(collectionPtr, position);
    }

    /**
     * Add a value at the end of the collection.
     */
    public void add(long value) {
        handle.check();
        // Writes via the solution by id rather than through the pointer, so the native solution
        // value for exprId is what changes.
        handle.getOptimizer().getSolution().collectionAdd(exprId, value);
    }

    /**
     * Remove every element of the collection.
     */
    public void clear() {
        handle.check();
        handle.getOptimizer().getSolution().collectionClear(exprId);
    }
}
