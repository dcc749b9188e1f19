package com.ai.toptea.sysm.pm.calc;

import com.ai.toptea.sysm.pm.Performance;
import com.ai.toptea.sysm.pm.PerformanceInfo;
import com.ai.toptea.sysm.pm.PerformanceManager;

import java.util.List;

/**
 * The manager to deal with all about PerformanceCalculate.
 */
public interface PerformanceCalculateManager {
	
	/**
	 * Creates and modifies a rule together with its calculate expression.
	 */
	public PerformanceCalculateRule createPerformanceCalculateRule(PerformanceCalculateRule rule,String calculateExp) ;
	
	public PerformanceCalculateRule modifyPerformanceCalculateRule(PerformanceCalculateRule rule,String calculateExp) ;

	/**
	 * A rule is removed by MO type, indicator and dimension.
	 */
	public PerformanceCalculateRule removePerformanceCalculateRule(String moType,String indicatorId,String dimensionId) ;
	
	/**
	 * get the rules with the given calculate mode
	 */
	public List<PerformanceCalculateRule> getPerformanceCalculateRuleByCalcMode(int calculateMode) ;
	
	public PerformanceCalculateRule getPerformanceCalculateRule(String moType,String calculatIndicator) ;
	
	public List<PerformanceCalculateRule> getPerformanceCalculateRuleByMoType(String moType) ;
	
	/**
	 * calculate the passive rules, which the result indicator may be changed.
	 * @param performance
	 */
	public void passiveCalcutePerformancWhenProcess(Performance performance) ;
	
	/**
	 * The listen-time form of the passive calculation; it takes a PerformanceInfo rather than a
	 * Performance.
	 */
	public void passiveCalcutePerformancWhenListen(PerformanceInfo performanceInfo) ;
	
	/**
	 * calculate the particular rules by schedule
	 * @param rule
	 */
	public void autoCalcutePerformance(PerformanceCalculateRule rule) ;
	
	/**
	 * The performance manager used by this calculate manager.
	 */
	public void setPerformanceManager(PerformanceManager performanceManager) ;
	
}
