/*
 * Derives calculated KPIs for a managed object from an incoming performance record and merges them
 * into the record that is returned. pass keeps the object type's calculated KPIs whose method is a
 * division or script method. It feeds the record into one CalculateTable per KPI and object, and
 * these tables persist across calls. Each table that returns rows yields a new record. The new
 * records are united and fed back as the next round's input, and each round's result is also
 * united into the returned record.
 */
package com.ai.toptea.sysm.pm.process;

import com.ai.toptea.sysm.cm.MoInfo;
import com.ai.toptea.sysm.cm.PerformanceMetadata;
import com.ai.toptea.sysm.cm.PerformanceMethod;
import com.ai.toptea.sysm.cm.method.DivisionPerformanceMethod;
import com.ai.toptea.sysm.cm.method.JsPerformanceMethod;
import com.ai.toptea.sysm.pm.CalculateTable;
import com.ai.toptea.sysm.pm.Performance;
import com.ai.toptea.sysm.pm.PerformanceProcess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CalculatePerformanceProcess extends PerformanceProcess {
	/**
	 * Keyed by a MoKpi holding the KPI name and the object's dot id. A table is created on first
	 * use, and this class only ever adds entries.
	 */
	private Map calculateTables = Collections.synchronizedMap(new HashMap());
	
	public Performance pass(Performance perf, int mode) {
		// Runs only when mode has bit 0x01 or bit 0x10 set; otherwise the record passes through
		// unchanged.
		if((mode & 0x11) == 0) {
			logger.debug("mode is not support calculate performance.");
			return perf;
		}
		MoInfo mo = cm.findMoById(perf.getMoId());
		if(mo == null) {
			if (logger.isDebugEnabled()) logger.debug("对象不存在," + perf.getMoId());
			return perf;
		}
		List lPm = mo.getType().getPerformances();
		List lCpm = new ArrayList();
		Iterator iter = lPm.iterator();
		while(iter.hasNext()) {
			PerformanceMetadata item = (PerformanceMetadata)iter.next();
			if(item.isCalculate() && (item.getMethod() instanceof DivisionPerformanceMethod
					|| item.getMethod() instanceof JsPerformanceMethod)) {
				lCpm.add(item);
			}
		}
		if(lCpm.size() == 0) {
			return perf;
		}
		Performance returnPerf = perf;
		
		// repeat while calculated results can feed further calculations
		List temp = new ArrayList();
		temp.add(perf);
		while(temp.size() != 0) {
			Performance tempPerf = null;
			// In round one this is just the input. Later rounds unite all records derived in the
			// previous round into one before feeding them on.
			if(temp.size() == 1) {
				tempPerf = (Performance)temp.get(0);
			} else {
				Performance[] tempPerfs = new Performance[temp.size()];
				temp.toArray(tempPerfs);
				tempPerf = pm.unitePerfs(tempPerfs)[0];
			}
			// In round one tempPerf is the input itself, which returnPerf already holds, so
			// nothing is united.
			if(tempPerf != perf) {
				returnPerf = pm.unitePerfs(new Performance[]{returnPerf, tempPerf})[0];
			}
			temp.clear();
			iter = lCpm.iterator();
			while(iter.hasNext()) {
				PerformanceMetadata item = (PerformanceMetadata)iter.next();
				PerformanceMethod method = item.getMethod();
				MoKpi mk = new MoKpi();
				mk.kpiName = item.getName();
				mk.moId = mo.getDotId();
				CalculateTable table = (CalculateTable)calculateTables.get(mk);
				if(table == null) {
					table = new CalculateTable(method);
					calculateTables.put(mk, table);
				}
				Object[][] obj = table.put(cm, mo.getDotId(), tempPerf, mode);
				
				// An empty result gives no record for this KPI in this round. The outer loop ends
				// once no KPI yields one.
				if(obj.length == 0) {
					continue;
				}
				// Keyless input gives one row with key -1. Keyed input gives one row per key
				// value, with the key taken from obj[i][1] into column 0 and the KPI in column 1.
				if(tempPerf.getTable().getKey() < 0) {
					String[] head = new String[]{item.getName()};
					Object value = method.calculate(obj[0]);
					Object[][] values = new Object[][]{{value}};
					Performance perf_ = new Performance(tempPerf.getMoId(), head, -1, tempPerf.getBeginTime(), values);
					perf_.setEndTime(tempPerf.getEndTime());
					temp.add(perf_);
				} else {
					// Keeps the input's key column name as column 0. Example: input names {disk,
					// used} with key 0 give head {disk, <kpi name>} and key index 0.
					String[] head = new String[]{tempPerf.getNames()[tempPerf.getTable().getKey()], item.getName()};
					Object[][] values = new Object[obj.length][2];
					for(int i = 0; i < obj.length; i ++) {
						values[i][0] = obj[i][1];
						values[i][1] = method.calculate(obj[i]);
					}
					Performance perf_ = new Performance(tempPerf.getMoId(), head, 0, tempPerf.getBeginTime(), values);
					perf_.setEndTime(tempPerf.getEndTime());
					temp.add(perf_);
				}
			}
		}
		return returnPerf;
	}
	
	public Map getCalculateTables() {
		return calculateTables;
	}
}
