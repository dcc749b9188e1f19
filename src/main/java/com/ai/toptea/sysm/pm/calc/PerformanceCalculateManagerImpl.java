/*
 * Keeps an in-memory cache of performance calculation rules loaded from the
 * SYSM_CD_PERF_CALCULATE_RULE table, keyed first by MO type and then by performance name, and uses
 * those rules to derive new performance values. Create, modify and remove write the table, reload
 * the cache and publish on MSG_TOPIC, and the listener registered in init reloads on every such
 * message. Process-mode rules (#velocity, #minus) append a computed column to an incoming
 * Performance table. Scheduled rules run through autoCalcutePerformance, which aggregates the
 * snapshots of connected MOs and writes the result back through the PerformanceManager. init loads
 * the cache through the data source, so setSource has to be called before it.
 */
package com.ai.toptea.sysm.pm.calc;

import com.ai.toptea.sysm.cm.ConfigManager;
import com.ai.toptea.sysm.cm.ConnectionInfo;
import com.ai.toptea.sysm.cm.MoInfo;
import com.ai.toptea.sysm.cm.PerformanceMetadata;
import com.ai.toptea.sysm.msg.MessageCenter;
import com.ai.toptea.sysm.msg.MessageListener;
import com.ai.toptea.sysm.pm.Performance;
import com.ai.toptea.sysm.pm.PerformanceInfo;
import com.ai.toptea.sysm.pm.PerformanceManager;
import com.ai.toptea.sysm.util.BeanUtil;
import com.ai.toptea.sysm.util.Table;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.StringUtils;

public class PerformanceCalculateManagerImpl implements  PerformanceCalculateManager{
	
	protected DataSource source;
    protected  Log logger = LogFactory.getLog(getClass());
    protected ConfigManager configManager;
    
    //[moType,[perf,calcRule]]
    private volatile Map<String,Map<String,PerformanceCalculateRule>> ruleMap = new HashMap<String,Map<String,PerformanceCalculateRule>>();
    protected MessageCenter messageCenter;

    /**
     * Supplies the stored snapshots (fetchSnap) that velocity and the scheduled aggregation read,
     * and receives scheduled results through updateSnap.
     */
    private PerformanceManager performanceManager;
    
    //主题定义
    public static final String MSG_TOPIC = "sysmgr.perfCalcEvent";

