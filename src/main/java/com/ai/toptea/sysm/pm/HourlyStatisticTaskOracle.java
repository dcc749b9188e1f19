/*
 * Inherits all of its hourly statistic behavior from HourlyStatisticTask unchanged.
 */
package com.ai.toptea.sysm.pm;

public class HourlyStatisticTaskOracle extends HourlyStatisticTask
{
}
