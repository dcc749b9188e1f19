package com.ai.toptea.sysm.data;

/**
 * Marks the data objects that collectors send.
 */
public interface DataInfo {
}
