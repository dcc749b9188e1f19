/*
 * A Timer task that, on each run, gets the calculation rules in schedule mode and has
 * PerformanceCalculateManager calculate each one in turn. The manager must be set before the first
 * run.
 */
package com.ai.toptea.sysm.pm.calc;

import java.util.List;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AutoPerformanceCalculateTask extends TimerTask
{
	private PerformanceCalculateManager performanceCalculateManager ;
	
	
	private Log logger = LogFactory.getLog(getClass()) ;

	public void run()
	{
		// An exception from one rule ends the run and skips the remaining rules. It is logged so
		// the Timer keeps running.
		try
		{
			// calculate mode 2: rules calculated by schedule
			List<PerformanceCalculateRule> ruleList = performanceCalculateManager.getPerformanceCalculateRuleByCalcMode(PerformanceCalculateRule.CALC_MODE_SCHEDULE) ;
			// Rules are loaded again on every run, so a new rule takes effect on the next run. A
			// null or empty list means nothing to do.
			if(ruleList != null && !ruleList.isEmpty())
			{
				for(PerformanceCalculateRule rule : ruleList)
				{
					this.performanceCalculateManager.autoCalcutePerformance(rule) ;
				}
			}
		}
		catch(Exception e)
		{
			this.logger.error("AutoPerformanceCalculateTask exec fail :" + e.getMessage(), e) ;
		}
	}

	public PerformanceCalculateManager getPerformanceCalculateManager()
	{
		return performanceCalculateManager;
	}

	public void setPerformanceCalculateManager(
		PerformanceCalculateManager performanceCalculateManager)
	{
		this.performanceCalculateManager = performanceCalculateManager;
	}
}
