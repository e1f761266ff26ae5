/*
 * Exposes the optimizer's solving parameters as typed Java getters and setters over a native
 * attribute table. The constructor reads that table's pointer once from the handle's optimizer
 * pointer. Most accessors then pass this pointer and a key name, encoded to bytes, to the
 * EntryPoint attribute call for int, long, double or string values. Objective thresholds and the
 * log writer use the optimizer pointer directly instead. Every public method except hashCode and
 * equals calls handle.check() before reaching native state.
 */
package com.melberen.optimizer;

import java.io.PrintStream;

public class HxParam {
    /**
     * Supplies both the owning optimizer object and its native pointer, and is one of the two
     * fields that equals and hashCode combine.
     */
    private final HxHandle handle;
    /**
     * Pointer to the native attribute table, fixed at construction; every named-parameter call
     * uses it, and it is the second field in equals and hashCode.
     */
    private final long attrsPtr;
    /**
     * Java-side record of the last stream passed to setLogWriter; getLogWriter returns it without
     * asking native code, so it stays null until setLogWriter runs.
     */
    private PrintStream logWriter;

    /**
     * Package-private, so instances are created only inside this package; the attribute pointer is
     * read here once, so the handle must already hold its optimizer pointer.
     */
    HxParam(HxHandle handle) {
        this.handle = handle;
        this.attrsPtr = EntryPoint.params(handle.getOptimizerPtr());
    }

    public MelberenOptimizer getOptimizer() {
        handle.check();
        return handle.getOptimizer();
    }

    /**
     * The fixed-key accessors below all follow one pattern: check the handle, encode the key, then
     * make the typed call. Most keys use the int calls, iterationLimit and iterationBetweenTicks
     * use the long calls, and gapLimit uses the double calls.
     */
    public void setSeed(int value) {
        handle.check();
        EntryPoint.attrsSetInt(this.attrsPtr, EntryPoint.encodeString("seed"), value);
    }

    public int getSeed() {
        handle.check();
        return EntryPoint.attrsGetInt(this.attrsPtr, EntryPoint.encodeString("seed"));
    }

    public void setNbThreads(int value) {
        handle.check();
        EntryPoint.attrsSetInt(this.attrsPtr, EntryPoint.encodeString("nbThreads"), value);
    }

    public int getNbThreads() {
        handle.check();
        return EntryPoint.attrsGetInt(this.attrsPtr, EntryPoint.encodeString("nbThreads"));
    }

    public void setNbDisplayedObjectives(int value) {
        handle.check();
        EntryPoint.attrsSetInt(this.attrsPtr, EntryPoint.encodeString("nbDisplayedObjectives"), value);
    }

    public int getNbDisplayedObjectives() {
        handle.check();
        return EntryPoint.attrsGetInt(this.attrsPtr, EntryPoint.encodeString("nbDisplayedObjectives"));
    }

    public void setNbDisplayedViolatedConstraints(int value) {
        handle.check();
        EntryPoint.attrsSetInt(this.attrsPtr, EntryPoint.encodeString("nbDisplayedViolatedConstraints"), value);
    }

    public int getNbDisplayedViolatedConstraints() {
        handle.check();
        return EntryPoint.attrsGetInt(this.attrsPtr, EntryPoint.encodeString("nbDisplayedViolatedConstraints"));
    }

    public void setWarningLevel(int value) {
        handle.check();
        EntryPoint.attrsSetInt(this.attrsPtr, EntryPoint.encodeString("warningLevel"), value);
    }

    public int getWarningLevel() {
        handle.check();
        return EntryPoint.attrsGetInt(this.attrsPtr, EntryPoint.encodeString("warningLevel"));
    }

    public void setTimeLimit(int value) {
        handle.check();
        EntryPoint.attrsSetInt(this.attrsPtr, EntryPoint.encodeString("timeLimit"), value);
    }

    public int getTimeLimit() {
        handle.check();
        return EntryPoint.attrsGetInt(this.attrsPtr, EntryPoint.encodeString("timeLimit"));
    }

    public void setIterationLimit(long value) {
        handle.check();
        EntryPoint.attrsSetLong(this.attrsPtr, EntryPoint.encodeString("iterationLimit"), value);
    }

    public long getIterationLimit() {
        handle.check();
        return EntryPoint.attrsGetLong(this.attrsPtr, EntryPoint.encodeString("iterationLimit"));
    }

    public void setGapLimit(double value) {
        handle.check();
        EntryPoint.attrsSetDouble(this.attrsPtr, EntryPoint.encodeString("gapLimit"), value);
    }

