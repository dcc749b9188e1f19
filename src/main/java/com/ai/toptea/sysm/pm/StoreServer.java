/*
 * Keeps a repeating StoreTask for each metadata type, and for each managed object, that has a
 * positive store period and whose type has performance fields, so PerformanceManager stores their
 * performance on a schedule. init must run after setCm, setPm and setEventCenter. It schedules
 * tasks for the current types and objects, then registers a listener for config manager events.
 * updateTimer sends each event to a handler that cancels, replaces or adds tasks, and allTasks
 * lets later events find a task again.
 */
package com.ai.toptea.sysm.pm;

import com.ai.toptea.sysm.cm.ConfigManager;
import com.ai.toptea.sysm.cm.MetadataInfo;
import com.ai.toptea.sysm.cm.MoInfo;
import com.ai.toptea.sysm.event.EventCenter;
import com.ai.toptea.sysm.event.Listener;
import com.ai.toptea.sysm.event.MapEvent;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class StoreServer {

    private PerformanceManager pm ;

    private ConfigManager cm ;

    /**
     * A single Timer thread runs every store task and every task passed to addTask, so a slow task
     * delays the others.
     */
    private Timer timer = new Timer();

    /**
     * Holds the live store tasks. Type tasks are keyed by metadata type and object tasks by dotId,
     * both in this one map.
     */
    private Map allTasks = new HashMap();

    private EventCenter eventCenter ;

    public void init(){
        MetadataInfo metas[] = cm.findAllMetadata();
        for (int i = 0; i < metas.length; i++) {
            // A type without performance fields is skipped with all of its objects, because there
            // is nothing to store.
            if(metas[i].getPerfFields().length == 0){
                continue ;
            }
            // The store period is in seconds and times 1000 gives the Timer's milliseconds, so 60
            // becomes 60000 ms. new Date(0) lies in the past, so the first run happens at once.
            if(metas[i].getStorePeriod() > 0){
                StoreTask stask = new StoreTask(pm,metas[i],metas[i].getStorePeriod()  * 1000);
                timer.schedule(stask,new Date(0),metas[i].getStorePeriod()  * 1000);
                allTasks.put(metas[i].getType(), stask);
            }
            // Each object gets its own task from its own period, apart from the type's task. An
            // object with period 0 gets none.
            MoInfo moes[] = cm.findMoByType(metas[i].getType());
            for (int j = 0; j < moes.length; j++) {
                if(moes[j].getStorePeriod() > 0){
                    StoreTask stask = new StoreTask(pm,moes[j],moes[j].getStorePeriod()  * 1000);
                    timer.schedule(stask,new Date(0),moes[j].getStorePeriod()  * 1000);
                    allTasks.put(moes[j].getDotId(), stask);
                }
            }
        }
        eventCenter.addListener(new Listener(){

            public void onEvent(EventObject event) {
                updateTimer(event);
            }

            public boolean accepts(EventObject event) {
               // An event passes only if its source has exactly the config manager's runtime
               // class, so a subclass instance is rejected.
               if(event.getSource().getClass() != cm.getClass()){
                   return false ;
               }
               return true ;
           }

            public String getId() {
                // The anonymous class does not override toString, so the id is Object's class name
                // plus identity hash.
                return this.toString();
            }
        });
    }
    private void updateTimer(EventObject event ){
        // Non-MapEvent events and unknown type values are ignored. At most one branch matches,
        // because type is a single string.
        if(event instanceof MapEvent){
            MapEvent map = (MapEvent)event ;
            String type = (String)map.get("type");
            if("createMo".equals(type)){
                MoInfo mo = (MoInfo)map.get("newMo");
                updateTimerByCreateMo(mo);
            }
            if("removeMo".equals(type)){
                String moId = (String)map.get("moId");
                updateTimerByRemoveMo(moId);
            }
            if("updateMo".equals(type)){
                MoInfo oldMo = (MoInfo)map.get("oldMo");
                MoInfo newMo = (MoInfo)map.get("newMo");
                updateTimerByUpdateMo( oldMo,newMo);
            }
            if("createMetadata".equals(type)){
                MetadataInfo newMeta= (MetadataInfo)map.get("newMetadata");
                updateTimerByCreateMeta(newMeta);
            }
            if("updateMetadata".equals(type)){
                MetadataInfo oldMeta  = (MetadataInfo)map.get("oldMetadata");
                MetadataInfo newMeta = (MetadataInfo)map.get("newMetadata");
                // Without the old metadata the periods cannot be compared, so the update is
                // dropped.
                if(oldMeta != null){
                    updateTimerByUpdateMeta(oldMeta,newMeta);
                }
            }
            if("removeMetadata".equals(type)){
                String _type = (String)map.get("metadatatType");
                updateTimerByRemoveMeta(_type);
            }
        }
    }

    private void updateTimerByRemoveMeta(String type){
        // Only the type's own task is cancelled. Its objects' tasks, keyed by dotId, stay
        // scheduled.
        StoreTask stask = (StoreTask)allTasks.remove(type);
        if(stask != null){
            stask.cancel();
        }
    }

    private void updateTimerByUpdateMeta(MetadataInfo oldMeta,MetadataInfo newMeta){
        // Once a type has no performance fields, its stored task is cancelled and dropped.
        if(newMeta.getPerfFields().length == 0){
            StoreTask stask = (StoreTask)allTasks.remove(newMeta.getType());
             if(stask != null){
                 stask.cancel();
             }
             return ;
         }
        // An unchanged period leaves the running task alone; a type without one gets it again.
        if(oldMeta.getStorePeriod() != newMeta.getStorePeriod() || !allTasks.containsKey(newMeta.getType())){
             // Example: a change from 60 to 300 with a task present schedules a new one at 300000
             // ms. A change from 60 to 0 cancels and removes it. With no task and a new period of
             // 120, a fresh task is scheduled.
             StoreTask stask = (StoreTask)allTasks.get(newMeta.getType());
             if(stask != null){
                 if(newMeta.getStorePeriod() > 0){
                     // a TimerTask cannot be scheduled twice, so replace it
                     stask.cancel();
                     stask = new StoreTask(pm,newMeta,newMeta.getStorePeriod() * 1000);
                     timer.schedule(stask,new Date(0),newMeta.getStorePeriod() * 1000);
                     allTasks.put(newMeta.getType(),stask);
                 }else{
                     stask.cancel();
                     allTasks.remove(newMeta.getType());
                 }
             }else{
                if(newMeta.getStorePeriod() > 0){
                    stask = new StoreTask(pm,newMeta,newMeta.getStorePeriod() * 1000);
                    timer.schedule(stask,new Date(0),newMeta.getStorePeriod() * 1000);
                    allTasks.put(newMeta.getType(),stask);
                }
            }
        }
    }

    private void updateTimerByCreateMeta(MetadataInfo newMeta){
         if(newMeta.getStorePeriod() > 0 && newMeta.getPerfFields().length > 0){
               StoreTask stask = new StoreTask(pm,newMeta,newMeta.getStorePeriod() * 1000);
               timer.schedule(stask,new Date(0),newMeta.getStorePeriod() * 1000);
               allTasks.put(newMeta.getType(),stask);
         }
    }

    private void updateTimerByUpdateMo(MoInfo oldMo,MoInfo newMo){
        // The object's type decides whether anything is stored. If the type has no performance
        // fields, the task is cancelled even when the object's period is positive.
        if(newMo.getType().getPerfFields().length == 0){
            TimerTask task = (TimerTask)allTasks.remove(newMo.getDotId());
            if(task != null){
                task.cancel();
            }
            return ;
        }
        // As for metadata, act only when the period changed or when no task is recorded for this
        // dotId.
        if(oldMo.getStorePeriod() != newMo.getStorePeriod() || !allTasks.containsKey(newMo.getDotId())){
             StoreTask stask = (StoreTask)allTasks.get(newMo.getDotId());
             if(stask != null){
                 if(newMo.getStorePeriod() > 0){
                     // a TimerTask cannot be scheduled twice, so replace it
                     stask.cancel();
                     stask = new StoreTask(pm,newMo,newMo.getStorePeriod() * 1000);
                     timer.schedule(stask,new Date(0),newMo.getStorePeriod() * 1000);
                     allTasks.put(newMo.getDotId(),stask);
                 }else{
                     stask.cancel();
                 }
             }else{
                if(newMo.getStorePeriod() > 0){
                    stask = new StoreTask(pm,newMo,newMo.getStorePeriod() * 1000);
                    timer.schedule(stask,new Date(0),newMo.getStorePeriod() * 1000);
                    allTasks.put(newMo.getDotId(),stask);
                }
            }
        }
    }

    private void updateTimerByRemoveMo(String moId){
        TimerTask task = (TimerTask)allTasks.remove(moId);
        if(task != null){
            task.cancel();
        }
    }
    private void updateTimerByCreateMo(MoInfo mo){
        // Same rule as init: if the type has no performance fields, the object gets no task
        // whatever its period.
        if(mo.getType().getPerfFields().length == 0){
            return ;
        }
        if(mo.getStorePeriod() > 0){
            StoreTask stask = new StoreTask(pm,mo,mo.getStorePeriod() * 1000);
            timer.schedule(stask,new Date(0),mo.getStorePeriod() * 1000);
            allTasks.put(mo.getDotId(),stask);
        }
    }


    public void setCm(ConfigManager cm) {
        this.cm = cm;
    }


    public void setPm(PerformanceManager pm) {
        this.pm = pm;
    }


    public void setEventCenter(EventCenter eventCenter) {
        this.eventCenter = eventCenter;
    }


    /**
     * Runs outside work on the shared Timer. The task is not put in allTasks, so config events
     * never cancel it.
     */
    public void addTask(TimerTask task ,Date firstTime,long period){
            timer.schedule(task,firstTime,period);
    }
}
