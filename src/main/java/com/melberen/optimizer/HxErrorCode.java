package com.melberen.optimizer;

/**
 * Error codes carried by {@link HxException}; the code is the constant's ordinal.
 */
public enum HxErrorCode {
    /**
     * Api has ordinal 0, so inserting a constant before it would change every reported Api code.
     */
    Api
}
