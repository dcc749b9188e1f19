/*
 * Holds one calculation rule: the MO type and performance it produces, its expression, its mode
 * (process, listen or schedule), a cron period and a delay in seconds. Setting the period parses
 * it as a Quartz CronExpression and sets the next run time, and needCalculate then returns each
 * due time once and moves the schedule on.
 */
package com.ai.toptea.sysm.pm.calc;

import java.text.ParseException;
import java.util.Date;

import org.apache.log4j.Logger;
import org.quartz.CronExpression;

public class PerformanceCalculateRule {
	private static Logger logger = Logger.getLogger(PerformanceCalculateRule.class);
	
	/**
	 * 处理时
	 */
	public final static int CALC_MODE_PROCESS = 0;
	
	/**
	 * 监听时
	 */
	public final static int CALC_MODE_LISTEN = 1;
	
	/**
	 * 定时任务
	 */
	public final static int CALC_MODE_SCHEDULE = 2;
	
	private String moType;
	
	private String perf;
	
	private String calcExpression;
	
	private int calcMode;
	
	private String calcPeriod;
	
	/**
	 * Subtracted from the due time when the manager computes the cut-off for fresh snapshots.
	 */
	private int delayTime;//缓冲时间,单位为秒
	
	private CronExpression calcCE;
	
	private Date nextCalcTime;
	
	public String getMoType() {
		return moType;
	}
	public void setMoType(String moType) {
		this.moType = moType;
	}
	public String getPerf() {
		return perf;
	}
	public void setPerf(String perf) {
		this.perf = perf;
	}
	public String getCalcExpression() {
		return calcExpression;
	}
	public void setCalcExpression(String calcExpression) {
		this.calcExpression = calcExpression;
	}
	public int getCalcMode() {
		return calcMode;
	}
	public void setCalcMode(int calcMode) {
		this.calcMode = calcMode;
	}
	public String getCalcPeriod() {
		return calcPeriod;
	}
	public void setCalcPeriod(String calcPeriod) {
		this.calcPeriod = calcPeriod;
		// A null or empty period clears the schedule, so needCalculate always returns null; an
		// unparseable period is only logged and leaves the schedule fields as they were, which is
		// null on a freshly built rule.
		if( this.calcPeriod != null && this.calcPeriod.length() > 0 ){
			try {
				calcCE = new CronExpression(this.calcPeriod);
				nextCalcTime = calcCE.getNextValidTimeAfter(new Date());
			} catch (ParseException e) {
				logger.error("解析表达式失败:"+e.getMessage(),e);
			}
		}else{
			calcCE = null;
			nextCalcTime = null;
		}
	}
	public Date needCalculate(){
		if( nextCalcTime == null ){
			return null;
		}
		Date currentTime = new Date();
		// Due when now is at or past nextCalcTime. The next time is taken after now, not after the
		// missed time, so a check that is 3.5 periods late gets one run, and the following one
		// comes at the next cron time after now.
		if( !currentTime.before(nextCalcTime) ){
			Date currentCalcTime = nextCalcTime;
			nextCalcTime = calcCE.getNextValidTimeAfter(currentTime);
			return currentCalcTime;		
		}else{
			return null;
		}
	}
	public int getDelayTime() {
		return delayTime;
	}
	public void setDelayTime(int delayTime) {
		this.delayTime = delayTime;
	}
	
	public Date getNextCalcTime() {
		return nextCalcTime;
	}
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("[moType]:").append(moType);
		sb.append(", [perf]:").append(perf);
		sb.append(", [calcMode]:").append(calcMode);
		sb.append(", [calcExpression]:").append(calcExpression);
		sb.append(", [calcPeriod]:").append(calcPeriod);
		sb.append(", [delayTime]:").append(delayTime);
		return sb.toString();
	}
}
