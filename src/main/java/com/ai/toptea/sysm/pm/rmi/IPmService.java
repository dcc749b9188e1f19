/*
 * Declares one operation that hands an array of Performance records to an implementation.
 */
package com.ai.toptea.sysm.pm.rmi;

import com.ai.toptea.sysm.pm.Performance;

public interface IPmService
{
    public void updateSnap(Performance[] perfs);
}
