/*
 * Declares the native calls that the wrapper classes go through, plus the string conversions
 * around them. The static block loads the native library when the class is first used, so it is
 * loaded before any native method runs. Wrappers pass the optimizer, attribute-set, solution,
 * collection and array pointers they hold, together with expression ids and objective indices.
 * Strings go in through encodeString or encodeStringNoNull and come back through decodeString.
 */
package com.melberen.optimizer;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The native optimizer's entry points. Strings cross the boundary as NUL-terminated UTF-8 bytes,
 * and pointers as longs; every caller checks its handle before a native call.
 */
final class EntryPoint {
    static {
        // An exception thrown here fails class initialization, and any later use of EntryPoint
        // then throws NoClassDefFoundError.
        NativeJarLibraryLoader.load("melberen");
    }

    /**
     * Static members only, so no instances.
     */
    private EntryPoint() {
    }

    /**
     * Receives the native log, one chunk of NUL-terminated UTF-8 bytes at a time.
     */
    interface LogWriterHook {
        void write(byte[] data);
    }

    /**
     * Null stays null, so optional strings can reach native code as null; otherwise the UTF-8
     * bytes get one zero appended, e.g. "ab" becomes 3 bytes ending in 0.
     */
    static byte[] encodeString(String value) {
        if (value == null)
            return null;
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // copyOf pads the new last slot with 0, which is the terminator.
        return Arrays.copyOf(bytes, bytes.length + 1);
    }

    /**
     * Used where native code needs a string. Null throws HxException with line -1, so the message
     * carries no line part.
     */
    static byte[] encodeStringNoNull(String value) {
        if (value == null) {
            throw new HxException(HxErrorCode.Api.ordinal(), "EntryPoint", "encodeStringNoNull",
                    "The given string is null", -1);
        }
        return encodeString(value);
    }

    static String decodeString(byte[] data) {
        if (data == null)
            return null;
        // Only one trailing zero is dropped, and only if present. Arrays without a terminator are
        // taken whole, and an empty array yields "".
        int length = data.length > 0 && data[data.length - 1] == 0 ? data.length - 1 : data.length;
        return new String(data, 0, length, StandardCharsets.UTF_8);
    }

    // Optimizer
    static native long createOptimizer();
    /**
     * MelberenOptimizer.close calls this once, after freeing every log hook.
     */
    static native void deleteOptimizer(long optimizerPtr);
    static native void solve(long optimizerPtr);
    /**
     * These return the attribute-set and solution pointers used as attrsPtr and solutionPtr below.
     */
    static native long params(long optimizerPtr);
    static native long stats(long optimizerPtr);
    static native long bestSolution(long optimizerPtr);
    /**
     * Each pointer returned must later go to deleteNativeLogWriterHook; MelberenOptimizer tracks
     * them in its hooks list.
     */
    static native long createNativeLogWriterHook(LogWriterHook hook);
    static native void deleteNativeLogWriterHook(long hookPtr);
    static native void setLogWriter(long optimizerPtr, long hookPtr, int asciiMode);

    // Attribute sets (parameters and statistics)
    static native boolean attrsIsDefined(long attrsPtr, byte[] name);
    static native int attrsGetInt(long attrsPtr, byte[] name);
    static native void attrsSetInt(long attrsPtr, byte[] name, int value);
    static native long attrsGetLong(long attrsPtr, byte[] name);
    static native void attrsSetLong(long attrsPtr, byte[] name, long value);
    static native double attrsGetDouble(long attrsPtr, byte[] name);
    static native void attrsSetDouble(long attrsPtr, byte[] name, double value);
    static native byte[] attrsGetString(long attrsPtr, byte[] name);
    static native void attrsSetString(long attrsPtr, byte[] name, byte[] value);
    static native byte[] attrsToString(long attrsPtr);

    // Model
    static native int intVar(long optimizerPtr, long lo, long hi);
    static native int floatVar(long optimizerPtr, double lo, double hi);
    static native int intervalVar(long optimizerPtr, long minStart, long maxEnd);
    static native int listVar(long optimizerPtr, int n);
    /**
     * The ids are passed in operand order, which fixes the element positions of the array value.
     */
    static native int array(long optimizerPtr, int[] exprIds);
    /**
     * True maximizes and false minimizes. Objectives take indices 0, 1, ... in the order they are
     * added.
     */
    static native void addObjective(long optimizerPtr, int exprId, boolean maximize);
    static native boolean exprIsDecision(long optimizerPtr, int exprId);
    /**
     * The int or double variant must match the objective's type; tests show that a mismatch
     * throws.
     */
    static native void setIntObjectiveThreshold(long optimizerPtr, int index, long threshold);
    static native void setDoubleObjectiveThreshold(long optimizerPtr, int index, double threshold);
    static native long intObjectiveThreshold(long optimizerPtr, int index);
    static native double doubleObjectiveThreshold(long optimizerPtr, int index);

    // Solution
    static native void solutionSetIntValue(long solutionPtr, int exprId, long value);
    static native void solutionSetDoubleValue(long solutionPtr, int exprId, double value);
    static native void solutionSetIntervalValue(long solutionPtr, int exprId, HxInterval value);
    static native long solutionIntValue(long solutionPtr, int exprId);
    static native double solutionDoubleValue(long solutionPtr, int exprId);
    static native HxInterval solutionIntervalValue(long solutionPtr, int exprId);
    /**
     * The returned pointer feeds collectionCount and collectionGet; array pointers from
     * solutionArrayValue go stale once the solution changes.
     */
    static native long solutionCollectionValue(long solutionPtr, int exprId);
    static native long solutionArrayValue(long solutionPtr, int exprId);
    static native void solutionCollectionAdd(long solutionPtr, int exprId, long value);
    static native void solutionCollectionClear(long solutionPtr, int exprId);
    static native boolean solutionIsViolated(long solutionPtr, int exprId);
    static native boolean solutionIsUndefined(long solutionPtr, int exprId);
    /**
     * The int is the ordinal of HxSolutionStatus.
     */
    static native int solutionStatus(long solutionPtr);
    static native long solutionIntObjectiveBound(long solutionPtr, int index);
    static native double solutionDoubleObjectiveBound(long solutionPtr, int index);
    static native double solutionObjectiveGap(long solutionPtr, int index);
    static native void solutionClear(long solutionPtr);

    // Collection and array values
    static native int collectionCount(long collectionPtr);
    static native long collectionGet(long collectionPtr, int position);
    static native int arrayCount(long arrayPtr);
    static native long arrayIntValue(long arrayPtr, int position);
    static native double arrayDoubleValue(long arrayPtr, int position);
}
