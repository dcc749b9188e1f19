/*
 * Constant names of the four statistics; STATISTIC_STRING lists them as avg, max, min, sum, and
 * the class cannot be instantiated.
 */
package com.ai.toptea.sysm.pm;

public class StatisticString {
    public static final String AVERAGE = "avg";
    public static final String SUM = "sum";
    public static final String MAXIMUM = "max";
    public static final String MINIMUM = "min";

    public final static String[] STATISTIC_STRING = { AVERAGE, MAXIMUM,
	    MINIMUM, SUM };

    private StatisticString() {
    }
}
