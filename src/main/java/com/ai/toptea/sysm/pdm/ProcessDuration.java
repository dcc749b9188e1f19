package com.ai.toptea.sysm.pdm;

/**
 * Traces the points a record passes, as "point:time" markers separated by ";".
 */
public class ProcessDuration {

	public static String appendProcessTime(String processTime, int point, long timeMillis) {
		String marker = point + ":" + timeMillis;
		return processTime == null || processTime.isEmpty() ? marker : processTime + ";" + marker;
	}
}
