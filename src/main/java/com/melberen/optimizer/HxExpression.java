package com.melberen.optimizer;

/**
 * An expression of an {@link HxModel}, known by its id in the native model.
 */
public class HxExpression {
    /**
     * The optimizer's root handle; HxSolution compares it by identity.
     */
    final HxHandle handle;
    /**
     * Only meaningful in the native model of the optimizer behind handle.
     */
    final int exprId;

    HxExpression(HxHandle handle, int exprId) {
        this.handle = handle;
        this.exprId = exprId;
    }
}