    /**
     * Loads the cache once, then subscribes to MSG_TOPIC so that any message on it triggers
     * another reload, including the messages this instance publishes after its own writes; with no
     * messageCenter only local writes reload the cache.
     */
    public void init(){
        refreshCache();

        //初始化监听器，当性能计算规则变更时，通知刷新缓存
        if (messageCenter != null) {
            // Only the keyed path acts: accept(key, message) is true for everything and its
            // onMessage reloads, while the unkeyed accept is false and its onMessage is empty; the
            // publish calls below send a null key and message, so content is never inspected.
            messageCenter.addMessageListener(MSG_TOPIC, new MessageListener() {
				@Override
				public void onMessage(String key, Object message) {
					refreshCache();
				}
				
				@Override
				public void onMessage(Object message) {
					
				}
				

				@Override
				public String getId() {
					// The id is the anonymous class name, so every instance of this manager
					// reports the same id.
					return this.getClass().getName();
				}
				
				@Override
				public boolean accept(Object message) {
					return false;
				}
				
				@Override
				public boolean accept(String key, Object message) {
					return true;
				}
				@Override
				public void refresh() {
					refreshCache();
				}
            });
        }
    }
    /**
     * Reads every row into a fresh two-level map; when two rows share both MO type and perf, the
     * later row replaces the earlier one.
     */
    public void refreshCache(){
    	Map<String,Map<String,PerformanceCalculateRule>> tempRuleMap = new HashMap<String,Map<String,PerformanceCalculateRule>>();
        PerformanceCalculateRule calcRule = null;
        int count = 0;
        String sql = "select * from SYSM_CD_PERF_CALCULATE_RULE ";
        Connection conn = null;
        PreparedStatement ps = null;
        try{
            conn = source.getConnection();
            ps = conn.prepareStatement(sql);
            ps.execute();
            ResultSet rs = ps.executeQuery();
            while( rs.next()){
                // Each reload builds new rule objects, and setCalcPeriod computes the next run
                // time from the current time, so a reload restarts the schedule of every rule.
                calcRule = new PerformanceCalculateRule();
                calcRule.setMoType(rs.getString("MO_TYPE"));
                calcRule.setPerf(rs.getString("PERF"));
                calcRule.setCalcExpression(rs.getString("CALC_EXPRESSION"));
                calcRule.setCalcMode(rs.getInt("CALC_MODE"));
                calcRule.setCalcPeriod(rs.getString("CALC_PERIOD"));
                calcRule.setDelayTime(rs.getInt("DELAY_TIME"));
                
                // Grouping example: rows (host,cpu), (host,mem) and (db,conn) give
                // {host:{cpu,mem}, db:{conn}}.
                if( tempRuleMap.containsKey(calcRule.getMoType())){
                	tempRuleMap.get(calcRule.getMoType()).put(calcRule.getPerf(), calcRule);                	
                }else{
                	Map<String,PerformanceCalculateRule> map = new HashMap<String,PerformanceCalculateRule>();
                	map.put(calcRule.getPerf(), calcRule);
                	tempRuleMap.put(calcRule.getMoType(), map);
                }
                // Counts rows read, so rows that overwrote an earlier duplicate are counted as
                // well.
                count ++;
            }
        }catch (Exception e ) {
            logger.error("refreshCache.faild:" + e.getMessage(), e);
            // The rules loaded before stay in use.
            return;
        }finally {
            BeanUtil.closeResource(ps, conn);
        }
        // The new map is built apart and swapped in whole, so readers keep the old map until then.
        synchronized (ruleMap) {
            ruleMap = tempRuleMap;
            logger.debug("共加载性能计算规则:"+count+"条。");
        }
    }
    @Override
    public PerformanceCalculateRule createPerformanceCalculateRule(
    		PerformanceCalculateRule calcRule, String operator) {
    	String sql = "insert into SYSM_CD_PERF_CALCULATE_RULE(mo_type,perf,calc_expression,calc_mode,calc_period,delay_time) values(?,?,?,?,?,?)";
        Connection conn = null;
        PreparedStatement ps = null;
        try{
            conn = source.getConnection();
            ps = conn.prepareStatement(sql);
            ps.setString(1, calcRule.getMoType());
            ps.setString(2, calcRule.getPerf());
            ps.setString(3, calcRule.getCalcExpression());
            ps.setInt(4, calcRule.getCalcMode());
            ps.setString(5, calcRule.getCalcPeriod());
            ps.setInt(6, calcRule.getDelayTime());
            ps.execute();
        }catch (Exception e ) {
            logger.error("createPerformanceCalculateRule.faild:" + e.getMessage(), e);
            return null;
        }finally {
            BeanUtil.closeResource(ps, conn);
        }
        // On success the cache is reloaded, the change published, and the caller gets its own rule
        // object back; a failed insert returns null.
        refreshCache();
        //通知监听者配置数据变更
        if (messageCenter != null) {
            messageCenter.publishMessage(MSG_TOPIC, null, null);
        }
        return calcRule;
    }
	/**
	 * The row is located by moType and perf, which this update never changes; an update that
	 * matches no row raises no error, so the cache is still reloaded and the rule returned.
	 */
	@Override
	public PerformanceCalculateRule modifyPerformanceCalculateRule(
			PerformanceCalculateRule calcRule, String operator) {
		String sql = "update SYSM_CD_PERF_CALCULATE_RULE set calc_expression = ? ,calc_mode = ? ,calc_period = ?, delay_time = ? where mo_type = ? and perf = ?";
        Connection conn = null;
        PreparedStatement ps = null;
        try{
            conn = source.getConnection();
            ps = conn.prepareStatement(sql);
            ps.setString(1, calcRule.getCalcExpression());
            ps.setInt(2, calcRule.getCalcMode());
            ps.setString(3, calcRule.getCalcPeriod());
            ps.setInt(4, calcRule.getDelayTime());
            ps.setString(5, calcRule.getMoType());
            ps.setString(6, calcRule.getPerf());
            ps.execute();
        }catch (Exception e ) {
            logger.error("modifyPerformanceCalculateRule.faild:" + e.getMessage(), e);
            return null;
        }finally {
            BeanUtil.closeResource(ps, conn);
        }
        refreshCache();
       //通知监听者配置数据变更
        if (messageCenter != null) {
            messageCenter.publishMessage(MSG_TOPIC, null, null);
        }
        return calcRule;
    }
	/**
	 * A failed delete is only logged: the reload and the publish run either way, and the method
	 * returns null in every case.
	 */
	@Override
	public PerformanceCalculateRule removePerformanceCalculateRule(String moType, String perf,
			String operator) {
		String sql = "delete from SYSM_CD_PERF_CALCULATE_RULE where mo_type = ? and perf = ?";
        Connection conn = null;
        PreparedStatement ps = null;
        try{
            conn = source.getConnection();
            ps = conn.prepareStatement(sql);
            ps.setString(1, moType);
            ps.setString(2, perf);
            ps.execute();
        }catch (Exception e ) {
            logger.error("modifyPerformanceCalculateRule.faild:" + e.getMessage(), e);
        }finally {
            BeanUtil.closeResource(ps, conn);
        }
        refreshCache();
      //通知监听者配置数据变更
        if (messageCenter != null) {
            messageCenter.publishMessage(MSG_TOPIC, null, null);
        }
        return null;
    
	}
	/**
	 * Returns null rather than an empty list when no rule has this mode, so callers must check for
	 * null.
	 */
	@Override
	public List<PerformanceCalculateRule> getPerformanceCalculateRuleByCalcMode(int calcMode){
		List<PerformanceCalculateRule> ruleList = null;
		for(Map<String,PerformanceCalculateRule> map:ruleMap.values()){
			for(PerformanceCalculateRule rule:map.values()){
				if( rule.getCalcMode() == calcMode){
					if( ruleList == null ){
						ruleList = new ArrayList<PerformanceCalculateRule>();
					}
					ruleList.add(rule);
				}
			}
		}
		return ruleList;
	}

