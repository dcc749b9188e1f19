package com.ai.toptea.sysm.pm;

/**
 * 
 *  Oracle实现的月统计数据计算 
 *
 */
public class MonthlyStatisticTaskOracle extends MonthlyStatisticTask {

}
