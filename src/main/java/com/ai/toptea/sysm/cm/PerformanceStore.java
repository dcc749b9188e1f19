package com.ai.toptea.sysm.cm;

/**
 * A value a type stores: a performance or a statistic, each in a database column of its own.
 */
public interface PerformanceStore {

	String getName();

	String getFieldName();
}
