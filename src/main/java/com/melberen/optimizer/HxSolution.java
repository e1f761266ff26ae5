package com.melberen.optimizer;

/**
 * An HxSolution instance stores the values of a {@link MelberenOptimizer} model's solution.
 * Such a class provides access to the values of the expressions involved in the model
 * and returns the status of the solution.
 */
public class HxSolution {

    /**
     * Shared with the owning optimizer; every public method calls check() on it before touching
     * native memory, and checkSameModel compares expressions against it by identity.
     */
    private final HxHandle handle;
    private final long solutionPtr;
    /**
     * Child handle for collection and array views read from this solution. Null means none is
     * open; it is closed and dropped whenever a write or clear changes the solution, so older
     * views stop working.
     */
    private HxHandle exprHandle;

    HxSolution(HxHandle handle) {
        this.handle = handle;
        // The native pointer is fetched once here, so this object keeps reading and writing the
        // same native solution for its whole life.
        this.solutionPtr = EntryPoint.bestSolution(handle.getOptimizerPtr());
        this.exprHandle = new HxHandle(handle);
    }

    /**
     * Closing first makes any view still holding the old child handle fail its check instead of
     * reading changed data.
     */
    HxHandle resetExprHandle() {
        if (exprHandle != null)
            exprHandle.close();
        exprHandle = new HxHandle(handle);
        return exprHandle;
    }

    void closeExprHandle() {
        if (exprHandle != null)
            exprHandle.close();
        exprHandle = null;
    }

    /**
     * Lazily reopens the child handle after closeExprHandle set it to null, so the first read
     * after a write gets a fresh handle.
     */
    HxHandle autoCreateExprHandle() {
        if (exprHandle == null)
            exprHandle = new HxHandle(handle);
        return exprHandle;
    }

    private void checkSameModel(HxExpression expr) {
        // A null expression passes this check and then fails on expr.exprId in the caller with a
        // NullPointerException. Handles are compared by reference, not equals.
        if (expr != null && handle != expr.handle) {
            throw new HxException(HxErrorCode.Api.ordinal(), "HxSolution", "checkSameModel",
                    "The given element does not belong to the same MelberenOptimizer instance", -1);
        }
    }


    // ----------------------------------
    // Collection methods
    // ----------------------------------

    HxHandle collectionAdd(int exprId, long value) {
        handle.check();
        EntryPoint.solutionCollectionAdd(solutionPtr, exprId, value);
        return resetExprHandle();
    }

    HxHandle collectionClear(int exprId) {
        handle.check();
        EntryPoint.solutionCollectionClear(solutionPtr, exprId);
        return resetExprHandle();
    }


    // ----------------------------------
    // Optimizer
    // ----------------------------------

    /**
     * Return the {@link MelberenOptimizer} instance associated with the current solution.
     * @return an {@link MelberenOptimizer} instance
     */
    public MelberenOptimizer getOptimizer() {
        handle.check();
        return handle.getOptimizer();
    }


    // ----------------------------------
    // Set methods
    // ----------------------------------

    /**
     * Set the value of expression to value for this solution.
     * 
     * @param expr   the expression to set
     * @param value  the value to be set to expr
     */
    public void setValue(HxExpression expr, long value) {
        handle.check();
        checkSameModel(expr);
        EntryPoint.solutionSetIntValue(solutionPtr, expr.exprId, value);
        // Any set invalidates previously returned collection and array views, because their values
        // may no longer match the solution.
        closeExprHandle();
    }

    /**
     * Set the value of an expression to value for this solution.
     * 
     * @param expr   the expression to set
     * @param value  the value to be set to expr
     */
    public void setValue(HxExpression expr, double value) {
        handle.check();
        checkSameModel(expr);
        EntryPoint.solutionSetDoubleValue(solutionPtr, expr.exprId, value);
        closeExprHandle();
    }

    /**
     * Set the value of an expression to value for this solution.
     * 
     * @param expr  the expression to set
     * @param value the value to be set to expr
     */
    public void setValue(HxExpression expr, HxInterval value) {
        handle.check();
        checkSameModel(expr);
        EntryPoint.solutionSetIntervalValue(solutionPtr, expr.exprId, value);
        closeExprHandle();
    }


    /**
     * Same as {@link #setValue(HxExpression, long)}.
     */
    public void setIntValue(HxExpression expr, long value) {
        handle.check();
        checkSameModel(expr);
        EntryPoint.solutionSetIntValue(solutionPtr, expr.exprId, value);
        closeExprHandle();
    }

    /**
     * Same as {@link #setValue(HxExpression, double)}.
     */
    public void setDoubleValue(HxExpression expr, double value) {
        handle.check();
        checkSameModel(expr);
        EntryPoint.solutionSetDoubleValue(solutionPtr, expr.exprId, value);
        closeExprHandle();
    }

    /**
     * Same as {@link #setValue(HxExpression, HxInterval)}.
     */
    public void setIntervalValue(HxExpression expr, HxInterval value) {
        handle.check();
        checkSameModel(expr);
        EntryPoint.solutionSetIntervalValue(solutionPtr, expr.exprId, value);
        closeExprHandle();
    }

    // ----------------------------------
    // Get methods
    // ----------------------------------

    /**
     * Return the integer value associated with an expression in the solution.
     * 
     * @param expr the expression whose integer value is queried
     * @return the integer value associated with expr
     */
    public long getValue(HxExpression expr) {
        handle.check();
        checkSameModel(expr);
        return EntryPoint.solutionIntValue(solutionPtr, expr.exprId);
    }