	@Override
	public PerformanceCalculateRule getPerformanceCalculateRule(String moType, String perf) {
		// Null when either the MO type or the perf has no rule.
		if (ruleMap.containsKey(moType) && ruleMap.get(moType).containsKey(perf)){
			return ruleMap.get(moType).get(perf);
		}else{
			return null;
		}
	}
	@Override
	public List<PerformanceCalculateRule> getPerformanceCalculateRuleByMoType(String moType) {
		// Returns a new list, never null, so callers can iterate it while a reload replaces the
		// map.
		if( ruleMap.containsKey(moType) && ruleMap.get(moType).size()>0 ){
			return new ArrayList<PerformanceCalculateRule>( ruleMap.get(moType).values());
		}else{
			return new ArrayList<PerformanceCalculateRule>();
		}
	}
	
	@Override 
	public void passiveCalcutePerformancWhenProcess(Performance perf) {
		
		// An unknown MO does nothing; for a known one, each process-mode rule of its type runs in
		// map order, and a rule whose expression starts with neither prefix is skipped.
		MoInfo moInfo = this.configManager.findMoById(perf.getMoId());
		if (moInfo == null) return;
		String moType = moInfo.getType().getType();
		List<PerformanceCalculateRule> calcRuleList = getPerformanceCalculateRuleByMoType(moType);
		for (PerformanceCalculateRule calcRule: calcRuleList) {
			if( calcRule.getCalcMode() == PerformanceCalculateRule.CALC_MODE_PROCESS){
				if( calcRule.getCalcExpression().startsWith("#velocity" ) ){
					this.velocity(perf, calcRule);
				}else if(calcRule.getCalcExpression().startsWith("#minus") ){
					this.minus(perf, calcRule);
				}
			}
		}
		
	}
	
