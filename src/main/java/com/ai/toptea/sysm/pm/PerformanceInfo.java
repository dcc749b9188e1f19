/*
 * Holds performance values for one managed object: a Table of named columns and rows, plus a start
 * and an end timestamp for each column, index-aligned with the table head. Constructors and
 * setPerformanceInfo take either a times array, which is checked against the head length and
 * shared by both the start and end fields, or a single time that setTime spreads over every
 * column. setNames reorders the times when the table's columns change. getSubPerformance copies
 * out the rows matching a Properties expression, and clone gives the copy its own time arrays and
 * a cloned table.
 */
package com.ai.toptea.sysm.pm;

import com.ai.toptea.sysm.util.Line;
import com.ai.toptea.sysm.util.Table;

import java.io.Serializable;
import java.util.Properties;

public class PerformanceInfo implements Serializable,Cloneable{
	private static final long serialVersionUID = 1L;
	/**
	 * Null after the no-arg constructor, so methods that read the head or values need it set
	 * first, for example by setPerformanceInfo.
	 */
	private Table table=null;
	private long[] startTimes=null;
	private String moId;
	private long[] endTimes;
	private String processTime;
	private String testId;
	public PerformanceInfo(){
		
	}
	protected PerformanceInfo(String moId, Table table, long[] times) {
		this.table = table;
		this.startTimes = times;
		// Start and end now share one array, so writing an element through either field changes
		// both.
		this.endTimes=times;
		this.moId = moId;
		if(times!=null&&times.length!=table.getHead().length){
			throw new IllegalArgumentException("times.length!=head.legth("+times.length+"!="+table.getHead().length+")");
		}
	}
	public void setPerformanceInfo(String moId, Table table, long[] times) {
		this.table = table;
		this.startTimes = times;
		this.endTimes=times;
		this.moId = moId;
		// The fields are replaced before this check, so a length mismatch throws with the new
		// values already stored; a null times array skips the check.
		if(times!=null&&times.length!=table.getHead().length){
			throw new IllegalArgumentException("times.length!=head.legth("+times.length+"!="+table.getHead().length+")");
		}
	}
	public PerformanceInfo(String moId, Table table, long time) {
		this.table = table;
		// The table must be assigned first because setTime sizes its arrays from the table head.
		this.setTime(time);
		this.moId = moId;
	
	}

	public PerformanceInfo(String moId, String[] head, int key,long[] times,Object[][] values){
		this.table = new Table(head,key);
		this.table.setValues(values);
		this.startTimes = times;
		this.endTimes=times;
		this.moId = moId;
		if(times!=null&&times.length!=table.getHead().length){
			throw new IllegalArgumentException("times.length!=head.legth("+times.length+"!="+table.getHead().length+")");
		}
	}
	
