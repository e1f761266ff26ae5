package com.melberen.optimizer;

/**
 * Status of a solution; the native status code is the ordinal.
 */
public enum HxSolutionStatus {
    /**
     * Order is the native code: Inconsistent is 0, Optimal is 3; reordering would misreport every
     * status.
     */
    Inconsistent, Infeasible, Feasible, Optimal
}