	/**
	 * The expression is split on single quotes and the names sit at odd positions:
	 * "#minus('total','used')" splits to "#minus(", "total", ",", "used", ")", giving p1 = total
	 * and p2 = used.
	 */
	public void minus(Performance perf,PerformanceCalculateRule calcRule){
		//#minus同一MO差值计算
		String[] parm = calcRule.getCalcExpression().split("'");
		String p1 = parm[1];
		String p2 = parm[3];
		
		int indexOfP1 = perf.getTable().indexOfHead(p1);
        if( indexOfP1 == -1 ){
        	return;
        }
        int indexOfP2 = perf.getTable().indexOfHead(p2);
        if( indexOfP2 == -1 ){
        	return;
        }
        // Only row 0 is read; if either column is empty the table is left unchanged, otherwise
        // total 100 and used 30 give "70.0".
        Object v1 = perf.getTable().getValues()[0][indexOfP1];
        Object v2 = perf.getTable().getValues()[0][indexOfP2];
        if (v1 == null || v1.toString().length() == 0) return;
        if( v2 == null || v2.toString().length() == 0) return;    	
        double v = Double.parseDouble(v1.toString()) - Double.parseDouble(v2.toString());
        Table table = perf.getTable();
        // The head list is copied and extended by the rule's perf name, passed to standard, and
        // the value is then written at the index that name has in row 0.
        String[] _heads = new String[table.getHead().length + 1];
        System.arraycopy(table.getHead(), 0, _heads, 0, table.getHead().length);
        _heads[table.getHead().length] = calcRule.getPerf(); 
        table.standard(_heads);
        table.getLine(0).setValue( perf.getTable().indexOfHead(calcRule.getPerf()), String.valueOf(v));
        
	}
	/**
	 * Expects "#velocity('p','m','t')": for "#velocity('bytes','1000','S')" the split gives p =
	 * bytes at index 1, the wrap value 1000 at index 3 and the unit S at index 5, which is
	 * upper-cased so "s" works too.
	 */
	public void velocity(Performance perf,PerformanceCalculateRule calcRule ){
		//#velocity速度计算
        String[] parm = calcRule.getCalcExpression().split("'");
        String p = parm[1];
        String m = parm[3];
        String t = parm[5].toUpperCase();
        
        int indexOfP = perf.getTable().indexOfHead(p);
        if( indexOfP == -1 ){
        	return;
        }
        
        Object v1 = perf.getTable().getValues()[0][indexOfP];
        long time1 = perf.getBeginTime();
        if (v1 == null || v1.toString().length() == 0) return;

        // The previous reading comes from the MO's stored snapshot, and its time is the snapshot's
        // start time for column p.
        PerformanceInfo performanceInfo = this.performanceManager.fetchSnap(perf.getMoId());
        if (performanceInfo == null || performanceInfo.getTable().getRow() == 0) return;
        Object v2 = performanceInfo.getTable().getValues()[0][performanceInfo.getTable().indexOfHead(p)];
        if (v2 == null || v2.toString().length() == 0) return;
        
        long time2 = performanceInfo.getStartTimes()[performanceInfo.getTable().indexOfHead(p)];
        double v =  Double.parseDouble(v1.toString()) - Double.parseDouble(v2.toString());
        
        // A negative difference is treated as a counter that wrapped at m: a previous value of
        // 900, a current value of 100 and m = 1000 give -800 + 1000 = 200.
        if( v < 0 ){
        	v += Long.parseLong(m);
        }
        
        long time = time1 - time2;
        
        double interval = 0; //差值时间
        double velocity = 0; //速度
        // time is in milliseconds and the interval keeps its fraction: 5,400,000 ms gives 1.5 for
        // "H" and 90 for "M". Without a time difference nothing is written.
        if (t.equals("H")) {
	        interval = (time / 1000.0) / 3600;
	    } else if (t.equals("M")) {
	        interval = (time / 1000.0) / 60;
	    }else if (t.equals("S")) {
	        interval = (time / 1000.0);
	    }else{
	         return;
	    }

	    if( interval > 0 ){
	        // Example: 200 over 2,000 ms with unit S gives 200 / 2.0 = 100.0 per second, appended
	        // as the rule's perf column in the same way as in minus.
	        velocity = v / interval;
	        Table table = perf.getTable();
	        String[] _heads = new String[table.getHead().length + 1];
	        System.arraycopy(table.getHead(), 0, _heads, 0, table.getHead().length);
	        _heads[table.getHead().length] = calcRule.getPerf(); 
	        table.standard(_heads);
	        table.getLine(0).setValue( perf.getTable().indexOfHead(calcRule.getPerf()), String.valueOf(velocity));
		}
	}
	