	public PerformanceInfo(String moId, String[] head, int key, long[] startTimes,long[] endTimes,
			Object[][] values) {
		this.table = new Table(head,key);
		this.table.setValues(values);
		this.startTimes = startTimes;
		this.endTimes=endTimes;
		this.moId = moId;
		if(startTimes!=null&&startTimes.length!=table.getHead().length){
			throw new IllegalArgumentException("startTimes.length!=head.legth("+startTimes.length+"!="+table.getHead().length+")");
		}
		if(endTimes!=null&&endTimes.length!=table.getHead().length){
			throw new IllegalArgumentException("endTimes.length!=head.legth("+endTimes.length+"!="+table.getHead().length+")");
		}
	}
	public PerformanceInfo(String moId, String[] head,int key,long time,Object[][] values){
		this.table = new Table(head,key);
		this.table.setValues(values);
		this.setTime(time);
		this.moId = moId;
	}
	/**
	 * Reorders the start and end times to follow the new column order from table.standard.
	 * index[i] is the new position of old column i, and a negative entry drops that column. For
	 * example, times {10,20} with index {1,-1} and two names give {0,10}. New columns with no
	 * match get 0.
	 */
	public void setNames(String[] names){
		int[] index = table.standard(names);
		if(index!=null){
			long[] _times = new long[names.length];
			long[] _endTimes = new long[names.length];
			for(int i=0;i<index.length;i++){
				if(index[i]>=0){
					_times[index[i]]=this.startTimes[i];
					_endTimes[index[i]]=this.endTimes[i];
				}
			}
			this.startTimes = _times;
			this.endTimes = _endTimes;
		}
	}
	public void setValues(Object[][] values){
		table.setValues(values);
	}
	public void setTimes(long[] times) {
		// The check runs before assignment, so a mismatch leaves the old arrays in place; for a
		// 4-column head, times must have length 4 or be null.
		if(times!=null&&times.length!=table.getHead().length){
			throw new IllegalArgumentException("times.length!=head.legth("+times.length+"!="+table.getHead().length+")");
		}
		this.startTimes = times;
		this.endTimes=times;
	}
	/**
	 * Fills every column's start and end with one time. It reuses the current arrays when their
	 * length equals the head length and allocates new ones otherwise; with 3 columns and time 1000
	 * both become {1000,1000,1000}.
	 */
	public void setTime(long time) {
		if (this.startTimes==null||this.startTimes.length!=table.getHead().length){
			this.startTimes = new long[table.getHead().length];
		}
		for (int i = 0; i < this.startTimes.length; i++) {
			this.startTimes[i] = time;
		}
		if (this.endTimes==null||this.endTimes.length!=table.getHead().length){
			this.endTimes = new long[table.getHead().length];
		}
		for (int i = 0; i < this.endTimes.length; i++) {
			this.endTimes[i] = time;
		}
	}
	public void setMoId(String moId) {
		this.moId = moId;
	}
	/**
	 * Unlike setTimes, no length check is made against the head.
	 */
	public void setStartTimes(long[] startTimes) {
		this.startTimes = startTimes;
	}
	public void setEndTimes(long[] endTimes) {
		this.endTimes = endTimes;
	}
	public String[] getNames(){
		return this.table.getHead();
	}
	public Object[][] getValues() {
		return this.table.getValues();
	}

	/**
	 * Gives the start times only.
	 */
	public long[] getTimes() {
		return this.startTimes;
	}

	public String getMoId() {
		return this.moId;
	}

	
	public Table getTable() {
		return table;
	}
	
	
	public long[] getStartTimes() {
		return startTimes;
	}
	
	
	public long[] getEndTimes() {
		return endTimes;
	}
	
	public Object clone() throws CloneNotSupportedException{
		PerformanceInfo p = (PerformanceInfo) super.clone();
		// The copy gets its own time arrays, and its table comes from Table.clone rather than
		// sharing this object's reference.
		p.table=(this.table==null)?null:(Table) this.table.clone();
		p.startTimes=(this.startTimes==null)?null:this.startTimes.clone();
		p.endTimes=(this.endTimes==null)?null:this.endTimes.clone();
		p.processTime=this.processTime;
		p.testId=this.testId;
		return p;
	}
	 public PerformanceInfo getSubPerformance(Properties prop){
    	Line[] lines = this.table.getLinesByExpression(prop);
    	// Returns null, not an empty info, when no line matches the expression.
    	if(lines.length==0)return null;
    	Table t = new Table(this.table.getHead(),this.table.getKey());
    	for(int i=0;i<lines.length;i++)
    		t.addLine(lines[i]);
    	// The protected constructor stores this object's start-time array as both the start and
    	// the end times of the subset.
    	return new PerformanceInfo(this.moId,t,this.startTimes);
    }
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("moId="+this.moId+",time={");
		// One entry per start time, labelled with the head name at the same index.
		for(int i=0;i<this.startTimes.length;i++){
			sb.append("[name=").append(table.getHead()[i])
				.append(",startTime=").append(startTimes[i])
				.append(",endTime=").append(endTimes[i])
			.append("];");
		}
		sb.append(",table=").append(table);
		return sb.toString();
	}
	public String getProcessTime() {
		return processTime;
	}
	public void setProcessTime(String processTime) {
		this.processTime = processTime;
	}
	public String getTestId() {
		return testId;
	}
	public void setTestId(String testId) {
		this.testId = testId;
	}
	public boolean isTest(){
		// True only for a non-null, non-empty test id.
		return this.testId!=null&&this.testId.length()>0;
	}
}
