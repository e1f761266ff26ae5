package com.melberen.optimizer;

/**
 * An instance of the class HxStatistics stores various statistics about the optimization process.
 */
public class HxStatistics {

    /**
     * Shared with the owning optimizer; check() is called before every native read so a closed
     * optimizer throws instead of reading freed memory.
     */
    private final HxHandle handle;
    private final long attrsPtr;

    HxStatistics(HxHandle handle) {
        this.handle = handle;
        // The statistics pointer is read once, so each getter returns live values from the
        // optimizer's attribute set rather than a snapshot taken here.
        attrsPtr = EntryPoint.stats(handle.getOptimizerPtr());
    }

    /**
     * Return the {@link MelberenOptimizer} instance associated with the current HxStatistics instance.
     * @return an {@link MelberenOptimizer} instance
     */
    public MelberenOptimizer getOptimizer() {
        handle.check();
        return handle.getOptimizer();
    }

    /**
     * Return the running time of the optimization process.
     *
     * @return the total elapsed time
     */
    public int getRunningTime() {
        handle.check();
        // Attributes are looked up by name, so each key string must match the native attribute
        // name exactly; the getter type (int, long or double) must also match the attribute's
        // stored type.
        return EntryPoint.attrsGetInt(attrsPtr, EntryPoint.encodeString("runningTime"));
    }

    /**
     * Return the number of iterations performed so far.
     *
     * @return the total number of iterations performed so far
     */
    public long getNbIterations() {
        handle.check();
        // Counters are read as long because iteration totals can exceed the int range on long
        // runs.
        return EntryPoint.attrsGetLong(attrsPtr, EntryPoint.encodeString("nbIterations"));
    }

    /**
     * Return the number of moves performed so far.
     *
     * @return the total number of moves performed so far
     */
    @Deprecated
    public long getNbMoves() {
        handle.check();
        return EntryPoint.attrsGetLong(attrsPtr, EntryPoint.encodeString("nbMoves"));
    }

    /**
     * Return the number of accepted moves performed so far.
     *
     * @return the total number of accepted moves performed so far
     */
    @Deprecated
    public long getNbAcceptedMoves() {
        handle.check();
        return EntryPoint.attrsGetLong(attrsPtr, EntryPoint.encodeString("nbAcceptedMoves"));
    }

    /**
     * Return the number of improving moves performed so far.
     *
     * @return the total number of improving moves performed so far
     */
    @Deprecated
    public long getNbImprovingMoves() {
        handle.check();
        return EntryPoint.attrsGetLong(attrsPtr, EntryPoint.encodeString("nbImprovingMoves"));
    }

    /**
     * Return the number of rejected moves performed so far.
     *
     * @return the total number of rejected moves performed so far
     */
    @Deprecated
    public long getNbRejectedMoves() {
        handle.check();
        return EntryPoint.attrsGetLong(attrsPtr, EntryPoint.encodeString("nbRejectedMoves"));
    }

    /**
     * Return the number of infeasible moves performed so far.
     *
     * @return the total number of infeasible moves performed so far
     */
    @Deprecated
    public long getNbInfeasibleMoves() {
        handle.check();
        return EntryPoint.attrsGetLong(attrsPtr, EntryPoint.encodeString("nbInfeasibleMoves"));
    }

    /**
     * Return the ratio of accepted moves performed so far.
     *
     * @return the ratio of accepted moves performed so far
     */
    @Deprecated
    public double getPercentAcceptedMoves() {
        handle.check();
        // Read as a double ratio; the native side computes it from the move counters.
        return EntryPoint.attrsGetDouble(attrsPtr, EntryPoint.encodeString("percentAcceptedMoves"));
    }

    /**
     * Return the ratio of improving moves performed so far.
     *
     * @return the ratio of improving moves performed so far
     */
    @Deprecated
    public double getPercentImprovingMoves() {
        handle.check();
        return EntryPoint.attrsGetDouble(attrsPtr, EntryPoint.encodeString("percentImprovingMoves"));
    }

    /**
     * Return the ratio of rejected moves performed so far.
     *
     * @return the ratio of rejected moves performed so far
     */
    @Deprecated
    public double getPercentRejectedMoves() {
        handle.check();
        return EntryPoint.attrsGetDouble(attrsPtr, EntryPoint.encodeString("percentRejectedMoves"));
    }

    /**
     * Return the ratio of infeasible moves performed so far.
     *
     * @return the ratio of infeasible moves performed so far
     */
    @Deprecated
    public double getPercentInfeasibleMoves() {
        handle.check();
        return EntryPoint.attrsGetDouble(attrsPtr, EntryPoint.encodeString("percentInfeasibleMoves"));
    }

    /**
     * Return the statistics as a string.
     *
     * @return a String that describes all the stored statistics
     */
    @Override
    public String toString() {
        handle.check();
        return EntryPoint.decodeString(EntryPoint.attrsToString(attrsPtr));
    }

    /**
     * Uses the same pointer folding as HxSolution; it must stay in step with equals, which
     * compares handle and attrsPtr.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 53 * hash + this.handle.hashCode();
        hash = 53 * hash + (int) (this.attrsPtr ^ (this.attrsPtr >>> 32));
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        // Unlike HxSolution.equals, there is no identity shortcut; a null argument returns false
        // here, though instanceof would already reject it.
        if (obj == null)
            return false;
        if (!(obj instanceof HxStatistics))
            return false;
        return ((HxStatistics) obj).handle.equals(this.handle) && ((HxStatistics) obj).attrsPtr == this.attrsPtr;
    }
}
