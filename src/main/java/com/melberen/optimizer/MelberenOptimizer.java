package com.melberen.optimizer;

import java.util.ArrayList;
import java.util.List;

/**
 * The optimizer: owns the native optimizer and hands out its model, parameters, solution and
 * statistics. close() frees the native side; every object taken from it then throws HxException.
 */
public class MelberenOptimizer {
    /**
     * Native log writer hooks made by HxParam.setLogWriter, freed at close().
     */
    final List<Long> hooks = new ArrayList<>();
    private final HxHandle handle;
    private final HxModel model;
    private final HxParam param;
    private final HxSolution solution;
    private final HxStatistics statistics;

    public MelberenOptimizer() {
        // The native optimizer is created first, since every other object uses its pointer and
        // HxParam reads its parameter pointer at construction.
        handle = new HxHandle(this, EntryPoint.createOptimizer());
        model = new HxModel(handle);
        param = new HxParam(handle);
        solution = new HxSolution(handle);
        statistics = new HxStatistics(handle);
    }

    public HxModel getModel() {
        handle.check();
        return model;
    }

    public HxParam getParam() {
        handle.check();
        return param;
    }

    public HxSolution getSolution() {
        handle.check();
        return solution;
    }

    public HxStatistics getStatistics() {
        handle.check();
        return statistics;
    }

    /**
     * Optimize the model from the current solution, within the limits set in {@link HxParam}.
     */
    public void solve() {
        handle.check();
        EntryPoint.solve(handle.getOptimizerPtr());
    }

    /**
     * Free the native optimizer and its log hooks. A second call does nothing.
     */
    public void close() {
        if (handle.closed)
            return;
        // Marked closed before anything is freed, so checks fail from here on even if a native
        // delete below throws.
        handle.close();
        for (long hook : hooks)
            EntryPoint.deleteNativeLogWriterHook(hook);
        // Cleared so no freed hook pointer stays listed.
        hooks.clear();
        EntryPoint.deleteOptimizer(handle.getOptimizerPtr());
    }
}