    /**
     * Return the double value associated with an expression in the solution.
     *
     * @param expr the expression whose double value is queried
     * @return the double value associated with expr
     */
    public double getDoubleValue(HxExpression expr) {
        handle.check();
        checkSameModel(expr);
        return EntryPoint.solutionDoubleValue(solutionPtr, expr.exprId);
    }

    /**
     * Return the integer value associated with an expression in the solution.
     * Same as {@link #getValue(HxExpression)}.
     *
     * @param expr the expression whose integer value is queried
     * @return the integer value associated with expr
     */
    public long getIntValue(HxExpression expr) {
        handle.check();
        checkSameModel(expr);
        return EntryPoint.solutionIntValue(solutionPtr, expr.exprId);
    }

    /**
     * Return the interval value associated with an expression in the solution.
     *
     * @param expr the expression whose interval value is queried
     * @return the interval value associated with expr
     */
    public HxInterval getIntervalValue(HxExpression expr) {
        handle.check();
        checkSameModel(expr);
        return EntryPoint.solutionIntervalValue(solutionPtr, expr.exprId);
    }

    /**
     * Return the collection value associated with an expression in the solution.
     *
     * @param expr the expression whose collection value is queried
     * @return the collection value associated with expr
     */
    public HxCollection getCollectionValue(HxExpression expr) {
        handle.check();
        checkSameModel(expr);
        // Collections of decision expressions are bound to the main handle, so they outlive
        // setValue or clear; collections of other expressions use the child handle and are
        // invalidated by the next write.
        return new HxCollection(EntryPoint.exprIsDecision(handle.getOptimizerPtr(), expr.exprId) ? handle : autoCreateExprHandle(),
                EntryPoint.solutionCollectionValue(solutionPtr, expr.exprId), expr.exprId);
    }


    /**
     * Return the array value associated with an expression in the solution.
     *
     * @param expr the expression whose array value is queried
     * @return the array value associated with expr
     */
    public HxArray getArrayValue(HxExpression expr) {
        handle.check();
        checkSameModel(expr);
        // Arrays always use the child handle, so a later setValue, collection edit or clear
        // invalidates them.
        return new HxArray(autoCreateExprHandle(), EntryPoint.solutionArrayValue(solutionPtr, expr.exprId));
    }

    // ----------------------------------
    // Dynamic solution methods
    // ----------------------------------

    /**
     * Return whether the expression is violated in this solution.
     *
     * @param expr   the expression whose feasibility is queried
     * @return true if expr is violated in this solution, and false otherwise
     */
    public boolean isViolated(HxExpression expr) {
        handle.check();
        checkSameModel(expr);
        return EntryPoint.solutionIsViolated(solutionPtr, expr.exprId);
    }

    /**
     * Return whether the value of the expression in this solution is undefined or not.
     *
     * @param expr   the expression whose value is queried
     * @return true if the value of expr in this solution is undefined, and false otherwise
     */
    public boolean isUndefined(HxExpression expr) {
        handle.check();
        checkSameModel(expr);
        return EntryPoint.solutionIsUndefined(solutionPtr, expr.exprId);
    }

    /**
     * Return the status of the solution.
     * 
     * @return the {@link HxSolutionStatus} of the solution
     */
    public HxSolutionStatus getStatus() {
        handle.check();
        int status = EntryPoint.solutionStatus(solutionPtr);
        // The native code is used as an ordinal into HxSolutionStatus, so the enum order must
        // match the native numbering; an unknown code throws ArrayIndexOutOfBoundsException.
        return HxSolutionStatus.values()[status];
    }

    /**
     * Return an integer bound of the value of the objective given its index in the model.
     * @param index   the index of the objective function in the model
     *
     * @return the calculated bound for the value of the objective function
     */
    public long getObjectiveBound(int index) {
        handle.check();
        return EntryPoint.solutionIntObjectiveBound(solutionPtr, index);
    }

    /**
     * Return an integer bound of the value of the objective given its index in the model.
     * @param index   the index of the objective function in the model
     *
     * @return the calculated bound for the value of the objective function
     */
    public long getIntObjectiveBound(int index) {
        handle.check();
        return EntryPoint.solutionIntObjectiveBound(solutionPtr, index);
    }

    /**
     * Return a double bound of the value of the objective given its index in the model.
     * @param index   the index of the objective function in the model
     *
     * @return the calculated bound for the value of the objective function
     */
    public double getDoubleObjectiveBound(int index) {
        handle.check();
        return EntryPoint.solutionDoubleObjectiveBound(solutionPtr, index);
    }

    /**
     * Return the gap between the value of the objective for the current solution and the calculated bound.
     * @param index   the index of the objective function in the model
     *
     * @return the calculated gap between the solution and the bound
     */
    public double getObjectiveGap(int index) {
        handle.check();
        return EntryPoint.solutionObjectiveGap(solutionPtr, index);
    }

    /**
     * Clear the current solution.
     */
    public void clear() {
        handle.check();
        EntryPoint.solutionClear(solutionPtr);
        closeExprHandle();
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 53 * hash + this.handle.hashCode();
        // Folds the 64-bit pointer into 32 bits by XOR of its high and low halves, as
        // Long.hashCode does; it must stay consistent with equals, which compares the same two
        // fields.
        hash = 53 * hash + (int) (this.solutionPtr ^ (this.solutionPtr >>> 32));
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof HxSolution))
            return false;
        // Two wrappers are equal when they share a handle and point to the same native solution,
        // even if they are separate Java objects.
        return ((HxSolution) obj).handle.equals(this.handle) && ((HxSolution) obj).solutionPtr == this.solutionPtr;
    }
}
