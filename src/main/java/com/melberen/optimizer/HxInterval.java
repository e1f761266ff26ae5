/*
 * Holds a start and end as longs for interval decisions; nothing here requires start to be at most
 * end.
 */
package com.melberen.optimizer;

/**
 * An immutable interval value [start, end].
 */
public class HxInterval {
    private final long start;
    private final long end;

    public HxInterval(long start, long end) {
        this.start = start;
        this.end = end;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }
}
