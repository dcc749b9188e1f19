package com.ai.toptea.sysm.pm;

import com.ai.toptea.sysm.data.DataInfo;
import com.ai.toptea.sysm.util.Table;

import java.io.Serializable;

/**
 * 性能数据，包含性能参数名、值、测量点的标识、测量的时间
 *
 */
/*
* start
* 参数名称 数据类型 约束 说明
*    table Table
*    beginTime  long   时间开始时间
*    endTime    long 结束时间
*    moId   MoId
* end
*/
public class Performance implements Serializable,DataInfo
{
	/** 
	* 定义变量table、beginTime、endTime、moId
	* table   Table 
	*/
	private Table table ;
	/**
	* beginTime   long
	*/
	private long beginTime ;
	/**
	*endTime   long
	*/
	private long endTime ;
	/**
	* moId String
	*/
    private String moId ;
	private String processTime;
	/** 验证Test标识，区别于非验证数据 */
    private String testId;
	/**
	* 默认的构造函数，主要初始化变量
	*/
	public Performance( )
	{
		//initalize table
		this.table = new Table ( ) ;		
	}

	/**  
	*  根据传递参数初始化结构成员变
	*  @param   moId  String
	*  @param   table     Table对象
	*  @param   time      long
	*/
	public Performance( String moId, Table table, long time )
	{
		// The table is stored by reference, so changes made through the caller's reference show up
		// here.
		this.moId = moId ;
		this.table = table ;
		this.beginTime = time ;
		// A single time sets both ends, so the record covers one instant.
		this.endTime = time ;
	}

	
	/**  
	*  根据传递参数初始化结构成员变
	*  @param   moId  String
	*  @param   table     Table对象
	*  @param   beginTime long
	*  @param   endTime long
	*/
	public Performance( String moId, Table table, long beginTime, long endTime )
	{
		this.moId = moId ;
		this.table = table ;
		this.beginTime = beginTime ;
		this.endTime = endTime ;
	}


	/**   
	*  根据传递参数初始化moId、beginTime、table
	*  @param   moId  String
	*  @param   names  String数组
	*  @param   keyIndex    int
	*  @param   beginTime    long
	*  @param   values Object二维数组
	*/
	public Performance( String moId, String[] names, int keyIndex, 
	                    long beginTime, Object[][] values )
	{
		// keyIndex is passed to Table unchanged.
		this.table = new Table ( names, keyIndex ) ;
		this.table.setValues( values ) ;
		this.beginTime = beginTime ;
		this.endTime = beginTime ;
		this.moId = moId ;
	}
	

	/**
	* 改变参数名字
	* @param   names  String数组对象
	*/
	public void changeNames( String[] names )
	{
		this.table.resetHead( names ) ;
	}		


	/**
	* 设置参数名字
	* @param   names  String数组对象
	*/
	public void setNames( String[] names )
	{
		this.table.standard( names ) ;
	}		
	
	
	/**
	* 设置参数值
	* @param   values  2维的Object对象数组
	*/
	public void setValues( Object[][] values )
	{
		this.table.setValues( values ) ;
	}
	
	/**
	* 设置时间
	* @param   time  long类型
	*/
	public void setTime( long time )
	{
		// Sets both ends, like the single-time constructor.
		this.beginTime = time ;
		this.endTime = time ;
	}

	/**
	* 设置moId
	* @param   moId   String对象
	*/
	public void setMoId( String moId )
	{
		this.moId = moId ;
	}

	/**
	* 设置结束时间
	* @param   endTime  long类型，结束时间
	*/
	public void setEndTime( long endTime )
	{
		this.endTime = endTime ;
	}
	
	/**
	* 设置开始时间
	* @param   beginTime long，开始时间
	*/
	public void setBeginTime( long beginTime )
	{
		this.beginTime = beginTime ;
	}
	   
	
	/**  
	*  返回所有参数名字
	*  @return   String[]   返回所有参数名字
	*/
	public String[] getNames( )
	{
		return this.table.getHead( ) ;
	}
	
	/**  
	*  返回二维的参数值
	*  @return   Object[][]   返回二维的对象 
	*/
	public Object[][] getValues( )
	{
		return this.table.getValues( ) ;
	}
	
	/**  
	*  返回时间，返回的是beginTime
	*  @return   long     返回的是时间
	*/
	public long getTime( )
	{
		// Returns only beginTime. After setEndTime the two values may differ.
		return this.beginTime ;
	}


	/**  
	*  返回moId
	*  @return   String 返回字符串
	*/
	public String getMoId( )
	{
		return this.moId ;
	}
	
	
	/**  
	*  返回table对象
	*  @return   Table 对象
	*/	
	public Table getTable( )
	{
		return this.table ;
	}
	
	/**  
	*  返回性能的结束时间
	*  @return   long：返回性能的endTime
	*/	
	public long getEndTime( )
	{
		return this.endTime ;
	}


	/**
	*  返回性能的开始时间
	*  @return   long：返回性能的beginTime
	*/
	public long getBeginTime( )
	{
		return this.beginTime ;
	}

	
	/**  
	*  添加一行性能数据
	*  @param   values 一行的值
	*/
	public void addLine( Object[] values )
	{
		this.table.addLine( values ) ; 
	}


	/**  
	*   得到自定义的字符串格式的moId、startTime、endTime、table。
	*  @return   String   String
	*/
	public String toString( )
	{
		StringBuffer sb = new StringBuffer( ) ;
		sb.append( "moId=" ).append( this.moId )
		  .append( ",startTime=" ).append( this.beginTime )
		  .append( ",endTime=" ).append( this.endTime ) 
		  .append( ",table=" ).append( this.table ) ;
		return sb.toString( ) ;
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
	
    /**
     * A record counts as a test record only when testId is non-null and non-empty.
     */
    public boolean isTest(){
    	return testId!=null && testId.length()>0;
    }
}
