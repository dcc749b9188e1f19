/*
 * Holds one row of performance values as strings, with the count fixed at construction, together
 * with the begin and end times in milliseconds that the row covers.
 */
package com.ai.toptea.sysm.pm;

import java.text.SimpleDateFormat;

public class PerformanceRow {
    private static SimpleDateFormat sdf = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");

    private long beginTime;

    private long endTime;

    private String[] values;

    public PerformanceRow(long beginTime, long endTime, int size) {
        this.beginTime = beginTime;
        this.endTime = endTime;
        this.values = new String[size];
    }

    /**
     * An empty string is stored as null, so blank and missing values read back alike through this
     * setter.
     */
    public void setValue(int index, String value) {
        if (value != null && value.length() == 0)
            value = null;
        this.values[index] = value;
    }

    public String getValue(int index) {
        return values[index];
    }

    public long getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(long beginTime) {
        this.beginTime = beginTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String[] getValues() {
        return values;
    }

    public void setValues(String[] values) {
        this.values = values;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        // Times print as yyyy-MM-dd HH:mm:ss in the JVM's default time zone, and each value
        // follows as [index]:value, for example ", [0]:12, [1]:null".
        buf.append("[beginTime]:").append(sdf.format(Long.valueOf(beginTime)));
        buf.append(", [endTime]:").append(sdf.format(Long.valueOf(endTime)));
        for (int i = 0; i < values.length; i++) {
            buf.append(", [").append(i).append("]:").append(values[i]);
        }
        return buf.toString();
    }
}