	@Override
	public void passiveCalcutePerformancWhenListen(PerformanceInfo perfInfo){
		//MO性能快照监听时计算，暂时未实现
	}
	@Override
	public void autoCalcutePerformance(PerformanceCalculateRule calcRule){
		// needCalculate both returns the due time and moves the rule's schedule on, so each due
		// time is processed once; null means not yet due.
		Date calcTime = calcRule.needCalculate();
		if( calcTime == null) return ;
		
		//计算性能数据的时间应该为定时时间减去缓冲时间
		long perfTime = calcTime.getTime() - calcRule.getDelayTime()*1000;
		
		long beginTime = System.currentTimeMillis();
		logger.debug("autoCalcutePerformance begin [rule]:" + calcRule + ", [perfTime]:" + perfTime);
		
		String moType = calcRule.getMoType();
		// Each MO of the rule's type is computed on its own; an MO with no usable reference values
		// gets no new value this round.
		MoInfo[] moes = this.configManager.findMoByTypeExt(moType);
		if (moes == null || moes.length == 0){
			return;
		}
		
		for(int i=0;i<moes.length;i++){
			autoCalcutePerformanceByMo(calcRule,moes[i],perfTime);
		}
		
		logger.debug("autoCalcutePerformance end [rule]:" + calcRule 
				+ ", [perfTime]:" + perfTime
				+ ", [duration]:" + (System.currentTimeMillis() - beginTime));
		
	}
	//在取值时，对于存在时间范围的则过滤，如小于perfTime则不取在计算值
	private void autoCalcutePerformanceByMo(PerformanceCalculateRule calcRule,MoInfo mo,long perfTime){
		logger.debug("autoCalcutePerformanceByMo [moId]:" + mo.getId() + ", [perfTime]:" + perfTime);	
		String[] parm = calcRule.getCalcExpression().split("'");
		String stat = parm[0].substring(1, parm[0].length()-1);
		String refAttr = parm[1];
		String refPerf = parm[3];
		
		// The referenced MOs are the MOs on the other end of mo's connections whose name equals
		// refAttr.
		List<MoInfo> refMoList = this.getRefMoes(mo, refAttr);	
		if (refMoList == null || refMoList.size() == 0 ) return;
			
		// The store type of the first referenced MO's type decides whether all values are handled
		// as numbers or as strings.
		PerformanceMetadata perfMeta = refMoList.get(0).getType().getPerformance(refPerf);
		if (perfMeta == null){
			logger.error("[refPerf]:" + refPerf + " not exists");
			return;
		}
		String calcuValue = null;
		//存储类型为3或1时按数值计算，否则按字符串处理
		if(3 == perfMeta.getStoreType() || 1 == perfMeta.getStoreType()){
			double sv = 0;
			double c = 0;
			// The first usable value seeds sv and c, and later values are folded in by stat; a
			// stat other than max, min, sum or avg keeps only that first value.
			boolean first = true;
			for(MoInfo refMo:refMoList) {
				logger.debug("[refId]:" + refMo);
				PerformanceInfo  performanceInfo = this.performanceManager.fetchSnap(refMo.getId());
				if (performanceInfo == null || performanceInfo.getTable().indexOfHead(refPerf) == -1) continue;
				long t = performanceInfo.getStartTimes()[performanceInfo.getTable().indexOfHead(refPerf)];
				// A snapshot that started before perfTime is treated as stale and skipped.
				if( t < perfTime ) continue;
				Object v = performanceInfo.getTable().getValues()[0][performanceInfo.getTable().indexOfHead(refPerf)];
       		 	if (v == null || v.toString().length() == 0) continue;
       		 	double d = Double.parseDouble(v.toString());
       		 	if( first ){
       		 		// Weighted average example: values 10 (weight 1) and 40 (weight 3) give sv =
       		 		// 10 + 120 = 130 and c = 4, so 32.5; without weights, 10 and 40 give 25.0. In
       		 		// the weighted case an MO with an empty weight is skipped, and the next MO
       		 		// becomes the seed.
       		 		if( "avg".equals(stat) && parm.length == 7  ){
       		 			String attr = refMo.getAttribute(parm[5]);
       		 			if( attr == null || attr.length() == 0 ) continue;
       		 			sv = d * Double.parseDouble(attr);
       		 			c = c + Double.parseDouble(attr);
       		 		}else{
       		 			sv = d;
       		 			c += 1;
       		 		}
       		 		first = false;
       		 		continue;
       		 	}
       		 	if("max".equals(stat)){	       		 		
       		 		sv = Math.max(sv, d);
       		 	}else if("min".equals(stat)){	       		 		
       		 		sv = Math.min(sv, d);
       		 	}else if("sum".equals(stat)){
       		 		sv = sv + d;
       		 	}else if("avg".equals(stat)){
       		 		if( parm.length == 7 ){
   		 				String attr = refMo.getAttribute(parm[5]);
   		 				if( attr != null && attr.length() != 0 ){
   		 					sv = sv + d * Double.parseDouble(attr);
   		 					c = c + Double.parseDouble(attr);
   		 				}
   		 			}else{
   		 				sv = sv + d;
   		 				c += 1;
   		 			}
       		 	}
			}
			// No usable value at all means nothing is written, so the MO's earlier snapshot value
			// stays as it was.
			if (first) return;
			if( "avg".equals(stat) ){
				sv = sv / c;
			}			
			calcuValue = String.valueOf(sv);
		}else{
			// Strings compare with String.compareTo, which is lexicographic, so under max "9"
			// beats "10".
			if("max".equals(stat) || "min".equals(stat) ){
	             //字符串只处理max和min
				for(MoInfo refMo:refMoList) {
					PerformanceInfo  performanceInfo = this.performanceManager.fetchSnap(refMo.getId());
					if( performanceInfo == null || performanceInfo.getTable().indexOfHead(refPerf) == -1 ){
						logger.debug("refMoPerfSnap is null, [refMoId] : " + refMo.getId());
						continue;
					}
					long t = performanceInfo.getStartTimes()[performanceInfo.getTable().indexOfHead(refPerf)];
					if( t < perfTime ) {
						logger.debug("refMoPerfSnap time before perfTime, [refMoId] : " + refMo.getId() 
								+ ", [snapTime]:" + t 
								+ ", [perfTime]:" +  perfTime);
						continue;
					}
						 
					Object v = performanceInfo.getTable().getValues()[0][performanceInfo.getTable().indexOfHead(refPerf)];
					if (v == null || v.toString().length() == 0) {
						logger.debug("refMoPerfSnap value is empty");
						continue;
					}
	       		 	String refPerfValue = v.toString();
	       		 	if( calcuValue == null ){
	       		 		calcuValue = refPerfValue;
	       		 	}else{
	       		 		if(("max".equals(stat) && calcuValue.compareTo(refPerfValue)<0 ) 
	       		 				|| ("min".equals(stat) && calcuValue.compareTo(refPerfValue)>0 ) ){
	       		 			calcuValue = refPerfValue;
		       		 	}
	       		 	}
					
				}
				if (calcuValue == null) return;
			}else{
				// sum and avg are not computed on string values; the rule is logged and skipped
				// for this MO.
				logger.error("[refPerf]:" + refPerf + " [storeType]:" 
						+ perfMeta.getStoreType() + " not support " + stat);
				return;
			}
		}
		
		//将计算后的数据保存在性能快照中
		Performance perf = new Performance();
		perf.setMoId(mo.getId());
        perf.setNames(new String[]{ calcRule.getPerf() });
        perf.setTime(perfTime);
        String[][] values = new String[1][1];
        values[0][0] = calcuValue;
        perf.setValues(values);
        performanceManager.updateSnap(perf);
	}
	