    public double getGapLimit() {
        handle.check();
        return EntryPoint.attrsGetDouble(this.attrsPtr, EntryPoint.encodeString("gapLimit"));
    }

    public void setVerbosity(int value) {
        handle.check();
        EntryPoint.attrsSetInt(this.attrsPtr, EntryPoint.encodeString("verbosity"), value);
    }

    public int getVerbosity() {
        handle.check();
        return EntryPoint.attrsGetInt(this.attrsPtr, EntryPoint.encodeString("verbosity"));
    }

    public void setTimeBetweenDisplays(int value) {
        handle.check();
        EntryPoint.attrsSetInt(this.attrsPtr, EntryPoint.encodeString("timeBetweenDisplays"), value);
    }

    public int getTimeBetweenDisplays() {
        handle.check();
        return EntryPoint.attrsGetInt(this.attrsPtr, EntryPoint.encodeString("timeBetweenDisplays"));
    }

    public void setTimeBetweenTicks(int value) {
        handle.check();
        EntryPoint.attrsSetInt(this.attrsPtr, EntryPoint.encodeString("timeBetweenTicks"), value);
    }

    public int getTimeBetweenTicks() {
        handle.check();
        return EntryPoint.attrsGetInt(this.attrsPtr, EntryPoint.encodeString("timeBetweenTicks"));
    }

    public void setIterationBetweenTicks(long value) {
        handle.check();
        EntryPoint.attrsSetLong(this.attrsPtr, EntryPoint.encodeString("iterationBetweenTicks"), value);
    }

    public long getIterationBetweenTicks() {
        handle.check();
        return EntryPoint.attrsGetLong(this.attrsPtr, EntryPoint.encodeString("iterationBetweenTicks"));
    }

    /**
     * The native call returns encoded bytes, which are decoded back into a Java String here.
     */
    public String getLogFile() {
        handle.check();
        return EntryPoint.decodeString(EntryPoint.attrsGetString(this.attrsPtr, EntryPoint.encodeString("logFile")));
    }

    public void setLogFile(String logFile) {
        handle.check();
        EntryPoint.attrsSetString(this.attrsPtr, EntryPoint.encodeString("logFile"), EntryPoint.encodeStringNoNull(logFile));
    }

    /**
     * Wraps the stream in a callback that native code calls with encoded log text, installs the
     * callback on the optimizer, then remembers the stream for getLogWriter.
     */
    public void setLogWriter(final PrintStream stream) {
        handle.check();
        // The value is -1 only when a console is attached and the target is System.out itself; any
        // other stream, including System.err or a file, gets 0.
        int asciiMode = System.console() != null && System.out == stream ? -1 : 0;

        // The hook captures the stream, so a null stream gives a hook that drops every message
        // instead of failing; otherwise each message is decoded and flushed at once.
        long writerHook = EntryPoint.createNativeLogWriterHook(new EntryPoint.LogWriterHook() {
            public void write(byte[] data) {
                if (stream == null) {
                    return;
                } else {
                    stream.print(EntryPoint.decodeString(data));
                    stream.flush();
                }
            }
        });
        // Every call creates a new hook and adds it to the optimizer's hooks collection before
        // installing it natively, including calls with a null stream.
        handle.getOptimizer().hooks.add(writerHook);

        EntryPoint.setLogWriter(handle.getOptimizerPtr(), writerHook, asciiMode);
        this.logWriter = stream;
    }

    public PrintStream getLogWriter() {
        handle.check();
        return this.logWriter;
    }

    /**
     * Overloads choose the native call by argument type. setObjectiveThreshold(0, 5) with an int
     * literal widens to long and sets an integer threshold, while setObjectiveThreshold(0, 5.0)
     * sets a double threshold. The index i is passed through unchanged.
     */
    public void setObjectiveThreshold(int i, long threshold) {
        handle.check();
        EntryPoint.setIntObjectiveThreshold(handle.getOptimizerPtr(), i, threshold);
    }

    public void setObjectiveThreshold(int i, double threshold) {
        handle.check();
        EntryPoint.setDoubleObjectiveThreshold(handle.getOptimizerPtr(), i, threshold);
    }

    public void setIntObjectiveThreshold(int i, long threshold) {
        handle.check();
        EntryPoint.setIntObjectiveThreshold(handle.getOptimizerPtr(), i, threshold);
    }

    public void setDoubleObjectiveThreshold(int i, double threshold) {
        handle.check();
        EntryPoint.setDoubleObjectiveThreshold(handle.getOptimizerPtr(), i, threshold);
    }

