package com.melberen.optimizer;

/**
 * Guards native pointers: a root handle holds the optimizer and its native pointer, and child
 * handles share them. check() fails once this handle or any handle above it is closed. equals and
 * hashCode stay Object's, since handles are compared by identity.
 */
final class HxHandle {
    private final HxHandle parent;
    private final MelberenOptimizer optimizer;
    private final long optimizerPtr;
    /**
     * Package-visible so MelberenOptimizer.close can test it directly; once set it is never reset.
     */
    boolean closed;

    HxHandle(MelberenOptimizer optimizer, long optimizerPtr) {
        this.parent = null;
        this.optimizer = optimizer;
        this.optimizerPtr = optimizerPtr;
    }

    HxHandle(HxHandle parent) {
        this.parent = parent;
        this.optimizer = parent.optimizer;
        this.optimizerPtr = parent.optimizerPtr;
    }

    void check() {
        // Walks to the root, so closing the root invalidates every child without touching them; a
        // closed child does not affect its parent.
        for (HxHandle h = this; h != null; h = h.parent) {
            if (h.closed) {
                throw new HxException(HxErrorCode.Api.ordinal(), "HxHandle", "check",
                        "This object is closed or no longer valid", -1);
            }
        }
    }

    void close() {
        closed = true;
    }

    long getOptimizerPtr() {
        return optimizerPtr;
    }

    MelberenOptimizer getOptimizer() {
        return optimizer;
    }
}