	/**
	 * Each connection that has mo at one end yields the MO at the other end, kept only if it
	 * exists and the connection's name equals refAttr; an MO reached by two matching connections
	 * appears twice and counts twice. Returns null, not an empty list, when nothing matches.
	 */
	private List<MoInfo> getRefMoes(MoInfo mo,String refAttr){
		
		List<MoInfo> refMoList = null;	
		List connections = mo.getConnections();
		String moId = mo.getId() ;
		String connMoId = "";
		for( Iterator iter = connections.iterator();iter.hasNext();){
			ConnectionInfo conn = (ConnectionInfo)iter.next();
			String fromMoId = conn.getFromMoId();
	
			String toMoId = conn.getToMoId();
	
			if( moId.equals(fromMoId) ){
				connMoId = toMoId;
			}else if( moId.equals(toMoId) ){
				connMoId = fromMoId;
			}
	
			if (!StringUtils.isEmpty(connMoId)) {
				MoInfo connMo = this.configManager.findMoById(connMoId);
				if (connMo != null && refAttr.equals(conn.getName())) {
					if( refMoList == null ){
						refMoList = new ArrayList<MoInfo>();
					}
					refMoList.add(connMo);
				}
			}
		}
		
		return refMoList;
	}

    private boolean isNull(String str) {
        return (null == str || "".equals(str) || "null".equals(str));
    }

	/**
	 * @param source the source to set
	 */
	public void setSource(DataSource source) {
		this.source = source;
	}
	/**
	 * @param configManager the configManager to set
	 */
	public void setConfigManager(ConfigManager configManager) {
		this.configManager = configManager;
	}
	/**
	 * @param messageCenter the messageCenter to set
	 */
	public void setMessageCenter(MessageCenter messageCenter) {
		this.messageCenter = messageCenter;
	}
	public PerformanceManager getPerformanceManager() {
		return performanceManager;
	}
	@Override
	public void setPerformanceManager(PerformanceManager performanceManager) {
		this.performanceManager = performanceManager;
	}

}
