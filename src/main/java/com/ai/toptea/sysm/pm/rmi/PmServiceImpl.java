/*
 * Forwards each Performance array received through the interface to a PerformanceManager, which
 * must be set via the setter before updateSnap runs.
 */
package com.ai.toptea.sysm.pm.rmi;

import com.ai.toptea.sysm.pm.Performance;
import com.ai.toptea.sysm.pm.PerformanceManager;

public class PmServiceImpl implements IPmService
{
    private PerformanceManager performanceManager;

    public PerformanceManager getPerformanceManager()
    {
        return performanceManager;
    }

    public void setPerformanceManager(PerformanceManager performanceManager)
    {
        this.performanceManager = performanceManager;
    }

    public void updateSnap(Performance[] perfs)
    {
        // Always passes true as the second argument.
        this.performanceManager.updateSnap(perfs, true);
    }
}
