/*
 * Rolls a child object's metric up into the KPIs of its owner object. pass accepts only keyless
 * records and looks up the record's object and its owner. For each calculated owner KPI that has a
 * gather method, a matching child type and a source metric present in the record,
 * updatePerformance stores the child's value in a CalculateTable kept per owner and KPI. When the
 * table returns values, the gather method computes the owner's value, and that value is written as
 * a one-row keyless snapshot through pm.updateSnap. pass returns its input record as given.
 */
package com.ai.toptea.sysm.pm.process;

import com.ai.toptea.sysm.cm.MoInfo;
import com.ai.toptea.sysm.cm.PerformanceMetadata;
import com.ai.toptea.sysm.cm.method.GatherPerformanceMethod;
import com.ai.toptea.sysm.pm.CalculateTable;
import com.ai.toptea.sysm.pm.Performance;
import com.ai.toptea.sysm.pm.PerformanceProcess;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GatherPerformanceProcess extends PerformanceProcess {
	/**
	 * Keyed by a MoKpi built from the KPI name and the owner's dot id, not the child's.
	 */
	private Map calculateTables = Collections.synchronizedMap(new HashMap());
	
	public Performance pass(Performance perf, int mode) {
		if((mode & 0x11) == 0) {
			logger.debug("mode is not support calculate performance.");
			return perf;
		}
		
		if(perf.getTable().getKey() >= 0) {
			logger.debug("只支持不带关键字数据");
			return perf;
		}
		
		// A row count other than one is only logged. Processing continues, and only row 0 is read
		// later.
		if(perf.getTable().getRow() != 1) {
			logger.debug("只支持单行数据");
		}
		
		MoInfo mo = cm.findMoById(perf.getMoId());
		if(mo == null) {
			if (logger.isDebugEnabled()) logger.debug("对象不存在," + perf.getMoId());
			return perf;
		}
		MoInfo owner = mo.getOwner();
		if(owner == null) {
			if (logger.isDebugEnabled()) logger.debug("对象无父对象," + perf.getMoId());
			return perf;
		}
		
		List lPm = owner.getType().getPerformances();
		for(Iterator iter = lPm.iterator(); iter.hasNext(); ) {
			PerformanceMetadata item = (PerformanceMetadata)iter.next();
			if(item.isCalculate() && (item.getMethod() instanceof GatherPerformanceMethod)) {
				GatherPerformanceMethod gpm = (GatherPerformanceMethod) item.getMethod();
				
				if(!cm.isBaseType(gpm.getType(), mo.getType().getType()))
					continue;
				if(find(perf.getNames(), gpm.getPerformance()) < 0)
					continue;
				updatePerformance(perf, mode, mo, owner, item, gpm);
			}
		}
		return perf;
	}

	private void updatePerformance(Performance perf, int mode, MoInfo mo, MoInfo owner, PerformanceMetadata item, GatherPerformanceMethod gpm) {
		MoKpi mk = new MoKpi();
		mk.kpiName = item.getName();
		mk.moId = owner.getDotId();

		// Columns are named "PM." + child id, the form updateLine matches the child's id in.
		MoInfo[] subs = cm.findMoByOwnerMo(owner.getDotId(), gpm.getType());
		// One column per current child of the gather type. Example: children with dot ids x and y
		// give the columns "PM.x" and "PM.y", in sorted order.
		String[] moIds = new String[subs.length];
		for(int i = 0; i < subs.length; i ++) {
			moIds[i] = "PM." + subs[i].getDotId();
		}
		Arrays.sort(moIds);
		CalculateTable table = (CalculateTable)calculateTables.get(mk);
		if(table == null) {
			table = new CalculateTable(moIds);
			calculateTables.put(mk, table);
		}
		// Called on every update, so an existing table is also given the owner's current child
		// list, not only a newly created one.
		table.standard(moIds);

		String[] heads = new String[]{mo.getDotId()};
		int point = find(perf.getNames(), gpm.getPerformance());
		if(point < 0)
			return;
		Object[] values = null;
		try {
			// Takes the source metric from row 0. A failure here is logged and the update is
			// dropped.
			values = new Object[]{perf.getTable().getLine(0).get(point)};
		} catch(Exception ex) {
			logger.error(ex.getMessage(), ex);
			return;
		}
		Object[] obj = table.put(cm, mo.getDotId(), perf.getBeginTime(), perf.getEndTime(), null, heads, values, mode);
		
		// A null result from the table leaves the owner's snapshot untouched.
		if(obj == null) {
			return;
		}
		Object value = gpm.calculate(obj);
		String[] heads_ = new String[]{item.getName()};
		Object[][] values_ = new Object[][]{{value}};
		Performance perf_ = new Performance(owner.getDotId(), heads_, -1, perf.getBeginTime(), values_);
		perf_.setEndTime(perf.getEndTime());

		pm.updateSnap(perf_);
	}
	
	/**
	 * Returns the index of the first non-null element equal to obj, or -1. Null elements are
	 * skipped.
	 */
	private int find(Object[] objs, Object obj) {
		for(int i = 0; i < objs.length; i ++) {
			if(objs[i] != null && objs[i].equals(obj))
				return i;
		}
		return -1;
	}
	
	public Map getCalculateTables() {
		return calculateTables;
	}

}
