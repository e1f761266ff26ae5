package com.melberen.optimizer;

/**
 * Thrown by the optimizer, from Java or native code, when a call is misused or fails.
 */
public class HxException extends RuntimeException {
    /**
     * A negative line is left out, e.g. "The given string is null (EntryPoint.encodeStringNoNull,
     * error 0)".
     */
    public HxException(int errorCode, String className, String methodName, String explanation, int line) {
        super(explanation + " (" + className + "." + methodName + (line >= 0 ? ", line " + line : "")
                + ", error " + errorCode + ")");
    }
}
