/*
 * Declares the operations of the performance service: fetching PerformanceInfo by cycle,
 * managed-object id, key or time range, and updating and broadcasting Performance snapshots with
 * optional cycles, counting and callbacks. It also covers storing data by type or object and keeps
 * a registry of PerformanceProcess steps and of forbidden types. Most fetch overloads return
 * arrays; one returns void and takes a Callback instead.
 */
package com.ai.toptea.sysm.pm;

import com.ai.toptea.sysm.util.Callback;

import java.sql.SQLException;
import java.util.ArrayList;

public interface PerformanceManager {
	public static final String PERFORMANCE_TOPIC="performance";
	public static final String PERFORMANCE_EVENT_SOURCE="PerformanceManager";
	/**
	 * Cycle codes passed as the int cycle argument; the values are not ordered by period length,
	 * since CYCLE_HOUR is 5 and follows CYCLE_QUARTER.
	 */
	public static final int CYCLE_REAL = 0;
	public static final int CYCLE_DAY = 1;
	public static final int CYCLE_WEEK = 2;
	public static final int CYCLE_MONTH = 3;
	public static final int CYCLE_QUARTER = 4;
	public static final int CYCLE_HOUR = 5;
	
	public static final String COUNT_PM_DATA_PROCESS="count_pm_data_process";
	

	public PerformanceInfo fetchPerformance(int cycle, String moId);
	
	public PerformanceInfo[] fetchPerformance(int cycle, String[] moIds);

	public PerformanceInfo[] fetchPerformance(String moId,long startTime,long endTime);
	
	public PerformanceInfo[] fetchPerformance(int cycle,String moId, int key);
	public PerformanceInfo[] fetchPerformance(int cycle, String moId, long startTime, long endTime);
	
	public PerformanceInfo[] fetchPerformance(int cycle, String moIds, long startTime, long endTime,int order);
	
	public PerformanceInfo[] fetchPerformance(int cycle, String moIds, long startTime, long endTime,int order,int rownum);
	public void fetchPerformance(int cycle, String moIds, long startTime, long endTime,int order,int rownum,
			Callback callback);
	public PerformanceInfo fetchSnap(String moId, long time);
	
	
	public PerformanceInfo fetchSnap(String moId);
	
	public void updateSnap(Performance info, int cycle);

	public void updateSnap(Performance info);

	public void updateSnap(Performance info, PerformanceCallback callback);

	public void updateSnap(Performance info, int cycle, PerformanceCallback callback);

	public void updateSnap(Performance[] info, int[] cycle);

	public void updateSnap(Performance[] info);

	public void updateSnap(Performance[] info, boolean count);

	public void updateSnap(Performance[] info, PerformanceCallback callback);

	public void updateSnap(Performance[] info, boolean count,PerformanceCallback callback);

	public void updateSnap(Performance[] info, int[] cycle, PerformanceCallback callback);
	public void bcSnap(Performance info);

	public void bcSnap(Performance[] info);

	public void storePerformanceByType(String type, int cycle) throws SQLException;

	public void storePerformanceByMo(String moId, int cycle) throws SQLException;
	
	/**
	 * Declared to throw SQLException, like the other two store methods.
	 */
	public void storePerformance(Object data, int cycle) throws SQLException;
	
	public Performance[] unitePerfs(Performance[] from);
	/**
	 * PerformanceProcess.init calls this to register the step with the manager it was given
	 * through setPm.
	 */
	public void addPerformanceProcess(PerformanceProcess process);
	public PerformanceProcess[] getAllPerformanceProcesses();
	public int deleteForbidenType(String type);
	public int updateForbidenType(String oldType,String newType);
	public int addForbidenType(String type,String tag);
	public boolean getForbidenTypeByType(String type);
	public ArrayList<ForbidenTypeInfo> getAllForbidenTypes();
	public void cleanSnap(String moId);
}
