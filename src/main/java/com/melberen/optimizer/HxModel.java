package com.melberen.optimizer;

/**
 * The model of a {@link MelberenOptimizer}: its decisions, expressions and objectives.
 */
public class HxModel {

    /**
     * The optimizer's root handle, which every expression of this model carries.
     */
    private final HxHandle handle;

    HxModel(HxHandle handle) {
        this.handle = handle;
    }

    /**
     * Add an integer decision with values in [lo, hi].
     */
    public HxExpression intVar(long lo, long hi) {
        handle.check();
        // The new id is wrapped with the root handle shared by all expressions of this optimizer.
        return new HxExpression(handle, EntryPoint.intVar(handle.getOptimizerPtr(), lo, hi));
    }

    /**
     * Add a float decision with values in [lo, hi].
     */
    public HxExpression floatVar(double lo, double hi) {
        handle.check();
        return new HxExpression(handle, EntryPoint.floatVar(handle.getOptimizerPtr(), lo, hi));
    }

    /**
     * Add an interval decision whose start and end lie in [minStart, maxEnd].
     */
    public HxExpression intervalVar(long minStart, long maxEnd) {
        handle.check();
        return new HxExpression(handle, EntryPoint.intervalVar(handle.getOptimizerPtr(), minStart, maxEnd));
    }

    /**
     * Add a list decision: a collection of distinct integers in [0, n), empty at first.
     */
    public HxExpression listVar(int n) {
        // Example: n = 5 allows the values 0 to 4, each at most once.
        handle.check();
        return new HxExpression(handle, EntryPoint.listVar(handle.getOptimizerPtr(), n));
    }

    /**
     * Add an array whose value is the array of its operands' values.
     */
    public HxExpression array(HxExpression... exprs) {
        handle.check();
        // Only the operands' ids cross to native code; an empty argument list gives an empty id
        // array.
        int[] exprIds = new int[exprs.length];
        for (int i = 0; i < exprs.length; i++)
            exprIds[i] = exprs[i].exprId;
        return new HxExpression(handle, EntryPoint.array(handle.getOptimizerPtr(), exprIds));
    }

    /**
     * Add an objective that minimizes an integer or float decision.
     */
    public void minimize(HxExpression expr) {
        handle.check();
        // The flag selects the direction: false minimizes, true maximizes; each call adds a
        // further objective.
        EntryPoint.addObjective(handle.getOptimizerPtr(), expr.exprId, false);
    }

    /**
     * Add an objective that maximizes an integer or float decision.
     */
    public void maximize(HxExpression expr) {
        handle.check();
        EntryPoint.addObjective(handle.getOptimizerPtr(), expr.exprId, true);
    }
}
