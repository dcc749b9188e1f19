/*
 * Oracle subclass of DailyStatisticTask that adds no members, so it inherits every behavior.
 */
package com.ai.toptea.sysm.pm;

public class DailyStatisticTaskOracle extends DailyStatisticTask
{
}
