/*
 * Base for a processing step over Performance data: after setPm, init registers the step with that
 * manager, and each subclass implements pass to return a Performance for a given cycle.
 */
package com.ai.toptea.sysm.pm;

import com.ai.toptea.sysm.cm.ConfigManager;

import org.apache.log4j.Category;

public abstract class PerformanceProcess {
	protected PerformanceManager pm;
	protected ConfigManager cm;
	protected int grade = 0;
	protected Category logger = Category.getInstance(getClass());
	public void setPm(PerformanceManager pm) {
		this.pm = pm;
	}

	public void setCm(ConfigManager cm) {
		this.cm = cm;
	}
	
	public void init(){
		this.pm.addPerformanceProcess(this);
	}
	
	public abstract Performance pass(Performance performance, int cycle)
			throws Exception;

	public void setGrade(int grade) {
		this.grade = grade;
	}

	public int getGrade() {
		return this.grade;
	}
}
