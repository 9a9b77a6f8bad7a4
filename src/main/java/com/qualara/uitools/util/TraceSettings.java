package com.qualara.uitools.util;

/**
 * Tells which trace flags are on. The trace mask is read from the system property
 * "statistics.trace", 0 when it is not set.
 */
public final class TraceSettings {

    /**
     * Determines if the specified trace flag is set in the trace mask.
     * 
     * @param flag The trace flag (a bit of the mask)
     * @return True if the flag is on
     */
    public static boolean getTrace(int flag) {
        return (Integer.getInteger("statistics.trace", 0).intValue() & flag) != 0;
    }

    // Hide the constructor to prevent any instantiation.
    private TraceSettings() {

    }
}
