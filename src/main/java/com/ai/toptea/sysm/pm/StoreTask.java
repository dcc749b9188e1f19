/*
 * A Timer task that asks PerformanceManager to store performance for one target, either a metadata
 * type or a managed object, and passes it the period in milliseconds.
 */
package com.ai.toptea.sysm.pm;

import java.util.TimerTask;

import org.apache.log4j.Category;

public class StoreTask  extends TimerTask{

    private static final Category logger = Category.getInstance(StoreTask.class);

    private PerformanceManager pm ;

    private Object target ;

    private int period ;

    protected StoreTask(PerformanceManager pm,Object target,int period){
        this.pm = pm ;

        this.target = target ;
        this.period = period ;
    }

    public void run() {
        // The catch keeps an exception from escaping run. An escaped exception would end the Timer
        // thread and stop every other scheduled task.
        try{
            logger.info("storePerformance:" + target);
            pm.storePerformance(target,period);
        }catch (Exception ex){
            logger.error("store error:" + target, ex);
        }
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }
}