    /**
     * The one-argument getter always reads the integer threshold; a double threshold must be read
     * with getDoubleObjectiveThreshold.
     */
    public long getObjectiveThreshold(int i) {
        handle.check();
        return EntryPoint.intObjectiveThreshold(handle.getOptimizerPtr(), i);
    }

    public long getIntObjectiveThreshold(int i) {
        handle.check();
        return EntryPoint.intObjectiveThreshold(handle.getOptimizerPtr(), i);
    }

    public double getDoubleObjectiveThreshold(int i) {
        handle.check();
        return EntryPoint.doubleObjectiveThreshold(handle.getOptimizerPtr(), i);
    }

    /**
     * Advanced parameters are looked up by a caller-supplied name. Setters return silently when
     * the native table does not define the name, so a misspelled name changes nothing and raises
     * no error.
     */
    public void setAdvancedParam(String name, int value) {
        handle.check();
        byte[] stringKey = EntryPoint.encodeStringNoNull(name);
        if (!EntryPoint.attrsIsDefined(this.attrsPtr, stringKey))
            return;

        EntryPoint.attrsSetInt(this.attrsPtr, stringKey, value);
    }

    /**
     * Returns 0 for an undefined name, so an undefined name cannot be told apart from a stored 0;
     * the overload taking defaultValue lets the caller choose the fallback.
     */
    public int getAdvancedParam(String name) {
        handle.check();
        byte[] stringKey = EntryPoint.encodeStringNoNull(name);
        if (!EntryPoint.attrsIsDefined(this.attrsPtr, stringKey))
            return 0;

        return EntryPoint.attrsGetInt(this.attrsPtr, stringKey);
    }

    public int getAdvancedParam(String name, int defaultValue) {
        handle.check();
        byte[] stringKey = EntryPoint.encodeStringNoNull(name);
        if (!EntryPoint.attrsIsDefined(this.attrsPtr, stringKey))
            return defaultValue;

        return EntryPoint.attrsGetInt(this.attrsPtr, stringKey);
    }

    public void setAdvancedParam(String name, double value) {
        handle.check();
        byte[] stringKey = EntryPoint.encodeStringNoNull(name);
        if (!EntryPoint.attrsIsDefined(this.attrsPtr, stringKey))
            return;

        EntryPoint.attrsSetDouble(this.attrsPtr, stringKey, value);
    }

    public double getAdvancedParam(String name, double defaultValue) {
        handle.check();
        byte[] stringKey = EntryPoint.encodeStringNoNull(name);
        if (!EntryPoint.attrsIsDefined(this.attrsPtr, stringKey))
            return defaultValue;

        return EntryPoint.attrsGetDouble(this.attrsPtr, stringKey);
    }

    /**
     * The value goes through the same encoder as the name before being stored as a string
     * attribute.
     */
    public void setAdvancedParam(String name, String value) {
        handle.check();
        byte[] stringKey = EntryPoint.encodeStringNoNull(name);
        if (!EntryPoint.attrsIsDefined(this.attrsPtr, stringKey))
            return;

        EntryPoint.attrsSetString(this.attrsPtr, stringKey, EntryPoint.encodeStringNoNull(value));
    }

    /**
     * An undefined name returns defaultValue unchanged, which may be null; a defined one is
     * decoded from native bytes.
     */
    public String getAdvancedParam(String name, String defaultValue) {
        handle.check();
        byte[] stringKey = EntryPoint.encodeStringNoNull(name);
        if (!EntryPoint.attrsIsDefined(this.attrsPtr, stringKey))
            return defaultValue;

        return EntryPoint.decodeString(EntryPoint.attrsGetString(this.attrsPtr, stringKey));
    }

    /**
     * Returns the native table's own text rendering of all its attributes, decoded into a String.
     */
    public String toString() {
        handle.check();
        return EntryPoint.decodeString(EntryPoint.attrsToString(this.attrsPtr));
    }

    /**
     * Folds the 64-bit pointer into an int by XORing its high and low halves; >>> binds tighter
     * than ^. For example, attrsPtr 0x100000002 XOR 0x1 gives 0x100000003, which casts to 3.
     */
    public int hashCode() {
        int hash = 7;
        hash = 53 * hash + this.handle.hashCode();
        hash = 53 * hash + (int) (this.attrsPtr ^ this.attrsPtr >>> 32);
        return hash;
    }

    /**
     * Two parameter views are equal when their handles are equal and they share the same attribute
     * pointer, the same two fields hashCode combines, so equal objects hash alike.
     */
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (!(obj instanceof HxParam))
            return false;
        return (((HxParam) obj).handle.equals(this.handle)) && (((HxParam) obj).attrsPtr == this.attrsPtr);
    }
}
