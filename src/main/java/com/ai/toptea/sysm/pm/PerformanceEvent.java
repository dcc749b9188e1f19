/*
 * Event carrying a PerformanceInfo array and an optional String[][] head. The two-argument
 * constructor leaves head null until setHead is called, and both fields can be replaced later.
 */
package com.ai.toptea.sysm.pm;

import java.util.EventObject;

public class PerformanceEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private PerformanceInfo[] info;
	
	private String[][] head;
	/**
	 * @param source
	 */
	public PerformanceEvent(Object source,PerformanceInfo[] info) {
		super(source);
		this.info = info;
	}

	public PerformanceEvent(Object source, PerformanceInfo[] info,
			String[][] head) {
		super(source);
		this.info = info;
		this.head = head;
	}

	public PerformanceInfo[] getInfo() {
		return info;
	}

	public String[][] getHead() {
		return head;
	}

	public void setInfo(PerformanceInfo[] info) {
		this.info = info;
	}

	public void setHead(String[][] head) {
		this.head = head;
	}

}
