/*
 * Keeps the latest performance snapshot of each managed object in memory, merges incoming samples
 * into it, and stores the samples in relational tables, optionally also in HBase, while publishing
 * snapshot events. Samples can be stored directly, in JDBC batches, or aggregated per store
 * period. The updateSnap overloads pass samples through the grade-ordered processes,
 * synchronizedUpdateSnap and updateSnap(snapshot) for the in-memory merge, then through
 * storePerformance or TempList for persistence, and finally to the cache manager and a
 * PerformanceCallback. The snaps, tempPerfs and moObjects maps are shared between threads and
 * mostly guarded by locks on the maps themselves; silent-test samples use separate per-test copies
 * of them. The fetch methods rebuild PerformanceInfo objects from the stored tables or HBase, and
 * the forbidden-type methods keep a table, a local set and message listeners in step.
 */
package com.ai.toptea.sysm.pm;

import com.ai.toptea.sysm.auc.User;
import com.ai.toptea.sysm.cm.ConfigManager;
import com.ai.toptea.sysm.cm.MetadataInfo;
import com.ai.toptea.sysm.cm.MoInfo;
import com.ai.toptea.sysm.cm.PerformanceMetadata;
import com.ai.toptea.sysm.cm.PerformanceStore;
import com.ai.toptea.sysm.cm.StatisticMetadata;
import com.ai.toptea.sysm.cm.UpdateException;
import com.ai.toptea.sysm.context.Context;
import com.ai.toptea.sysm.count.CountManager;
import com.ai.toptea.sysm.event.Listener;
import com.ai.toptea.sysm.event.MapEvent;
import com.ai.toptea.sysm.event.TopicEventCenter;
import com.ai.toptea.sysm.exception.BaseException;
import com.ai.toptea.sysm.exception.CallbackException;
import com.ai.toptea.sysm.msg.MessageCenter;
import com.ai.toptea.sysm.msg.MessageListener;
import com.ai.toptea.sysm.pdm.ProcessDuration;
import com.ai.toptea.sysm.pm.calc.PerformanceCalculateManager;
import com.ai.toptea.sysm.util.BeanUtil;
import com.ai.toptea.sysm.util.Callback;
import com.ai.toptea.sysm.util.Table;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Category;

/**
 * The update, fetch and store paths use cm, source and eventCenter without null checks, so those
 * setters must run before readSnapFromFile or any sample arrives.
 */
public class BatchPerformanceManagerImpl implements PerformanceManager {
    /**
     * 273 equals 0x111, so this value passes the (mode & 0x111) checks in _updateSnap and
     * updateSnap. It is the mode used whenever a caller gives none, and also the merge mode of
     * unitePerfs and fetchSnap.
     */
    private static final int DEFAULT_MODE = 273;
    
    /**
     * Source of MoInfo and type metadata for nearly every method here; object lookups that return
     * null make those methods return early or skip the sample.
     */
    protected ConfigManager cm = null;

    /**
     * Every SQL statement here takes its connection from this source and releases it through
     * BeanUtil.closeResource when the operation ends.
     */
    protected DataSource source;

    protected Log logger = LogFactory.getLog(BatchPerformanceManagerImpl.class);

    /**
     * Message topic
     */
    private static final String MESSAGETOPIC = "ruleEvent";

    /**
     * 消息码: 禁止类型操作
     */
    private static final String RULETYPE = "ForbidenTypeInfo";

    /**
     * 禁止类型操作: 创建
     */
    private static final String OP_FORBIDENTYPE_CREATE = "0";

    /**
     * 禁止类型操作: 更新
     */
    private static final String OP_FORBIDENTYPE_UPDATE = "1";

    /**
     * 禁止类型操作: 删除
     */
    private static final String OP_FORBIDENTYPE_DELETE = "2";
    
    /**
     * Optional; when null, forbidden-type changes are neither broadcast by messageSend nor
     * received through PmMessageListener.
     */
    private MessageCenter messageCenter;
    
    /**
     * Optional second snapshot store: it is consulted before the local snaps map when a snapshot
     * is looked up, and it receives the updated snapshots after each update call.
     */
    private PerformanceCacheManager cacheManager;
    
    /**
     * Used only when recordDBs lists HBASE: the default callback stores samples through it, and
     * real-cycle fetches read from it when RDBMS is not listed.
     */
    private PerformanceStoreManager hbaseStoreManager;
    
    private PerfStoreModelManager perfStoreModelManager;
    
    /**
     * Picks the real-time table for a type. Without a model manager every type shares
     * PerfStoreModel.DEFAULT_TABLENAME. The day table used when storeMode is 1 is named directly
     * and never routed through here.
     */
    private String _getTableName(String type){
        if(perfStoreModelManager!=null){
            return perfStoreModelManager.getTableNameByType(type);
        }
        return PerfStoreModel.DEFAULT_TABLENAME;
    }

    /**
     * 各对象当前快照
     */
    private Map<String, PerformanceInfo> snaps = new ConcurrentHashMap<String, PerformanceInfo>();

    /**
     * 对象中间表
     */
    private Map<String, TempList> tempPerfs = new HashMap<String, TempList>();

    /**
     * Chooses how updateSnap(snapshot) treats a sample older than the snapshot: true throws
     * BaseException, which updateSnap(perfs, false, ...) logs before moving on to the next sample,
     * while false only logs and returns false.
     */
    private boolean throwExWhenDataExpired = true;

    /**
     * Kept in ascending grade order by addPerformanceProcess; synchronizedUpdateSnap passes each
     * sample through the processes in that order.
     */
    private List processes = new ArrayList();

    /**
     * Receives the PERFORMANCE_TOPIC events and supplies the removeMo events that readSnapFromFile
     * subscribes to, so it must be set before readSnapFromFile.
     */
    private TopicEventCenter eventCenter;

    /**
     * Java-serialization file for snaps: readSnapFromFile reads it once and deletes it, and
     * writeSnaptoFile writes it again.
     */
    private String snapFileName;

    /**
     * Java-serialization file for tempPerfs, handled the same way as the snapshot file.
     */
    private String tempPerfFileName;

    /**
     * 24 hours in milliseconds: 24 * 3600 * 1000 = 86,400,000.
     */
    private static final long DEFAULT_ERROR_TIME_INTERVAL = 24 * 3600 * 1000L;

    /**
     * How far a sample's end time may lie after the current clock before _updateSnap rejects the
     * sample.
     */
    private long errorTimeInterval = DEFAULT_ERROR_TIME_INTERVAL;

    /**
     * Per-object UpdateTime with the begin and end of the last real-time row stored, which
     * synchronizedUpdateSnap uses to turn a repeat of the same interval into an SQL update.
     * Guarded by synchronizing on the map; writeSnaptoFile does not save it.
     */
    private Map<String, UpdateTime> moObjects = new HashMap<String, UpdateTime>();
    
    /**
     * Types whose snapshot events passEventFilter suppresses. Every access here synchronizes on
     * the set itself.
     */
    private HashSet<String> forbidenTypes = new HashSet<String>();

    /**
     * Get the barred type list
     * 
     * @return Type list
     */
    public HashSet<String> getForbidenTypes() {
        // Returns the live set, not a copy; a caller that iterates it has to hold the set's lock,
        // as the code here does.
        return forbidenTypes;
    }

    private boolean systemSupportNTP = false;

    
    /**
     * TRUE：开启批量入库
     */
    private boolean batchStore;
    
    /**
     * 收集已入库的性能数据, 交给回调处理
     */
    private boolean recordPerfs = true;
    
    /**
     * Semicolon-separated list of target stores such as "RDBMS;HBASE", which isRecordRDBMS and
     * isRecordHBASE match token by token.
     */
    private String recordDBs;
    
    private static final String STRING_RDBMS = "RDBMS";
    
    private static final String STRING_HBASE = "HBASE";
    
    private static final String SEPARATOR = ";";

    /**
     * 设置系统支持NTP
     * 
     * @param systemSupportNTP 支持NTP
     */
    public void setSystemSupportNTP(boolean systemSupportNTP) {
        this.systemSupportNTP = systemSupportNTP;
    }

    /**
     * Number of queued statements after which _batchStore executes and commits a chunk.
     */
    private int maxBatchSize = 5000;
    
    /**
     * Optional; when set, it receives the count of processed samples after each update call.
     */
    private CountManager countManager;
    
    /**
     * Optional; when set, it sees each sample before the snapshot is updated.
     */
    private PerformanceCalculateManager calculateManager;
    

    public void setEventCenter(TopicEventCenter _eventCenter) {
        eventCenter = _eventCenter;
    }

    /**
     * Converts minutes to milliseconds: 30 gives 30 * 60 * 1000 = 1,800,000.
     */
    public void setErrorTimeIntervalMinute(int minutes) {
        errorTimeInterval = minutes * 60 * 1000L;
    }

    /**
     * Restores the snapshot and period-aggregation maps saved by writeSnaptoFile, then loads the
     * forbidden types and registers the listeners. Each file is deleted after the read attempt
     * whether or not it succeeds, so a file is applied at most once and an unreadable file is
     * discarded rather than retried.
     */
    public void readSnapFromFile() {
        long time = System.currentTimeMillis();

        File snapFile = new File(snapFileName);
        if (snapFile.exists()) {
            if (snapFile.isFile()) {
                ObjectInputStream oi = null;
                try {
                    oi = new ObjectInputStream(new BufferedInputStream(new FileInputStream(snapFile)));
                    // Replaces the whole map, so snapshots created before this call are dropped.
                    snaps = (Map<String, PerformanceInfo>) oi.readObject();

                    logger.info("init PerformanceManager snaps with " + (System.currentTimeMillis() - time) + "ms");
                } catch (Exception e) {
                    logger.error("读取快照文件失败", e);
                } finally {
                    BeanUtil.closeResource(oi);
                    // Because of the delete, the next start finds no file unless writeSnaptoFile
                    // runs again before it.
                    snapFile.delete();
                }
            } else {
                // A directory at this path is left untouched, and no snapshots are restored.
                logger.fatal("快照文件名被占用");
            }
        }

        time = System.currentTimeMillis();
        File tempPerf = new File(tempPerfFileName);
        if (tempPerf.exists()) {
            if (tempPerf.isFile()) {
                ObjectInputStream oi = null;
                try {
                    oi = new ObjectInputStream(new BufferedInputStream(new FileInputStream(tempPerf)));
                    tempPerfs = (Map<String, TempList>) oi.readObject();

                    logger.info("init PerformanceManager tempPerfs with " + (System.currentTimeMillis() - time) + "ms");
                } catch (Exception e) {
                    logger.error("读取临时性能文件失败", e);
                } finally {
                    BeanUtil.closeResource(oi);
                    tempPerf.delete();
                }
            } else {
                logger.fatal("临时性能文件名被占用");
            }
        }

        // Needs source to be set; a database failure is only logged, and the set stays as it was.
        initForbidenTypes();
        
        // When an object is removed from the configuration, its snapshot, last-store times and
        // open period aggregates are cleared, so none of them is saved again or merged into later
        // samples that reuse the id.
        eventCenter.addListener("cm", new Listener() {
            public String getId() {
                return this.toString();
            }

            public void onEvent(EventObject event) {
                Map map = ((MapEvent) event).getMap();
                if (logger.isDebugEnabled()) {
                    logger.debug("删除对象. event:" + event);
                }

                // A removeMo event without a moId array changes nothing.
                String[] moIds = (String[]) map.get("moId");
                if (moIds == null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("处理结束. event:" + event);
                    }
                    return;
                }

                for (int i = 0; i < moIds.length; i++) {
                    // Each map is locked on its own, so the three removals for one id are not
                    // atomic as a group.
                    synchronized (snaps) {
                        snaps.remove(moIds[i]);
                    }
                    synchronized (moObjects) {
                        moObjects.remove(moIds[i]);
                    }
                    synchronized (tempPerfs) {
                        tempPerfs.remove(moIds[i]);
                    }
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("处理结束. event:" + event);
                }
            }

            // Only MapEvent instances whose map carries type "removeMo" reach onEvent.
            public boolean accepts(EventObject event) {
                if (!(event instanceof MapEvent)) {
                    return false;
                }

                Map map = ((MapEvent) event).getMap();
                Object eventType = map.get("type");
                if ("removeMo".equals(eventType)) {
                    return true;
                } else {
                    return false;
                }
            }

        });
        
        // 消息处理类PmMessageListener的实例化
        if (messageCenter!=null){
            logger.debug("开启pm消息监听...");
            messageCenter.addMessageListener(MESSAGETOPIC, new PmMessageListener());
        }
    }

    /**
     * 消息处理类PmMessageListener
     */
    class PmMessageListener implements MessageListener {
        /**
         * Applies forbidden-type changes published through messageSend to this instance's set. The
         * id is fixed to the class name, so every instance reports the same id.
         */
        private String id = getClass().getName();
        
        public PmMessageListener(){
            
        }

        /**
         * 获取当前MessageListener类的ID
         */
        public String getId() {
            return id;
        }

        /**
         * The single-argument form passes a null key, which the two-argument form ignores.
         */
        public void onMessage(Object message) {
            onMessage(null, message);
        }

        /**
         * <p>
         * 消息监听触发函数
         * </p>
         * 
         *  @param key 消息键
         *  @param message 消息值
         */
        public void onMessage(String key, Object message) {
            logger.debug(new StringBuffer().append("处理消息(key:").append(key)
                                                   .append(")").toString());
            // Keys are built as "ForbidenTypeInfo <op> <type>". Token 1 is the operation and token
            // 2 the type, so "ForbidenTypeInfo 1 cpu" updates the cache for "cpu". A key needs at
            // least three space-separated tokens, and any operation other than create or update is
            // treated as a delete.
            if ((key != null) && (key.length() > 0) && (message != null)) {
                String ruleOp = key.split(" ") [1];
                String ruleId = key.split(" ") [2];
                if (OP_FORBIDENTYPE_CREATE.equals(ruleOp)) {
                    addForbidenTypeCache(ruleId);
                } else if (OP_FORBIDENTYPE_UPDATE.equals(ruleOp)) {
                    updateForbidenTypeCache(ruleId);
                } else {
                    deleteForbidenTypeCache(ruleId);
                }
            }
        }
        
        /*
         * (non-Javadoc)
         * @see com.ai.toptea.sysm.msg.MessageListener#accept(java.lang.String, java.lang.Object)
         */
        public boolean accept(String key, Object message) {
            // Every message on the topic is accepted; filtering happens in onMessage.
            return true;
        }
        
        /*
         * (non-Javadoc)
         * @see com.ai.toptea.sysm.msg.MessageListener#accept(java.lang.Object)
         */
        public boolean accept(Object message) {
            return true;
        }

        /*
         * (non-Javadoc)
         * @see com.ai.toptea.sysm.msg.MessageListener#refresh()
         */
        public void refresh() {
            // Reloads the full set from the table, replacing any changes applied one message at a
            // time.
            initForbidenTypes();
        }
        
    }
    
    /**
     * 添加被禁止的类型对象到缓存
     * 
     * @param type 被禁止的类型
     */
    public void addForbidenTypeCache(String type){
        // Adding a type that is already present leaves the set unchanged.
        synchronized (forbidenTypes) {
            forbidenTypes.add(type);
            logger.debug("===当前forbidenTypes内容=== :" + forbidenTypes.toString());
        }
    }
    
    /**
     * 更新缓存中被禁止的类型对象
     * 
     * @param type 被禁止的类型
     */
    public void updateForbidenTypeCache(String type){
        // An update only makes sure the type is present; the allowed-object list is not cached
        // here.
        synchronized (forbidenTypes) {
            if(!forbidenTypes.contains(type)){
                forbidenTypes.add(type);
            }
            logger.debug("===当前forbidenTypes内容=== :" + forbidenTypes.toString());
        }
    }
    
    /**
     * 删除缓存中被禁止的类型对象
     * 
     * @param type 被禁止的类型
     */
    public void deleteForbidenTypeCache(String type){
        synchronized (forbidenTypes) {
            forbidenTypes.remove(type);
            logger.debug("===当前forbidenTypes内容=== :" + forbidenTypes.toString());
        }
    }

    public void cleanSnap(String moId) {
        synchronized (snaps) {
            snaps.remove(moId);
        }
    }

    /**
     * Drops only the live snapshots; test snapshots, moObjects and tempPerfs are kept.
     */
    public void cleanAllSnaps() {
        snaps.clear();
    }

    /**
     * Saves snaps and tempPerfs with Java serialization so readSnapFromFile can restore them;
     * moObjects and the test maps are not saved. The maps are written without taking their locks,
     * and a failed write deletes its partial file so that readSnapFromFile does not load it.
     */
    public void writeSnaptoFile() {
        File snap = new File(snapFileName);
        File dir = snap.getParentFile();
        // Creates the parent directory the first time a file is written.
        if (!dir.exists()) {
            dir.mkdirs();
        }

        ObjectOutputStream oo = null;
        try {
            oo = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(snap)));
            oo.writeObject(snaps);
        } catch (IOException ex) {
            logger.error("写入快照文件失败", ex);
            snap.delete();
        } finally {
            BeanUtil.closeResource(oo);
        }

        File tempPerf = new File(tempPerfFileName);
        dir = tempPerf.getParentFile();
        if (!dir.exists()) {
            dir.mkdirs();
        }

        try {
            oo = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tempPerf)));
            oo.writeObject(tempPerfs);
        } catch (IOException ex) {
            logger.error("写入临时性能文件失败", ex);
            tempPerf.delete();
        } finally {
            BeanUtil.closeResource(oo);
        }
    }

    /**
     * Real or cycle query over a time window with no limit on groups or rows.
     */
    public PerformanceInfo[] fetchPerformance(int cycle, String moId, long beginTime, long endTime) {
        return fetchPerformance(cycle, moId, beginTime, endTime, Integer.MAX_VALUE);
    }

    /**
     * Integer.MAX_VALUE rows means the row count never stops the read.
     */
    public PerformanceInfo[] fetchPerformance(int cycle, String moId, long beginTime, long endTime, int length) {
        return fetchPerformance(cycle, moId, beginTime, endTime, length, Integer.MAX_VALUE);
    }

    /**
     * Rebuilds a snapshot from the rows stored in the day before endTime, newest first. Each
     * (time, endtime) group becomes a PerformanceInfo, and older groups fill the cells that newer
     * ones lack until checker finds no null cell. The result may still contain nulls when the
     * window runs out first. Null is returned when the object is unknown, nothing was stored, or
     * the query fails.
     */
    public PerformanceInfo fetchSnap(String moId, long endTime) {
        Connection con = null;
        PreparedStatement ps = null;

        MoInfo mo = cm.findMoById(moId);
        if (mo == null) {
            logger.error("mo not found");
            return null;
        }

        MetadataInfo meta = mo.getType();

        String[] names = meta.getPerfNames();
        PerformanceMetadata[] pfms = new PerformanceMetadata[names.length];

        String primaryKey = meta.getPrimaryKey();
        int key = -1;

        for (int i = 0; i < names.length; i++) {
            pfms[i] = meta.getPerformance(names[i]);

            // key stays -1 when the primary key is not among the performance names, which gives a
            // keyless table.
            if (names[i].equals(primaryKey)) {
                key = i;
            }
        }

        PerformanceInfo snap = null;
        String sql = null;

        // An object-level max store time of 0 defers to its type's value. 1 selects the day table
        // SYSM_RD_PERF_DAY, and any other value selects the type's real-time table.
        int storeMode = (mo.getMaxStoreTime() == 0) ? meta.getMaxStoreTime() : mo.getMaxStoreTime();
        if (storeMode == 1) {
            sql = "select /*+ INDEX(SYSM_RD_PERF_DAY IDX_SYSM_RD_PERF_DAY_ID_TIME) */ * from SYSM_RD_PERF_DAY where mo_id=? and time>? and time<? order by time desc,endtime desc";
        } else {
            sql = "select /*+ INDEX(SYSM_RD_PERFORMANCE IDX_SYSM_RD_PERFORMANCE_IDTIME) */ * from " + _getTableName(meta.getType()) + " where mo_id=? and time>? and time<? order by time desc,endtime desc";
        }

        try {
            con = source.getConnection();
            ps = con.prepareStatement(sql);
            ps.setString(1, moId);
            // The window covers the 86,400,000 ms before endTime and is open at both ends: time >
            // endTime - 1 day and time < endTime.
            ps.setTimestamp(2, new Timestamp(endTime - 86400000L));
            ps.setTimestamp(3, new Timestamp(endTime));

            ResultSet rs = ps.executeQuery();

            long lastBeginTime = 0;
            long lastEndTime = 0;

            Table table = new Table(names, key);

            byte updateLineMode = 17;
            int updateTableMode = DEFAULT_MODE;
            while (rs.next()) {
                long _beginTime = rs.getTimestamp("TIME").getTime();
                // For the real cycle the end time is read from the ENDTIME column.
                long _endTime = getEndTime(CYCLE_REAL, rs, _beginTime);

                // Rows are ordered by time and endtime descending, so the rows of one interval
                // arrive together, and a change in either value closes the group collected so far.
                if (_beginTime != lastBeginTime || _endTime != lastEndTime) {
                    // A lastBeginTime of 0 means no group has started yet, so the first row only
                    // opens a group.
                    if (lastBeginTime != 0) {
                        PerformanceInfo p = new PerformanceInfo(moId, table, lastBeginTime);
                        // Every column of the finished group gets the group's end time.
                        long[] endTimes = new long[p.getTimes().length];
                        for (int i = 0; i < endTimes.length; i++) {
                            endTimes[i] = lastEndTime;
                        }
                        p.setEndTimes(endTimes);
                        if (snap == null) {
                            snap = p;
                        } else {
                            // p is older than snap here, so snap's merged table is applied onto p
                            // with DEFAULT_MODE, and updateTime keeps the later start and end time
                            // of each column; p then becomes the running result.
                            p.getTable().updateTable(snap.getTable(), updateTableMode);
                            updateTime(p, snap);
                            snap = p;
                        }

                        // Stops reading as soon as no cell is null, so only as many groups are
                        // read as are needed to fill every column.
                        if (checker(snap)) {
                            return snap;
                        }
                    }

                    lastBeginTime = _beginTime;
                    lastEndTime = _endTime;
                    table = new Table(names, key);
                }

                Object[] values = new Object[names.length];
                for (int i = 0; i < pfms.length; i++) {
                    // Empty strings become null so that checker counts them as missing.
                    String value = rs.getString(pfms[i].getFieldName());
                    if ("".equals(value)) {
                        values[i] = null;
                    } else {
                        values[i] = value;
                    }
                }

                // Each row is folded into the group's table through a one-line table with
                // updateTable in mode 17, instead of being appended with addLine.
                Table _table = new Table(names, key);
                _table.addLine(values);
                table.updateTable(_table, updateLineMode);
            }

            // No row was read at all; snap is still null here.
            if (lastBeginTime == 0) {
                return snap;
            }

            // The last group is never closed inside the loop, so it is finished here in the same
            // way.
            PerformanceInfo p = new PerformanceInfo(moId, table, lastBeginTime);
            long[] endTimes = new long[p.getTimes().length];
            for (int i = 0; i < endTimes.length; i++) {
                endTimes[i] = lastEndTime;
            }
            p.setEndTimes(endTimes);
            if (snap == null) {
                // checker runs for its side effect of zeroing the times of columns that are null
                // in every row; its result is not needed.
                checker(p);
                return p;
            } else {
                p.getTable().updateTable(snap.getTable(), updateTableMode);
                updateTime(p, snap);
                checker(p);
                return p;
            }
        } catch (Exception ex) {
            logger.error("", ex);
            return null;
        } finally {
            BeanUtil.closeResource(ps, con);
        }
    }

    /**
     * Keeps, for each column, the later start and end of the two snapshots, so the merged snapshot
     * reports the newest time that any of its cells came from. Both snapshots must have the same
     * number of columns.
     */
    protected void updateTime(PerformanceInfo p, PerformanceInfo snap) {
        long[] startTimes = p.getStartTimes();
        long[] endTimes = p.getEndTimes();

        for (int i = 0; i < startTimes.length; i++) {
            startTimes[i] = Math.max(startTimes[i], snap.getStartTimes()[i]);
            endTimes[i] = Math.max(endTimes[i], snap.getEndTimes()[i]);
        }
    }

    /**
     * Returns true when the table has no rows or no cell is null. As a side effect, any column
     * that is null in every row gets start and end time 0 in snap. Example: rows [1, null] and [2,
     * null] set hasNull and zero the second column's times; rows [1, 5] and [null, 6] return false
     * and change no times.
     */
    protected boolean checker(PerformanceInfo snap) {
        if (snap.getTable().getRow() == 0) {
            return true;
        }

        boolean hasNull = false;

        Object[][] values = snap.getValues();

        // values[0] exists because empty tables returned above.
        for (int i = 0; i < values[0].length; i++) {
            if (values[0][i] == null) {
                hasNull = true;

                boolean isNull = true;
                for (int j = 1; j < values.length; j++) {
                    if (values[j][i] != null) {
                        isNull = false;
                        break;
                    }
                }
                if (isNull) {
                    snap.getStartTimes()[i] = 0;
                    snap.getEndTimes()[i] = 0;
                }
            } else {
                // Once a null has been found, the remaining columns are only checked for a null
                // first cell, which is all the zeroing needs.
                if (!hasNull) {
                    for (int j = 1; j < values.length; j++) {
                        if (values[j][i] == null) {
                            hasNull = true;
                            break;
                        }
                    }
                }
            }
        }

        return !hasNull;
    }

    /**
     * A real-cycle request reads HBase when recordDBs lists HBASE but not RDBMS, and returns null
     * when it lists neither. Other cycles, and real-cycle requests with RDBMS listed, go to the
     * relational tables, and the callback collects the groups newest first.
     */
    public PerformanceInfo[] fetchPerformance(int cycle, String moId, long beginTime, long endTime, int length, int row) {
        if (!isRecordRDBMS() && cycle==CYCLE_REAL) {
            if(isRecordHBASE()){
                return fetchPerformanceFromHBase(moId, beginTime, endTime, length);
            }else{
                return null;
            }
        }
        final ArrayList _pfs = new ArrayList(100);

        fetchPerformance(cycle, moId, beginTime, endTime, length, row, new Callback() {
            public Object call(Object value) {
                _pfs.add(value);
                return null;
            }
        });

        PerformanceInfo[] _pfms = new PerformanceInfo[_pfs.size()];
        _pfs.toArray(_pfms);

        return _pfms;
    }

    /**
     * Streams the stored groups of one object to the callback, newest first. length caps the
     * number of (time, endtime) groups, and row caps the total table rows delivered, with 0
     * meaning no row cap. Failures other than CallbackException are logged, and the stream ends
     * without an error reaching the caller.
     */
    public void fetchPerformance(int cycle, String moId, long beginTime, long endTime, int length, int row,
            Callback callback) {
        logger.debug("fetchPerformance from RDBMS : "+beginTime+"~"+endTime);
        Connection con = null;
        PreparedStatement ps = null;

        MoInfo mo = cm.findMoById(moId);
        if (mo == null) {
            logger.error("mo not found");
            return;
        }

        MetadataInfo meta = mo.getType();

        String[] names = meta.getPerfNames();
        PerformanceStore[] pfms = new PerformanceStore[names.length];

        String primaryKey = meta.getPrimaryKey();
        int key = -1;

        for (int i = 0; i < names.length; i++) {
            pfms[i] = meta.getPerformance(names[i]);

            if (names[i].equals(primaryKey)) {
                key = i;
            }
        }

        PerformanceStore[] stms = null;

        // Day and month cycles also read statistic columns: the day cycle reads only those whose
        // mode is 16, the month cycle reads all of the type's statistics, and the other cycles
        // read none.
        switch (cycle) {
        case CYCLE_DAY:
            List l = new ArrayList();
            {
                for (Iterator iter = meta.getStatisticPerformances().iterator(); iter.hasNext();) {
                    StatisticMetadata item = (StatisticMetadata) iter.next();
                    if (item.getMode() == 16) {
                        l.add(item);
                    }
                }
            }
            stms = new PerformanceStore[l.size()];
            l.toArray(stms);
            break;

        case CYCLE_MONTH:
            stms = new PerformanceStore[meta.getStatisticPerformances().size()];
            meta.getStatisticPerformances().toArray(stms);
            break;

        default:
            stms = new PerformanceStore[0];
            break;
        }

        // Statistic names are appended after the performance names, so values[pfms.length + i]
        // lines up with stms[i].
        if (stms.length > 0) {
            String[] _names = new String[names.length + stms.length];

            System.arraycopy(names, 0, _names, 0, names.length);
            for (int i = 0; i < stms.length; i++) {
                _names[names.length + i] = stms[i].getName();
            }

            names = _names;
        }

        // As in fetchSnap, the store mode changes only the first statement, the one for the real
        // cycle.
        int storeMode = (mo.getMaxStoreTime() == 0) ? meta.getMaxStoreTime() : mo.getMaxStoreTime();
        String[] sql = null;
        if (storeMode == 1) {
            // The array is indexed by cycle, so its order must match the values of the CYCLE_
            // constants.
            sql = new String[] {
                "select /*+ INDEX(SYSM_RD_PERF_DAY IDX_SYSM_RD_PERF_DAY_ID_TIME) */ * from SYSM_RD_PERF_DAY where mo_id=? and time>=? and time<? order by time desc,endtime desc",
                "select * from SYSM_RD_DAILY_PERFORMANCE where mo_id=? and time>=? and time<? order by time desc,endtime desc",
                "select * from SYSM_RD_WEEKLY_PERFORMANCE where mo_id=? and time>=? and time<? order by time desc,endtime desc",
                "select * from SYSM_RD_MONTHLY_PERFORMANCE where mo_id=? and time>=? and time<? order by time desc,endtime desc",
                "select * from SYSM_RD_QUARTERLY_PERFORMANCE where mo_id=? and time>=? and time<? order by time desc,endtime desc",
                "select /*+ INDEX(SYSM_RD_HOURLY_PERFORMANCE IDX_SYSM_RD_HOURLY_PERF) */ * from SYSM_RD_HOURLY_PERFORMANCE where mo_id=? and time>=? and time<? order by time desc,endtime desc" };
        } else {
            sql = new String[] {
                    "select /*+ INDEX(SYSM_RD_PERFORMANCE IDX_SYSM_RD_PERFORMANCE_IDTIME) */ * from "+_getTableName(meta.getType()) + " where mo_id=? and time>=? and time<? order by time desc,endtime desc",
                    "select * from SYSM_RD_DAILY_PERFORMANCE where mo_id=? and time>=? and time<? order by time desc,endtime desc",
                    "select * from SYSM_RD_WEEKLY_PERFORMANCE where mo_id=? and time>=? and time<? order by time desc,endtime desc",
                    "select * from SYSM_RD_MONTHLY_PERFORMANCE where mo_id=? and time>=? and time<? order by time desc,endtime desc",
                    "select * from SYSM_RD_QUARTERLY_PERFORMANCE where mo_id=? and time>=? and time<? order by time desc,endtime desc",
                    "select /*+ INDEX(SYSM_RD_HOURLY_PERFORMANCE IDX_SYSM_RD_HOURLY_PERF) */ * from SYSM_RD_HOURLY_PERFORMANCE where mo_id=? and time>=? and time<? order by time desc,endtime desc" };
        }

        try {
            con = source.getConnection();
            ps = con.prepareStatement(sql[cycle]);
            ps.setString(1, moId);
            ps.setTimestamp(2, new Timestamp(beginTime));
            ps.setTimestamp(3, new Timestamp(endTime));

            ResultSet rs = ps.executeQuery();

            int count = 0;
            int rows = 0;
            long lastBeginTime = 0;
            long lastEndTime = 0;

            Table table = new Table(names, key);

            byte mode = 17;

            while (rs.next()) {
                long _beginTime = rs.getTimestamp("TIME").getTime();
                long _endTime = getEndTime(cycle, rs, _beginTime);

                if (_beginTime != lastBeginTime || _endTime != lastEndTime) {
                    count++;
                    if (lastBeginTime != 0) {
                        PerformanceInfo p = new PerformanceInfo(moId, table, lastBeginTime);
                        long[] endTimes = new long[p.getTimes().length];
                        for (int i = 0; i < endTimes.length; i++) {
                            endTimes[i] = lastEndTime;
                        }
                        p.setEndTimes(endTimes);
                        callback.call(p);
                        rows += p.getTable().getRow();
                        // The row budget is checked only when a group closes, so the group that
                        // crosses it is still delivered whole.
                        if ((row != 0) && (rows >= row)) {
                            break;
                        }
                    }

                    lastBeginTime = _beginTime;
                    lastEndTime = _endTime;
                    table = new Table(names, key);
                }

                // With length 2, the third distinct interval sets count to 3 right after the
                // second group was delivered. The loop then breaks before that row is stored, and
                // the final block below is skipped, so two groups are delivered.
                if (count > length) {
                    break;
                }

                Object[] values = new Object[names.length];
                for (int i = 0; i < pfms.length; i++) {
                    String value = rs.getString(pfms[i].getFieldName());

                    // Null or empty strings leave the cell null.
                    if ((value != null) && (value.length() > 0)) {
                        values[i] = value;
                    }
                }

                for (int i = 0; i < stms.length; i++) {
                    String value = rs.getString(stms[i].getFieldName());

                    if ((value != null) && (value.length() > 0)) {
                        values[pfms.length + i] = value;
                    }
                }

                Table _table = new Table(names, key);
                _table.addLine(values);
                table.updateTable(_table, mode);
            }

            // The last open group is delivered only when neither limit stopped the loop and at
            // least one row was read.
            if ((count <= length) && (row == 0 || rows < row) && (lastBeginTime != 0)) {
                PerformanceInfo p = new PerformanceInfo(moId, table, lastBeginTime);
                long[] endTimes = new long[p.getTimes().length];
                for (int i = 0; i < endTimes.length; i++) {
                    endTimes[i] = lastEndTime;
                }
                p.setEndTimes(endTimes);
                callback.call(p);
            }
        } catch (CallbackException e) {
            throw e;
        } catch (Exception ex) {
            logger.error("", ex);
        } finally {
            BeanUtil.closeResource(ps, con);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.ai.toptea.sysm.pm.PerformanceManager#fetchPerformance(int,
     *          java.lang.String[])
     */
    public PerformanceInfo[] fetchPerformance(int cycle, String[] moIds) {
        // Fetches one group per object with a limit of one each; an entry is null where the object
        // is unknown or has no data.
        PerformanceInfo[] pfs = new PerformanceInfo[moIds.length];

        for (int i = 0; i < pfs.length; i++) {
            pfs[i] = fetchPerformance(cycle, moIds[i]);
        }

        return pfs;
    }

    /*
     * (non-Javadoc)
     * @see com.ai.toptea.sysm.pm.PerformanceManager#fetchPerformance(int,
     * java.lang.String, int)
     */
    public PerformanceInfo[] fetchPerformance(int cycle, String moId, int length) {
        // Reads up to length of the most recent groups, with no time window. Unlike the callback
        // form, rows are appended with addLine instead of merged, and the result is null when the
        // object is unknown or the query fails.
        Connection con = null;
        PreparedStatement ps = null;

        MoInfo mo = cm.findMoById(moId);
        if (mo == null) {
            logger.error("mo not found");
            return null;
        }

        MetadataInfo meta = mo.getType();

        String[] names = meta.getPerfNames();
        PerformanceMetadata[] pfms = new PerformanceMetadata[names.length];

        String primaryKey = meta.getPrimaryKey();
        int key = -1;

        for (int i = 0; i < names.length; i++) {
            pfms[i] = meta.getPerformance(names[i]);

            if (names[i].equals(primaryKey)) {
                key = i;
            }
        }

        PerformanceStore[] stms = null;

        switch (cycle) {
        case CYCLE_DAY:
            List l = new ArrayList();
            {
                for (Iterator iter = meta.getStatisticPerformances().iterator(); iter.hasNext();) {
                    StatisticMetadata item = (StatisticMetadata) iter.next();
                    if (item.getMode() == 16) {
                        l.add(item);
                    }
                }
            }
            stms = new PerformanceStore[l.size()];
            l.toArray(stms);
            break;

        case CYCLE_MONTH:
            stms = new PerformanceStore[meta.getStatisticPerformances().size()];
            meta.getStatisticPerformances().toArray(stms);
            break;

        default:
            stms = new PerformanceStore[0];
            break;
        }

        if (stms.length > 0) {
            String[] _names = new String[names.length + stms.length];

            System.arraycopy(names, 0, _names, 0, names.length);
            for (int i = 0; i < stms.length; i++) {
                _names[names.length + i] = stms[i].getName();
            }

            names = _names;
        }

        List _pfs = new ArrayList();

        int storeMode = (mo.getMaxStoreTime() == 0) ? meta.getMaxStoreTime() : mo.getMaxStoreTime();
        String[] sql = null;
        if (storeMode == 1) {
            sql = new String[] {
                "select /*+ INDEX(SYSM_RD_PERF_DAY IDX_SYSM_RD_PERF_DAY_ID_TIME) */ * from SYSM_RD_PERF_DAY where mo_id=? order by time desc,endTime desc",
                "select * from SYSM_RD_DAILY_PERFORMANCE where mo_id=? order by time desc,endtime desc",
                "select * from SYSM_RD_WEEKLY_PERFORMANCE where mo_id=? order by time desc,endtime desc",
                "select * from SYSM_RD_MONTHLY_PERFORMANCE where mo_id=? order by time desc,endtime desc",
                "select * from SYSM_RD_QUARTERLY_PERFORMANCE where mo_id=? order by time desc,endtime desc",
                "select /*+ INDEX(SYSM_RD_HOURLY_PERFORMANCE IDX_SYSM_RD_HOURLY_PERF) */ * from SYSM_RD_HOURLY_PERFORMANCE where mo_id=? order by time desc,endtime desc" };
        } else {
            sql = new String[] {
                "select /*+ INDEX(SYSM_RD_PERFORMANCE IDX_SYSM_RD_PERFORMANCE_ID_TIME) */ * from " + _getTableName(meta.getType()) + " where mo_id=? order by time desc,endTime desc",
                "select * from SYSM_RD_DAILY_PERFORMANCE where mo_id=? order by time desc,endtime desc",
                "select * from SYSM_RD_WEEKLY_PERFORMANCE where mo_id=? order by time desc,endtime desc",
                "select * from SYSM_RD_MONTHLY_PERFORMANCE where mo_id=? order by time desc,endtime desc",
                "select * from SYSM_RD_QUARTERLY_PERFORMANCE where mo_id=? order by time desc,endtime desc",
                "select /*+ INDEX(SYSM_RD_HOURLY_PERFORMANCE IDX_SYSM_RD_HOURLY_PERF) */ * from SYSM_RD_HOURLY_PERFORMANCE where mo_id=? order by time desc,endtime desc" };
        }

        try {
            con = source.getConnection();
            ps = con.prepareStatement(sql[cycle]);
            ps.setString(1, moId);

            ResultSet rs = ps.executeQuery();

            int count = 0;
            long lastBeginTime = 0;
            long lastEndTime = 0;

            Table table = new Table(names, key);

            while (rs.next()) {
                long beginTime = rs.getTimestamp("TIME").getTime();
                long endTime = getEndTime(cycle, rs, beginTime);

                if (beginTime != lastBeginTime || endTime != lastEndTime) {
                    count++;
                    if (lastBeginTime != 0) {
                        PerformanceInfo p = new PerformanceInfo(moId, table, lastBeginTime);
                        long[] endTimes = new long[p.getTimes().length];
                        for (int i = 0; i < endTimes.length; i++) {
                            endTimes[i] = lastEndTime;
                        }
                        p.setEndTimes(endTimes);
                        _pfs.add(p);
                    }

                    lastBeginTime = beginTime;
                    lastEndTime = endTime;
                    table = new Table(names, key);
                }

                // With length 1, the first row of the second interval adds the first group and
                // then breaks, so one group is returned.
                if (count > length) {
                    break;
                }

                Object[] values = new Object[names.length];
                for (int i = 0; i < pfms.length; i++) {
                    String value = rs.getString(pfms[i].getFieldName());
                    if ("".equals(value)) {
                        values[i] = null;
                    } else {
                        values[i] = value;
                    }
                }

                for (int i = 0; i < stms.length; i++) {
                    String value = rs.getString(stms[i].getFieldName());
                    if ("".equals(value)) {
                        values[pfms.length + i] = null;
                    } else {
                        values[pfms.length + i] = value;
                    }
                }

                table.addLine(values);
            }

            // The open group is added only when the group limit did not stop the loop.
            if (count <= length && lastBeginTime != 0) {
                PerformanceInfo p = new PerformanceInfo(moId, table, lastBeginTime);
                long[] endTimes = new long[p.getTimes().length];
                for (int i = 0; i < endTimes.length; i++) {
                    endTimes[i] = lastEndTime;
                }
                p.setEndTimes(endTimes);
                _pfs.add(p);
            }
        } catch (Exception ex) {
            logger.error("", ex);
            return null;
        } finally {
            BeanUtil.closeResource(ps, con);
        }

        PerformanceInfo[] _pfms = new PerformanceInfo[_pfs.size()];
        _pfs.toArray(_pfms);

        return _pfms;
    }

    /**
     * Derives a group's end time. The real cycle reads it from ENDTIME; other cycles add the cycle
     * length to the begin time: 86,400,000 ms for a day, 604,800,000 for a week, 3,600,000 for an
     * hour. Month and quarter add 1 or 3 calendar months in the default time zone through the
     * lenient calendar, so 31 January plus one month becomes 3 March in a non-leap year. An
     * unknown cycle returns -1.
     */
    protected long getEndTime(int cycle, ResultSet rs, long beginTime) throws SQLException {
        long endTime = -1;

        switch (cycle) {
        case CYCLE_REAL:
            endTime = rs.getTimestamp("ENDTIME").getTime();
            break;

        case CYCLE_DAY:
            endTime = beginTime + 86400000L;
            break;

        case CYCLE_WEEK:
            endTime = beginTime + 604800000L;
            break;

        case CYCLE_MONTH:
            GregorianCalendar gc = new GregorianCalendar();
            gc.setTimeInMillis(beginTime);
            gc.set(GregorianCalendar.MONTH, gc.get(GregorianCalendar.MONTH) + 1);
            endTime = gc.getTimeInMillis();
            break;

        case CYCLE_QUARTER:
            GregorianCalendar gc_q = new GregorianCalendar();
            gc_q.setTimeInMillis(beginTime);
            gc_q.set(GregorianCalendar.MONTH, gc_q.get(GregorianCalendar.MONTH) + 3);
            endTime = gc_q.getTimeInMillis();
            break;
        case CYCLE_HOUR:
            endTime = beginTime + 3600000L;
            break;
        }

        return endTime;
    }

    /*
     * (non-Javadoc)
     * @see com.ai.toptea.sysm.pm.PerformanceManager#fetchPerformance(int,
     * java.lang.String)
     */
    public PerformanceInfo fetchPerformance(int cycle, String moId) {
        // Keeps only the newest group.
        PerformanceInfo[] perfs = fetchPerformance(cycle, moId, 1);
        if ((perfs == null) || (perfs.length == 0)) {
            return null;
        }

        return perfs[0];
    }

    /**
     * Real-cycle window with no group or row limit.
     */
    public PerformanceInfo[] fetchPerformance(String moId, long beginTime, long endTime) {
        return fetchPerformance(CYCLE_REAL, moId, beginTime, endTime);
    }

    /**
     * Looks in the cache manager first, then in the local map. For a known object with no
     * snapshot, it creates an empty one whose head lists the type's performances and registers it
     * in snaps, so later samples merge into it. An unknown object gives null.
     */
    public PerformanceInfo fetchSnap(String dotId) {
        PerformanceInfo snap = null;
        if (cacheManager!=null){
            snap = cacheManager.fetchSnap(dotId);
        }
        if (snap==null){
            snap = snaps.get(dotId);
        }
        if (snap != null) {
            return snap;
        }

        MoInfo mo = cm.findMoById(dotId);
        if (mo == null) {
            return null;
        }

        List lpm = mo.getType().getPerformances();

        String[] head = new String[lpm.size()];
        String primaryKey = mo.getType().getPrimaryKey();
        boolean isPrimary = mo.getType().isPrimaryKey();
        int key = -1;

        for (int i = 0; i < lpm.size(); i++) {
            PerformanceMetadata item = (PerformanceMetadata) lpm.get(i);

            head[i] = item.getName();

            // key takes the first matching column, and only for types flagged isPrimaryKey.
            if (isPrimary && key == -1 && head[i].equals(primaryKey)) {
                key = i;
            }
        }

        // The new snapshot has zero rows and time 0.
        snap = new PerformanceInfo(dotId, head, key, 0, new Object[0][head.length]);
        snaps.put(dotId, snap);

        return snap;
    }

    /*
     * (non-Javadoc)
     * @see com.ai.toptea.sysm.pm.PerformanceManager#unitePerfs(com.ai.toptea.sysm.pm.Performance[])
     */
    public Performance[] unitePerfs(Performance[] perfs) {
        // Merges samples that share object, begin time and end time. The input is copied and
        // sorted with PerformanceComparator, each run of equal samples is folded into its first
        // element, and the survivors are returned in sorted order. The array needs at least one
        // element because _perfs[0] is read unconditionally. Merging changes the first sample of
        // each run in place, so callers see the merged tables in the objects they passed in.
        Performance[] _perfs = new Performance[perfs.length];
        System.arraycopy(perfs, 0, _perfs, 0, perfs.length);

        Comparator comp = new PerformanceComparator();

        Arrays.sort(_perfs, comp);

        List l = new ArrayList();

        Performance lastPerf = _perfs[0];
        l.add(_perfs[0]);

        // The MoInfo of the current run is looked up once and reused for the run's later members.
        MoInfo lastMo = null;

        for (int i = 1; i < _perfs.length; i++) {
            if (comp.compare(lastPerf, _perfs[i]) == 0) { // it need to unite
                // the performances
                lastMo = unitePerfs(lastPerf, _perfs[i], lastMo);
            } else {
                lastPerf = _perfs[i];
                lastMo = null;

                l.add(_perfs[i]);
            }
        }

        _perfs = new Performance[l.size()];
        l.toArray(_perfs);

        Arrays.sort(_perfs, comp);

        return _perfs;
    }

    /**
     * Lays both tables out on the union of their columns in the type's declared order, then merges
     * performance into lastPerf with DEFAULT_MODE. Example: with type order [cpu, mem, disk],
     * lastPerf [mem] and performance [cpu], both get the head [cpu, mem]. Columns the type does
     * not declare are dropped. Returns the MoInfo for reuse, or null without merging when the
     * object is unknown.
     */
    private MoInfo unitePerfs(Performance lastPerf, Performance performance, MoInfo lastMo) {
        if (lastMo == null) {
            lastMo = cm.findMoById(performance.getMoId());

            if (lastMo == null) {
                return null;
            }
        }

        String[] heads = new String[lastMo.getType().getPerformances().size()];
        int index = 0;
        for (int i = 0; i < heads.length; i++) {
            String head = ((PerformanceMetadata) lastMo.getType().getPerformances().get(i)).getName();

            if (search(lastPerf.getNames(), head) || search(performance.getNames(), head)) {
                heads[index] = head;
                index++;
            }
        }

        String[] _heads = new String[index];
        System.arraycopy(heads, 0, _heads, 0, index);

        lastPerf.getTable().standard(_heads);
        performance.getTable().standard(_heads);

        lastPerf.getTable().updateTable(performance.getTable(), DEFAULT_MODE);

        return lastMo;
    }

    /**
     * Linear membership test using equals.
     */
    private boolean search(String[] strings, String string) {
        for (int i = 0; i < strings.length; i++) {
            if (string.equals(strings[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Orders by object id, then begin time, then end time. Two samples compare equal only when all
     * three match, which is the merge condition that unitePerfs tests.
     */
    private class PerformanceComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            if (!(o1 instanceof Performance)) {
                throw new IllegalArgumentException(o1.getClass().getName() + " not instanceof Performance");
            }
            if (!(o2 instanceof Performance)) {
                throw new IllegalArgumentException(o2.getClass().getName() + " not instanceof Performance");
            }

            Performance p1 = (Performance) o1;
            Performance p2 = (Performance) o2;

            if (!p1.getMoId().equals(p2.getMoId())) {
                return p1.getMoId().compareTo(p2.getMoId());
            }

            if (p1.getBeginTime() != p2.getBeginTime()) {
                return Long.compare(p1.getBeginTime(), p2.getBeginTime());
            }

            return Long.compare(p1.getEndTime(), p2.getEndTime());
        }
    }
    
    /**
     * Used when a caller passes no callback: it publishes the filtered snapshot event, then writes
     * the collected samples to HBase when recordDBs lists it. perfList is null when recordPerfs is
     * false, and then nothing reaches HBase.
     */
    private PerformanceCallback defaultCallback = new PerformanceCallback() {
        public void call(PerformanceInfo[] snaps, String[][] heads, List<Performance> perfList) {
            fireUpdateSnaps(snaps, heads);
            if ((perfList != null) && (perfList.size() > 0)) {
                Performance[] perfs = new Performance[perfList.size()];
                perfList.toArray(perfs);
                if(isRecordHBASE()){
                    hbaseStoreManager.storePerformance(perfs);
                }
            }
        }
    };
    
    /**
     * Binds the parameters of one statement in order. An instance built with a statement binds at
     * once; one built with null queues the values so that _batchStore can replay them later onto a
     * statement prepared from the same SQL text.
     */
    class Params {
        private PreparedStatement ps;
        private List<Object> values;

        /**
         * Index of the last bound parameter; JDBC indices start at 1, hence the pre-increment in
         * addParam.
         */
        private int count = 0;

        public Params(PreparedStatement ps) {
            this.ps = ps;
            if (ps == null) {
                values = new ArrayList<Object>();
            }
        }
        
        public String toString() {
            if (values!=null){
                return values.toString();
            }
            return super.toString();
        }

        /**
         * Resets the index so the queued values bind from parameter 1 again. An instance that
         * bound directly has no queued values, and nothing is replayed.
         */
        public void setPreparedStatement(PreparedStatement ps) throws SQLException {
            this.ps = ps;
            count = 0;
            if (values != null) {
                for (Object v : values) {
                    addParam(v);
                }
            }
        }

        public void addParam(Object v) throws SQLException {
            if (ps != null) {
                // Strings, Integers (the day of month or month) and Timestamps use typed setters;
                // anything else goes through setObject.
                if (v instanceof String) {
                    ps.setString(++count, (String) v);
                } else if (v instanceof Integer) {
                    ps.setInt(++count, (Integer) v);
                } else if (v instanceof Timestamp) {
                    ps.setTimestamp(++count, (Timestamp) v);
                } else {
                    ps.setObject(++count, v);
                }
            } else {
                values.add(v);
            }
        }
    }

    /**
     * Runs the queued Params of one SQL text as JDBC batches, committing after every maxBatchSize
     * statements. With 12,000 queued and the default 5000, it executes and commits at 5000 and at
     * 10000, then the remaining 2000 after the loop. On failure only the uncommitted chunk is
     * rolled back, so chunks committed earlier stay. A run longer than one second is logged at
     * error level.
     */
    private void _batchStore(String sql, List<Params> list, Connection con) {
        if (logger.isDebugEnabled()) {
            logger.debug("_batchStore [sql]:" + sql + ", [batchSize]:" + list.size() + "\n [batchList]:" + list);
        }
        long time = System.currentTimeMillis();
        PreparedStatement ps = null;
        try {
            ps = con.prepareStatement(sql);
            int count = 0;

            for (Params params : list) {
                params.setPreparedStatement(ps);
                ps.addBatch();

                count++;
                if (count >= maxBatchSize) {
                    ps.executeBatch();
                    con.commit();
                    count = 0;
                }
            }

            if (count > 0) {
                ps.executeBatch();
                con.commit();
            }
        } catch (Exception e) {
            logger.error("_batchStore fail", e);
            try {
                con.rollback();
            } catch (SQLException e1) {
                logger.error("rollback fail", e1);
            }
        } finally {
            BeanUtil.closeResource(ps);
        }
        
        time = System.currentTimeMillis() - time;
        if(time>1000){
            logger.error("----------------- [time]:"+time+", [sql]:"+sql+", [batchSize]:"+list.size());
        }
    }

    /**
     * Uses one connection with auto-commit off for every SQL text in the map and clears each list
     * after it has run. Auto-commit is restored before the connection is closed, and the map is
     * emptied at the end in every case.
     */
    private void _batchStore(Map<String, List<Params>> batchMap) {
        Connection con = null;
        try {
            con = source.getConnection();
            con.setAutoCommit(false);

            for (Iterator<Map.Entry<String, List<Params>>> iter = batchMap.entrySet().iterator(); iter.hasNext();) {
                Map.Entry<String,List<Params>> entry = iter.next();
                String sql = entry.getKey();
                List<Params> list = entry.getValue();
                if (list.size() > 0) {
                    _batchStore(sql, list, con);
                    list.clear();
                }
            }

            con.setAutoCommit(true);
        } catch (SQLException e) {
            logger.error("_batchStore fail : " + e.getMessage(), e);
        } finally {
            BeanUtil.closeResource(con);
        }
        batchMap.clear();
    }

    /**
     * Uses _break true, so the first failing sample stops the batch.
     */
    public void updateSnap(Performance[] perfs) {
        updateSnap(perfs, true, defaultCallback);
    }
    
    public void updateSnap(Performance[] perfs, boolean _break) {
        updateSnap(perfs, _break, defaultCallback);
    }

    public void updateSnap(Performance[] perfs, PerformanceCallback callback) {
        updateSnap(perfs, true, callback);
    }

    /**
     * Handles a batch of samples. Duplicates are merged, the calculate manager runs, and each
     * object's snapshot is updated with its storage written or queued. Queued statements are then
     * flushed, the updated snapshots go to the cache manager and the callback, and the samples are
     * counted. With _break true, the first RuntimeException propagates at once, before any flush
     * or callback; with false, it is logged and the next sample proceeds.
     */
    public void updateSnap(Performance[] perfs, boolean _break, PerformanceCallback callback) {
        if (perfs == null || perfs.length == 0) {
            return;
        }

        if (perfs.length > 1) {
            if (logger.isDebugEnabled()) {
                logger.debug("输入--------------------");
                for (int i = 0; i < perfs.length; i++) {
                    logger.debug(perfs[i]);
                }
            }

            // Only batches of two or more are merged.
            perfs = unitePerfs(perfs);

            if (logger.isDebugEnabled()) {
                logger.debug("输出--------------------");
                for (int i = 0; i < perfs.length; i++) {
                    logger.debug(perfs[i]);
                }
            }
        } else {
            if (logger.isDebugEnabled()) {
                StringBuffer sb = new StringBuffer("简单输入--------------------");
                for (int i = 0; i < perfs.length; i++) {
                    sb.append("\n").append(perfs[i]);
                }
                sb.append("\n输入完毕------------------");
                logger.debug(sb.toString());
            }
        }
        
        // Runs on the merged samples, before any snapshot changes.
        if(calculateManager!=null){
            for (int i = 0; i < perfs.length; i++) {
                calculateManager.passiveCalcutePerformancWhenProcess(perfs[i]);
            }
        }

        // Heads are taken before _updateSnap, which calls standard on the sample tables, each at
        // the index its snapshot will get, so heads stay paired with snaps when a sample is dropped.
        String[][] heads = new String[perfs.length][];

        List lSnap = new ArrayList();

        // batchMap stays null when batchStore is off, which makes storeInsert and storeUpdate
        // write each sample directly.
        Map<String,List<Params>> batchMap = null;
        if (batchStore) {
            batchMap = new HashMap<String, List<Params>>();
        }

        // perfList collects the stored non-test samples for the callback; null turns collection
        // off.
        List<Performance> perfList = null;
        if (recordPerfs) {
            perfList = new ArrayList<Performance>();
        }

        List<String> moIdList = new ArrayList<String>();
        for (int i = 0; i < perfs.length; i++) {
            moIdList.add(perfs[i].getMoId());
        }
        String[] moIds = new String[moIdList.size()];
        moIdList.toArray(moIds);

        // One bulk lookup serves the whole batch; _updateSnap scans this array instead of calling
        // cm for each sample.
        MoInfo[] moes = cm.findMoesByIds(moIds);

        for (int i = 0; i < perfs.length; i++) {
            heads[lSnap.size()] = perfs[i].getTable().getHead();
            try {
                PerformanceInfo snap = _updateSnap(perfs[i], DEFAULT_MODE, batchMap, perfList, moes);

                if (snap != null){
                    lSnap.add(snap);
                }
            } catch (RuntimeException e) {
                if (_break) {
                    throw e;
                } else {
                    logger.warn(e.getMessage(), e);
                }
            }
        }

        // Queued rows are written after every sample has been processed and before any snapshot is
        // published.
        if (batchStore && batchMap.size() > 0) {
            _batchStore(batchMap);
        }
        
        PerformanceInfo[] snaps = new PerformanceInfo[lSnap.size()];
        lSnap.toArray(snaps);
        if(cacheManager!=null){
            cacheManager.updateSnap(snaps, heads);
        }
        if (callback != null) {
            callback.call(snaps, heads, perfList);
        }
        
        if(countManager!=null){
            // Counts the samples after merging, including those that produced no snapshot.
            countManager.increase(COUNT_PM_DATA_PROCESS, perfs.length);
        }
    }
    
    
    public void updateSnap(Performance[] perfs, int[] modes) {
        updateSnap(perfs, modes, defaultCallback);
    }

    /**
     * Variant with one mode per sample, without duplicate merging or per-sample exception
     * handling, so any RuntimeException propagates. modes must be as long as perfs, and callback
     * must not be null because it is called without a check.
     */
    public void updateSnap(Performance[] perfs, int[] modes, PerformanceCallback callback) {
        if (perfs == null || perfs.length == 0) {
            return;
        }

        if (perfs.length != modes.length) {
            throw new IndexOutOfBoundsException(perfs.length + " != " + modes.length);
        }
        
        if(calculateManager!=null){
            for (int i = 0; i < perfs.length; i++) {
                calculateManager.passiveCalcutePerformancWhenProcess(perfs[i]);
            }
        }

        Map<String,List<Params>> batchMap = null;
        if (batchStore) {
            batchMap = new HashMap<String, List<Params>>();
        }

        List<Performance> perfList = null;
        if (recordPerfs) {
            perfList = new ArrayList<Performance>();
        }

        List<String> moIdList = new ArrayList<String>();
        for (int i = 0; i < perfs.length; i++) {
            moIdList.add(perfs[i].getMoId());
        }
        String[] moIds = new String[moIdList.size()];
        moIdList.toArray(moIds);

        MoInfo[] moes = cm.findMoesByIds(moIds);

        String[][] heads = new String[perfs.length][];
        List lSnap = new ArrayList();
        
        for (int i = 0; i < perfs.length; i++) {
            // heads is indexed by lSnap.size(), as in the other batch overload.
            heads[lSnap.size()] = perfs[i].getTable().getHead();
            PerformanceInfo snap = _updateSnap(perfs[i], modes[i], batchMap, perfList, moes);
            if (snap != null){
                lSnap.add(snap);
            }
        }

        if (batchStore && batchMap.size() > 0) {
            _batchStore(batchMap);
        }
        
        PerformanceInfo[] snaps = new PerformanceInfo[lSnap.size()];
        lSnap.toArray(snaps);
        if(cacheManager!=null){
            cacheManager.updateSnap(snaps, heads);
        }
        callback.call(snaps, heads, perfList);
        
        if(countManager!=null){
            countManager.increase(COUNT_PM_DATA_PROCESS, perfs.length);
        }
    }

    /**
     * Single sample with DEFAULT_MODE; the elapsed time is logged at debug level.
     */
    public void updateSnap(Performance perf) {
        long startTime = System.currentTimeMillis();
        updateSnap(perf, DEFAULT_MODE);
        if (logger.isDebugEnabled()) {
            logger.debug("update Snap " + (System.currentTimeMillis() - startTime));
        }
    }

    public void updateSnap(Performance perf, PerformanceCallback callback) {
        updateSnap(perf, DEFAULT_MODE, callback);
    }

    public void updateSnap(Performance perf, int mode) {
        updateSnap(perf, mode, defaultCallback);
    }

    /**
     * Single-sample path. There is no batch map, so storage is written directly, and a null moes
     * array makes _updateSnap look the object up through cm. A null snapshot is still passed on;
     * fireUpdateSnaps drops it because passEventFilter rejects null.
     */
    public void updateSnap(Performance perf, int mode, PerformanceCallback callback) {
        if(calculateManager!=null){
            calculateManager.passiveCalcutePerformancWhenProcess(perf);
        }
        // The head is read before _updateSnap, which may call standard on the sample's table.
        String[] head = perf.getTable().getHead();
        List<Performance> perfList = null;
        if (recordPerfs) {
            perfList = new ArrayList<Performance>();
        }
        PerformanceInfo snap = _updateSnap(perf, mode, null, perfList, null);
        if(cacheManager!=null){
            cacheManager.updateSnap(snap, head);
        }
        callback.call(new PerformanceInfo[] { snap }, new String[][] { head }, perfList);
        if(countManager!=null){
            countManager.increase(COUNT_PM_DATA_PROCESS);
        }
    }

    /**
     * Checks one sample and routes it to the live or per-test state. Returns null without storing
     * anything when the mode fails the mask, the object is unknown, or synchronizedUpdateSnap
     * rejects the sample; throws BaseException for a sample dated too far ahead.
     */
    private PerformanceInfo _updateSnap(Performance perf, int mode, Map<String,List<Params>> batchMap, List<Performance> perfList, MoInfo[] moes) {
        perf.setProcessTime(ProcessDuration.appendProcessTime(perf.getProcessTime(), 40, System.currentTimeMillis()));
        PerformanceInfo perfInfo;
        if (logger.isDebugEnabled()) {
            logger.debug("update Snap:" + perf);
        }

        // DEFAULT_MODE (0x111) passes; a mode sharing no bit with 0x111 does nothing.
        if ((mode & 0x111) == 0) {
            logger.debug("update mode = null");
            return null;
        }

        // With the default interval, a sample ending more than 86,400,000 ms after the current
        // time is rejected.
        if (perf.getEndTime() - System.currentTimeMillis() > errorTimeInterval) {
            throw new BaseException("错误的性能时间," + perf);
        }

        MoInfo mo = null;
        // moes comes from the batch lookup and is matched by id against the sample's object.
        if(moes!=null){
            for (int i=0;i<moes.length;i++){
                if(moes[i].getId().equals(perf.getMoId())){
                    mo = moes[i];
                    break;
                }
            }
        }else{
            mo = cm.findMoById(perf.getMoId());
        }
        if (mo == null) {
            logger.debug("mo is null,id is " + perf.getMoId());
            return null;
        }

        // Test samples use maps keyed by their test id, so they never change the live snapshots,
        // store times or aggregates.
        Map<String, UpdateTime> moObjectMap = perf.isTest()?getTestMoObjects(perf.getTestId()):moObjects;
        Map<String, PerformanceInfo> snapMap = perf.isTest()?getTestSnaps(perf.getTestId()):snaps;
        Map<String, TempList> tempPerfs = perf.isTest()?getTestTempPerfs(perf.getTestId()):this.tempPerfs;
        // UpdateTime is keyed by the object's dot id, while the other maps use the sample's object
        // id.
        UpdateTime updateTime = getMoObject(mo.getDotId(), moObjectMap);
        perfInfo = synchronizedUpdateSnap(mo, perf, updateTime, mode, snapMap, tempPerfs, batchMap,
                perfList);
        if (perfInfo!=null){
            perfInfo.setProcessTime(ProcessDuration.appendProcessTime(perf.getProcessTime(), 41, System.currentTimeMillis()));
            perfInfo.setTestId(perf.getTestId());
        }

        return perfInfo;
    }

    private UpdateTime getMoObject(String moId, Map<String, UpdateTime> moObjects) {
        UpdateTime object = null;

        synchronized (moObjects) {
            object = moObjects.get(moId);
            if (object == null) {
                object = new UpdateTime(0, 0);
                moObjects.put(moId, object);
            }
        }

        return object;
    }

    /**
     * Applies one sample to the snapshot and schedules its storage. Returns the snapshot, or null
     * when a process drops the sample, when no snapshot exists and bit 1 of mode is clear, or when
     * the snapshot update is refused.
     */
    private PerformanceInfo synchronizedUpdateSnap(MoInfo mo, Performance perf, UpdateTime updateTime, int mode,
            Map<String, PerformanceInfo> snaps, Map<String, TempList> tempPerfs,
            Map<String,List<Params>> batchMap, List<Performance> perfList) {

        // Each process may replace the sample or return null to drop it; a process that throws is
        // logged, and the sample goes on unchanged to the next one.
        if (processes.size() > 0) {
            for (Iterator iter = processes.iterator(); iter.hasNext();) {
                PerformanceProcess item = (PerformanceProcess) iter.next();
                try {
                    perf = item.pass(perf, mode);

                    if (perf == null) {
                        if (logger.isDebugEnabled())
                            logger.debug("通过处理器" + item.getClass() + "返回null,操作结束");

                        return null;
                    }
                } catch (Exception ex) {
                    logger.error("通过处理器" + item.getClass() + "失败,perf=" + perf, ex);
                }
            }
        }

        boolean doUpdate = false;

        PerformanceInfo snap = null;
        // The map lock makes get-or-create atomic, so two threads cannot create two snapshots for
        // one object.
        synchronized (snaps) {
            snap = snaps.get(perf.getMoId());

            // A snapshot found only in the cache manager is copied into the local map for later
            // samples.
            if (snap==null && cacheManager!=null){
                snap = cacheManager.fetchSnap(perf.getMoId());
                if (snap!=null){
                    snaps.put(perf.getMoId(), snap);
                }
            }
            
            if (snap != null) {
                doUpdate = true;
            } else {
                // A new snapshot already holds the sample's values from createSnap, so it is not
                // merged again below.
                if ((mode & 1) != 0) {
                    snap = new PerformanceInfo();
                    createSnap(snap, perf);
                    snaps.put(perf.getMoId(), snap);
                    if (logger.isDebugEnabled()) {
                        logger.debug("create Snap with moId:" + perf.getMoId());
                    }
                }
            }
        }
        
        if (snap == null) {
            logger.info("snap is null with moId:" + perf.getMoId());
            return snap;
        }

        if (doUpdate) {
            boolean update = false;
            // The merge locks the snapshot itself, so different objects can be updated in
            // parallel.
            synchronized (snap) {
                update = updateSnap(snap, perf, mode, mo);
            }
            
            if (!update) {
                if (logger.isDebugEnabled()) {
                    logger.debug("not update Snap with moId:" + perf.getMoId());
                }
                return null;
            }
        }

        // Storage for one object is serialized on its UpdateTime, which also guards the start and
        // end times compared below.
        synchronized (updateTime) {
            // 0 at the object level defers to the type. A result of 0 or less stores each sample
            // at once, while a positive value aggregates over that many seconds in TempList.
            int storePeriod = (mo.getStorePeriod() == 0) ? mo.getType().getStorePeriod() : mo.getStorePeriod();

            if (storePeriod <= 0) {
                try {
                    // The clone keeps the stored copy apart from later changes to the snapshot or
                    // sample; the names are then switched to the type's field names, which are the
                    // SQL columns.
                    Performance p = new Performance(perf.getMoId(), (Table) perf.getTable().clone(), perf
                            .getBeginTime(), perf.getEndTime());
                    p.setNames(mo.getType().getPerfNames());
                    p.changeNames(mo.getType().getPerfFields());

                    if (logger.isDebugEnabled()) {
                        logger.debug("realtime save whit moId:" + p.getMoId() + "\n" + p.getTable());
                    }

                    int storeMode = (mo.getMaxStoreTime() == 0) ? mo.getType().getMaxStoreTime() : mo
                            .getMaxStoreTime();

                    // A repeat of the interval stored last becomes an SQL update, but only for
                    // types not flagged isPrimaryKey.
                    boolean update = ((perf.getBeginTime() == updateTime.startTime &&
                            perf.getEndTime() == updateTime.endTime && !mo.getType().isPrimaryKey()));

                    p.setTestId(perf.getTestId());
                    boolean store = storePerformance(p, storeMode, update, batchMap, perfList, mo.getType()
                            .getPerfNames(), mo.getType().getType());

                    // The stored times advance only after a successful insert; an update leaves
                    // them unchanged.
                    if (!update && store) {
                        updateTime.endTime = perf.getEndTime();
                        updateTime.startTime = perf.getBeginTime();
                    }
                } catch (Exception ex) {
                    logger.error("", ex);
                }
            } else {
                // A type with no performance columns has nothing to aggregate.
                if (mo.getType().getPerfNames().length != 0) {
                    TempList tempPerf = null;
                    synchronized (tempPerfs) {
                        tempPerf = tempPerfs.get(perf.getMoId());
                        if (tempPerf == null) {
                            tempPerf = new TempList();
                            tempPerfs.put(perf.getMoId(), tempPerf);
                        }
                    }

                    // add returns the previous period's aggregate when this sample starts a new
                    // period, and null otherwise.
                    Performance p = tempPerf.add(perf, mo, storePeriod);
                    if (p != null) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("period save with moId:" + p.getMoId() + "\n" + p.getTable());
                        }

                        int storeMode = (mo.getMaxStoreTime() == 0) ? mo.getType().getMaxStoreTime() : mo
                                .getMaxStoreTime();

                        try {
                            p.setTestId(perf.getTestId());
                            storePerformance(p, storeMode, false, batchMap, perfList, mo.getType()
                                    .getPerfNames(), mo.getType().getType());
                        } catch (SQLException ex) {
                            logger.error(ex.getMessage(), ex);
                        }
                    }
                }
            }

            // The snapshot is returned even when storing failed, since storage errors are only
            // logged.
            return snap;
        }
    }

    /**
     * Fills a new snapshot from the sample. The table is cloned and laid out on the type's
     * performance names, and columns the sample supplied get the sample time while the rest get 0.
     * When the object is unknown, the snapshot is left unfilled, although the caller still puts it
     * in snaps.
     */
    private void createSnap(PerformanceInfo snap, Performance perf) {
        MoInfo mo = cm.findMoById(perf.getMoId());
        if (mo == null) {
            return;
        }

        Table table = null;
        try {
            table = (Table) perf.getTable().clone();
        } catch (CloneNotSupportedException ex) {
            throw new UpdateException(ex);
        }
        List list = mo.getType().getPerformances();
        String[] names = new String[list.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((PerformanceMetadata) list.get(i)).getName();
        }
        table.standard(names);

        long[] times = new long[table.getHead().length];
        for (int i = 0; i < times.length; i++) {
            times[i] = 0;

            for (int j = 0; j < perf.getNames().length; j++) {
                if (names[i].equals(perf.getNames()[j])) {
                    times[i] = perf.getTime();
                }
            }
        }

        snap.setPerformanceInfo(perf.getMoId(), table, times);
    }

    /**
     * Merges one sample into an existing snapshot after checking its times. snapTime is the newest
     * end time of the non-key columns the sample carries. A sample whose begin or end is before
     * snapTime is expired, and one whose begin or end equals it is a duplicate. Example with
     * snapTime 1000: a sample from 900 to 1100 is expired, 1000 to 1060 is a duplicate, and 1010
     * to 1060 is merged. Returns true only when merged.
     */
    public boolean updateSnap(PerformanceInfo snap, Performance src, int mode, MoInfo mo) {
        if (!snap.getMoId().equals(src.getMoId())) {
            logger.error("不是同一个对象，无法更新");
            return false;
        }

        if ((mode & 0x111) == 0) {
            logger.error("not permission");
            return false;
        }

        long snapTime = getSnapTime(snap, src.getNames());

        if (snapTime > src.getBeginTime() || snapTime > src.getEndTime()) {
            if (throwExWhenDataExpired) {
                throw new BaseException("过期数据,目前endTime=" + snapTime + ",采集过来的 Performance=" + src);
            } else {
                logger.error("过期数据,目前endTime=" + snapTime + ",采集过来的 Performance=" + src);
                return false;
            }
        } else if (snapTime == src.getBeginTime() || snapTime == src.getEndTime()) {
            logger.warn("重复数据,time=" + snapTime + ",对象" + mo);
            return false;
        } else {
            List pms = mo.getType().getPerformances();

            int key = -1;
            String[] perfNames = new String[pms.size()];
            for (int i = 0; i < pms.size(); i++) {
                perfNames[i] = ((PerformanceMetadata) pms.get(i)).getName();

                if (perfNames[i].equals(mo.getType().getPrimaryKey())) {
                    key = i;
                }
            }

            // A sample with no named columns changes nothing.
            if (src.getNames().length == 0) {
                logger.info("not update performance values");
                return false;
            }

            long[] times = snap.getTimes();
            Table tSnap = snap.getTable();
            // The type's column list may have changed since the snapshot was built. standard lays
            // the snapshot table out to it, and newPositions gives each old column's new position,
            // so the per-column times move with their columns and dropped columns (-1) lose their
            // time. A null result means the layout was already right.
            int[] newPositions = tSnap.standard(perfNames);
            if (newPositions != null) {
                long[] newTimes = new long[tSnap.getHead().length];
                for (int i = 0; i < newPositions.length; i++) {
                    if (newPositions[i] >= 0) {
                        newTimes[newPositions[i]] = times[i];
                    }
                }
                times = newTimes;
            }

            // Pads with 0 or truncates so that times has one entry per type column.
            if (times.length != perfNames.length) {
                long[] newTimes = new long[perfNames.length];
                for (int i = 0; i < times.length && i < newTimes.length; i++) {
                    newTimes[i] = times[i];
                }
                times = newTimes;
            }

            Table tSrc = src.getTable();
            // index gives each sample column's position in the type layout, or -1 for a column the
            // type lacks; null means the sample already has the full layout.
            int[] index = tSrc.standard(perfNames);
            // The sample's key is set to the type's key position so that updateTable matches rows
            // on the same column.
            tSrc.setKey(key);

            tSnap.updateTable(tSrc, mode);

            // Only the columns the sample supplied take its time; the others keep theirs. With
            // index null, every column takes it.
            if (index != null) {
                for (int i = 0; i < index.length; i++) {
                    if (index[i] >= 0) {
                        try {
                            times[index[i]] = src.getTime();
                        } catch (RuntimeException e) {
                            logger.error(Arrays.asList(perfNames));

                            for (int p = 0; p < times.length; p++) {
                                logger.error("times[" + p + "]=" + times[p]);
                            }

                            for (int p = 0; p < index.length; p++) {
                                logger.error("index[" + p + "]=" + index[p]);
                            }

                            for (int p = 0; p < newPositions.length; p++) {
                                logger.error("newPositions[" + p + "]=" + newPositions[p]);
                            }

                            for (int p = 0; p < tSnap.getHead().length; p++) {
                                logger.error("head[" + p + "]=" + tSnap.getHead()[p]);
                            }

                            throw e;
                        }
                    }
                }
            } else {
                for (int i = 0; i < times.length; i++) {
                    times[i] = src.getTime();
                }
            }

            snap.setTimes(times);
        }

        return true;
    }

    /**
     * Returns the largest end time among the snapshot columns named in heads, skipping the key
     * column. It is 0 when none match, so an object without earlier times accepts any sample whose
     * begin and end are positive.
     */
    private long getSnapTime(PerformanceInfo snap, String[] heads) {
        long snapTime = 0;
        for (int i = 0; i < heads.length; i++) {
            if (snap.getTable().getKey() < 0 ||
                    !snap.getNames()[snap.getTable().getKey()].equals(heads[i])) {
                for (int j = 0; j < snap.getNames().length; j++) {
                    if (j != snap.getTable().getKey() && heads[i].equals(snap.getNames()[j])) {
                        snapTime = Math.max(snapTime, snap.getEndTimes()[j]);
                        break;
                    }
                }
            }
        }

        return snapTime;
    }

    public void setSource(DataSource source) {
        this.source = source;
    }

    public void setCm(ConfigManager cm) {
        this.cm = cm;
    }

    public void setSnapFileName(String snapFileName) {
        this.snapFileName = snapFileName;
    }

    public void setTempPerfFileName(String tempPerfFileName) {
        this.tempPerfFileName = tempPerfFileName;
    }

    public void setThrowExWhenDataExpired(boolean throwExWhenDataExpired) {
        this.throwExWhenDataExpired = throwExWhenDataExpired;
    }

    /**
     * Writes to the relational tables only when recordDBs lists RDBMS; otherwise b stays true and
     * the sample still counts as stored. A stored non-test sample gets its names switched back to
     * the performance names and joins perfList for the callback.
     */
    private boolean storePerformance(Performance perf, int mode, boolean update, Map<String, List<Params>> batchMap,
            List<Performance> perfList, String[] perfNames, String type) throws SQLException {
        boolean b = true;
        if (isRecordRDBMS()) {
            if (update) {
                b = storeUpdate(perf, mode, batchMap, type);
            } else {
                b = storeInsert(perf, mode, batchMap, type);
            }
        }
        // 非测试数据收集起来交给回调处理
        if (b && !perf.isTest() && perfList != null) {
            perf.changeNames(perfNames);
            perfList.add(perf);
        }
        return b;
    }

    /**
     * Updates one existing row with the non-null cells of the sample's first line; other lines are
     * ignored. The row is found by test id, by day of month when mode is 1, or by month otherwise,
     * plus object id, begin and end time. A sample on 15 March gives day 15 and month 3. Returns
     * false when there is nothing to set, and true otherwise, even if no row matched.
     */
    private boolean storeUpdate(Performance perf, int mode, Map<String, List<Params>> batchMap, String type)
            throws SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug("storeUpdate [batchMap] : " + batchMap);
        }
        String[] fields = perf.getNames();
        if (fields.length == 0) {
            return false;
        }
        if (perf.getTable().getRow() == 0) {
            return false;
        }

        StringBuffer sql = null;
        if (perf.isTest()) {
            sql = new StringBuffer("update SYSM_TD_PERFORMANCE set ");
        } else if (mode == 1) {
            sql = new StringBuffer("update /*+ INDEX(SYSM_RD_PERF_DAY IDX_SYSM_RD_PERF_DAY_ID_TIME) */ SYSM_RD_PERF_DAY set ");
        } else {
            String tableName = _getTableName(type);
            sql = new StringBuffer("update /*+ INDEX(SYSM_RD_PERFORMANCE IDX_SYSM_RD_PERFORMANCE_ID_TIME) */ "
                    + tableName + " set ");
        }

        boolean first = true;
        Object[][] values = perf.getValues();
        for (int i = 0; i < fields.length; i++) {
            // Columns are listed only for non-null cells, so the SQL text, and with it the batch
            // it joins, depends on which cells are present.
            if (values[0][i] != null) {
                if (first) {
                    sql.append(fields[i]).append("=?");
                    first = false;
                } else {
                    sql.append(",").append(fields[i]).append("=?");
                }
            }
        }

        if (perf.isTest()) {
            sql.append(" where test_id=? and mo_id=? and time=? and endTime=?");
        } else if (mode == 1) {
            sql.append(" where day=? and mo_id=? and time=? and endTime=?");
        } else {
            sql.append(" where month=? and mo_id=? and time=? and endTime=?");
        }

        List<Params> list = null;
        if (batchMap != null) {
            list = batchMap.get(sql.toString());
            if (list == null) {
                list = new ArrayList<Params>();
                batchMap.put(sql.toString(), list);
            }
        }

        Connection con = null;
        PreparedStatement ps = null;
        Params params = null;
        try {
            if (batchMap == null) {
                con = source.getConnection();
                ps = con.prepareStatement(sql.toString());
            }

            GregorianCalendar gc = new GregorianCalendar();
            long time = perf.getTime();
            long endTime = perf.getEndTime();

            boolean nullLine = true;
            for (int k = 0; k < values[0].length; k++) {
                if (values[0][k] != null && values[0][k].toString().length() != 0) {
                    nullLine = false;
                    break;
                }
            }
            // A line whose non-null cells are all empty strings produces no update.
            if (nullLine) {
                return false;
            }

            gc.setTimeInMillis(time);
            int s = 1;
            params = new Params(ps);
            // Parameters are added in the same order as the SET columns, then the WHERE values,
            // matching the placeholders.
            for (int k = 0; k < values[0].length; k++) {
                Object v = values[0][k];
                if (v != null) {
                    if (v instanceof Date) {
                        v = "" + ((Date) v).getTime();
                    }
                    params.addParam(v.toString());
                    s++;
                }
            }

            if (perf.isTest()) {
                params.addParam(perf.getTestId());
            } else if (mode == 1) {
                params.addParam(gc.get(GregorianCalendar.DAY_OF_MONTH));
            } else {
                // Calendar months start at 0, hence the +1.
                params.addParam(gc.get(GregorianCalendar.MONTH) + 1);
            }
            params.addParam(perf.getMoId());
            params.addParam(new Timestamp(time));
            params.addParam(new Timestamp(endTime));

            int count = 0;
            // In batch mode the Params is only queued, so count stays 0 in the log line.
            if (batchMap == null) {
                count = ps.executeUpdate();
            } else {
                list.add(params);
            }

            if (logger.isInfoEnabled()) {
                logger.info("update data,sql=" + sql + ",day/month=" + gc.get(GregorianCalendar.DAY_OF_MONTH) + "/"
                        + (gc.get(GregorianCalendar.MONTH) + 1) + ",moId=" + perf.getMoId() + "count=" + count);
            }
            return true;
        } catch (SQLException ex) {
            logger.error("", ex);
            throw ex;
        } finally {
            if (batchMap == null) {
                BeanUtil.closeResource(ps, con);
            }
        }
    }

    /**
     * Inserts one row per sample line that has at least one non-empty cell. The columns are mo_id,
     * time, endtime, then test_id, day or month depending on the mode, entry_time, and then every
     * field. Null cells are written as empty strings and Date values as millisecond strings.
     * Direct mode sends all lines as one JDBC batch, and batch mode queues one Params per line
     * under the SQL text. Returns false when every line was empty.
     */
    private boolean storeInsert(Performance perf, int mode, Map<String, List<Params>> batchMap, String type)
            throws SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug("storeInsert [batchMap] : " + batchMap);
        }
        String[] fields = perf.getNames();
        if (fields.length == 0) {
            return false;
        }

        StringBuffer sql = null;
        if (perf.isTest()) {
            sql = new StringBuffer("insert into SYSM_TD_PERFORMANCE(mo_id,time,endtime,test_id,entry_time");
        } else if (mode == 1) {
            sql = new StringBuffer("insert into SYSM_RD_PERF_DAY(mo_id,time,endtime,day,entry_time");
        } else {
            String tableName = _getTableName(type);
            sql = new StringBuffer("insert into " + tableName + "(mo_id,time,endtime,month,entry_time");
        }
        StringBuffer end = new StringBuffer(") values(?,?,?,?,?");
        for (int i = 0; i < fields.length; i++) {
            sql.append(",").append(fields[i]);
            end.append(",?");
        }
        sql.append(end).append(")");

        // Samples with the same field list share one SQL text and therefore one queued batch.
        List<Params> list = null;
        if (batchMap != null) {
            list = batchMap.get(sql.toString());
            if (list == null) {
                list = new ArrayList<Params>();
                batchMap.put(sql.toString(), list);
            }
        }

        Params params = null;
        Connection con = null;
        PreparedStatement ps = null;
        try {
            if (batchMap == null) {
                con = source.getConnection();
                ps = con.prepareStatement(sql.toString());
            }

            GregorianCalendar gc = new GregorianCalendar();
            long time = perf.getTime();
            long endTime = perf.getEndTime();
            Object[][] values = perf.getValues();
            boolean addBatch = false;
            for (int j = 0; j < values.length; j++) {
                boolean nullLine = true;
                for (int k = 0; k < values[j].length; k++) {
                    if (values[j][k] != null && values[j][k].toString().length() != 0) {
                        nullLine = false;
                        break;
                    }
                }

                if (!nullLine) {
                    params = new Params(ps);
                    params.addParam(perf.getMoId());
                    params.addParam(new Timestamp(time));
                    params.addParam(new Timestamp(endTime));
                    gc.setTimeInMillis(time);
                    if (perf.isTest()) {
                        params.addParam(perf.getTestId());
                    } else if (mode == 1) {
                        params.addParam(gc.get(GregorianCalendar.DAY_OF_MONTH));
                    } else {
                        params.addParam(gc.get(GregorianCalendar.MONTH) + 1);
                    }
                    // entry_time is the time of binding, not the sample time.
                    params.addParam(new Timestamp(System.currentTimeMillis()));

                    for (int k = 0; k < values[j].length; k++) {
                        Object v = values[j][k];
                        if (v == null) {
                            v = "";
                        }
                        if (v instanceof Date) {
                            v = "" + ((Date) v).getTime();
                        }
                        params.addParam(v.toString());
                    }

                    if (batchMap == null) {
                        ps.addBatch();
                    } else {
                        list.add(params);
                    }
                    addBatch = true;
                }
            }

            if (!addBatch) {
                return false;
            }

            if (batchMap == null) {
                ps.executeBatch();
            }
            return true;
        } catch (SQLException ex) {
            logger.error("[sql]:" + sql, ex);
            throw ex;
        } finally {
            if (batchMap == null) {
                BeanUtil.closeResource(ps, con);
            }
        }
    }

    /**
     * Publishes a single-snapshot event when the snapshot passes the forbidden-type filter; the
     * last argument is false for test snapshots.
     */
    private void fireUpdateSnap(PerformanceInfo snap, String[] head) {
        if (snap != null && passEventFilter(snap)) {
            eventCenter.publishEvent(PERFORMANCE_TOPIC,
                    new PerformanceEvent(PERFORMANCE_EVENT_SOURCE, new PerformanceInfo[] { snap }, new String[][] { head }),
                    !snap.isTest());
        }
    }

    /**
     * Publishes one event with all snapshots whose type is not forbidden, keeping each head paired
     * with its snapshot by index. The test flag for the whole event comes from the first snapshot
     * kept.
     */
    private void fireUpdateSnaps(PerformanceInfo[] snaps, String[][] heads) {
        if (null == snaps || snaps.length == 0) {
            return;
        }

        List<PerformanceInfo> infoList = new ArrayList<PerformanceInfo>();
        List<String[]> headList = new ArrayList<String[]>();
        for (int i = 0; i < snaps.length; i++) {
            if (passEventFilter(snaps[i])) {
                infoList.add(snaps[i]);
                headList.add(heads[i]);
            }
        }

        if (infoList.size() > 0) {
            PerformanceInfo[] infoArray = new PerformanceInfo[infoList.size()];
            String[][] headArray = new String[headList.size()][];
            infoList.toArray(infoArray);
            headList.toArray(headArray);
            eventCenter.publishEvent(PERFORMANCE_TOPIC,
                    new PerformanceEvent(PERFORMANCE_EVENT_SOURCE, infoArray, headArray), !infoArray[0].isTest());
        }
    }

    /**
     * Aggregates one object's samples over a store period. last holds the latest value of each
     * cell, and sum, count, min and max hold the running numeric statistics; all five tables share
     * one head and key. The class is Serializable so that writeSnaptoFile can save open periods,
     * and close and add synchronize on the instance.
     */
    private static class TempList implements Serializable {
        /**
         * Start of the open period in milliseconds; the Performance of a closed period begins
         * here.
         */
        private long lastPeriodTime = 0;
        private Table sum = null;
        private Table count = null;
        private Table min = null;
        private Table max = null;
        private Table last = null;

        /**
         * Static, so it is not part of the serialized state.
         */
        private static final Category logger = Category.getInstance(TempList.class);

        public TempList() {
        }

        /**
         * Closes the open period once time reaches its end: returns its aggregated Performance and
         * clears the tables, or null while the period is open. A report closes it in add, and the
         * scheduled store closes it when no report comes.
         */
        public synchronized Performance close(MoInfo mo, int period, long time) {
            // period arrives in seconds.
            period *= 1000;

            Performance p = null;

            // Example: with period 300 (300,000 ms), lastPeriodTime 999,600,000 and time
            // 1,000,123,456, the test holds. endTime is 3333 * 300,000 = 999,900,000, and the
            // stored Performance spans 999,600,000 to 999,900,000.
            if (lastPeriodTime + period <= time) {
                long endTime = time / period * period;
                // last is null until the first sample, so nothing is emitted before then, but the
                // period boundary still advances.
                if (last != null) {
                    p = getPerformance(mo, endTime);

                    sum.clear();
                    count.clear();
                    max.clear();
                    min.clear();
                    last.clear();
                }

                // The next period starts at the boundary just computed, so the first call, made
                // with lastPeriodTime 0, emits nothing and only aligns the period.
                lastPeriodTime = endTime;
            }
            return p;
        }

        /**
         * Closes the previous period if this sample's time is past its end, then folds the sample
         * into the open period, so the returned Performance never contains this sample.
         */
        public synchronized Performance add(Performance perf, MoInfo mo, int period) {
            Performance p = close(mo, period, perf.getTime());

            // index[j] is the column in the aggregate tables that receives the sample's column j.
            int[] index = new int[perf.getNames().length];

            String[] head = null;
            // The first sample defines the head, and each table gets its own copy of the names
            // array.
            if (last == null) {
                String[] perfHead = perf.getNames();
                String[] h = new String[perfHead.length];
                System.arraycopy(perfHead, 0, h, 0, h.length);
                last = new Table(h, perf.getTable().getKey());

                h = new String[perfHead.length];
                System.arraycopy(perfHead, 0, h, 0, perfHead.length);
                sum = new Table(h, last.getKey());

                h = new String[perfHead.length];
                System.arraycopy(perfHead, 0, h, 0, perfHead.length);
                max = new Table(h, last.getKey());

                h = new String[perfHead.length];
                System.arraycopy(perfHead, 0, h, 0, perfHead.length);
                min = new Table(h, last.getKey());

                h = new String[perfHead.length];
                System.arraycopy(perfHead, 0, h, 0, perfHead.length);
                count = new Table(h, last.getKey());

                for (int i = 0; i < index.length; i++) {
                    index[i] = i;
                }
            } else {
                // Later samples may bring new columns, which getAllHeads appends; index then
                // points at the extended positions.
                head = getAllHeads(last.getHead(), perf.getNames(), index);

                String oldKey = last.getKey() < 0 ? "" : last.getHead()[last.getKey()];
                String newKey = perf.getTable().getKey() < 0 ? "" : perf.getNames()[perf.getTable().getKey()];

                // After a key column change, the stored cells can no longer be matched by key, so
                // all five tables are cleared and rekeyed on the new key's position.
                if (!oldKey.equals(newKey)) {
                    logger.warn("key字段不一致,清空老数据:old=" + oldKey + ",new=" + newKey);

                    last.clear();
                    sum.clear();
                    max.clear();
                    min.clear();
                    count.clear();

                    int key = newKey.length() > 0 ? index[perf.getTable().getKey()] : -1;

                    last.setKey(key);
                    sum.setKey(key);
                    max.setKey(key);
                    min.setKey(key);
                    count.setKey(key);
                }
            }

            if (head != null) {
                last.standard(head);
                sum.standard(head);
                max.standard(head);
                min.standard(head);
                count.standard(head);
            } else {
                head = last.getHead();
            }

            // A keyless table aggregates only the sample's first line, under a null key.
            if (last.getKey() < 0) {
                for (int i = 0; i < perf.getNames().length; i++) {
                    Object obj = perf.getTable().getCell(0, i);
                    if (obj != null) {
                        updateCell(null, index[i], obj);
                    }
                }
            } else {
                for (int i = 0; i < perf.getTable().getRow(); i++) {
                    int keyIndex = perf.getTable().getKey();
                    Object key = perf.getTable().getCell(i, keyIndex);
                    for (int j = 0; j < perf.getNames().length; j++) {
                        // The key column is copied into every table so that each row can be found
                        // by its key.
                        if (index[j] == last.getKey()) {
                            last.setCell(key, index[j], key);
                            sum.setCell(key, index[j], key);
                            max.setCell(key, index[j], key);
                            min.setCell(key, index[j], key);
                            count.setCell(key, index[j], key);
                            continue;
                        }

                        Object obj = perf.getTable().getCell(i, j);
                        if (obj != null) {
                            updateCell(key, index[j], obj);
                        }
                    }
                }
            }

            return p;
        }

        /**
         * last always takes the value, while sum, min, max and count change only for numeric
         * values. Example: "3", "5" and then "x" leave last at "x", sum 8, min 3, max 5 and count
         * 2.
         */
        private void updateCell(Object key, int index, Object obj) {
            last.setCell(key, index, obj);

            double d;
            try {
                d = parseNumber(obj);
            } catch (NumberFormatException ex) {
                return;
            }

            NumberValue nsum = (NumberValue) sum.getCell(key, index);
            if (nsum == null) {
                nsum = new NumberValue(d);
                sum.setCell(key, index, nsum);
            } else {
                nsum.value += d;
            }

            NumberValue nmin = (NumberValue) min.getCell(key, index);
            if (nmin == null) {
                nmin = new NumberValue(d);
                min.setCell(key, index, nmin);
            } else {
                nmin.value = Math.min(d, nmin.value);
            }

            NumberValue nmax = (NumberValue) max.getCell(key, index);
            if (nmax == null) {
                nmax = new NumberValue(d);
                max.setCell(key, index, nmax);
            } else {
                nmax.value = Math.max(d, nmax.value);
            }

            NumberValue ncount = (NumberValue) count.getCell(key, index);
            if (ncount == null) {
                ncount = new NumberValue(1);
                count.setCell(key, index, ncount);
            } else {
                ncount.value++;
            }
        }

        /**
         * Fills index with each sample column's position in h and returns null when all of them
         * are present. Otherwise it returns h with the missing names appended in sample order and
         * points index at them. Example: h [a, b] and sample [b, c] give index [1, 2] and head [a,
         * b, c].
         */
        private String[] getAllHeads(String[] h, String[] perfHead, int[] index) {
            int notFound = 0;

            for (int j = 0; j < perfHead.length; j++) {
                index[j] = -1;

                for (int i = 0; i < h.length; i++) {
                    if (perfHead[j].equals(h[i])) {
                        index[j] = i;
                    }
                }

                if (index[j] == -1) {
                    notFound++;
                }
            }

            if (notFound == 0) {
                return null;
            }

            String[] back = new String[h.length + notFound];
            System.arraycopy(h, 0, back, 0, h.length);
            for (int i = h.length, j = 0; j < perfHead.length; j++) {
                if (index[j] == -1) {
                    back[i] = perfHead[j];

                    index[j] = i;

                    i++;
                }

            }

            return back;
        }

        /**
         * Numbers convert directly; anything else must parse as a double, or the
         * NumberFormatException tells updateCell to skip the statistics.
         */
        private double parseNumber(Object obj) throws NumberFormatException {
            if (obj instanceof Number) {
                return ((Number) obj).doubleValue();
            }

            return Double.parseDouble(obj.toString());
        }

        /**
         * Builds the period result over the type's field names. index maps each type performance
         * name to its column in last, or -1 when it was never seen. One output line is made per
         * key row, or a single line for a keyless table. The Performance spans lastPeriodTime to
         * endTime and carries the object's dot id.
         */
        private Performance getPerformance(MoInfo mo, long endTime) {
            byte[] modes = mo.getType().getPerfModes();
            String[] names = mo.getType().getPerfNames();
            String[] field = mo.getType().getPerfFields();

            int[] index = new int[names.length];
            for (int i = 0; i < index.length; i++) {
                index[i] = -1;

                for (int j = 0; j < last.getHead().length; j++) {
                    if (names[i].equals(last.getHead()[j])) {
                        index[i] = j;
                        break;
                    }
                }
            }

            Table table = new Table(field, last.getKey());
            if (last.getKey() < 0) {
                table.addLine(new Object[field.length]);

                getValue(modes, index, table, null, -1);
            } else {
                for (int i = 0; i < last.getRow(); i++) {
                    table.addLine(new Object[field.length]);

                    Object key = last.getCell(i, last.getKey());
                    getValue(modes, index, table, key, last.getKey());
                }
            }

            return new Performance(mo.getDotId(), table, lastPeriodTime, endTime);
        }

        // modes: 0 平均值, 1 最大值, 2 最小值, 3 累计值, 其他取最后一次的值
        private void getValue(byte[] modes, int[] index, Table table, Object key, int keyIndex) {
            for (int i = 0; i < index.length; i++) {
                // Columns never seen in this period stay null.
                if (index[i] == -1) {
                    continue;
                }

                if (keyIndex == i) {
                    table.setCell(key, i, key);
                } else {
                    switch (modes[i]) {
                    case 0: {
                        NumberValue nsum = (NumberValue) sum.getCell(key, index[i]);

                        NumberValue ncount = (NumberValue) count.getCell(key, index[i]);
                        if (nsum != null) {
                            // The average is sum over count: sum 8 and count 2 give "4.0".
                            // Statistics are written as Double.toString strings.
                            table.setCell(key, i, Double.toString(nsum.value / ncount.value));
                        } else {
                            // A column without any numeric value falls back to its last raw value.
                            table.setCell(key, i, last.getCell(key, index[i]));
                        }
                    }
                        break;

                    case 1: {
                        NumberValue nmax = (NumberValue) max.getCell(key, index[i]);

                        if (nmax != null) {
                            table.setCell(key, i, Double.toString(nmax.value));
                        } else {
                            table.setCell(key, i, last.getCell(key, index[i]));
                        }
                    }
                        break;

                    case 2: {
                        NumberValue nmin = (NumberValue) min.getCell(key, index[i]);

                        if (nmin != null) {
                            table.setCell(key, i, Double.toString(nmin.value));
                        } else {
                            table.setCell(key, i, last.getCell(key, index[i]));
                        }
                    }
                        break;

                    case 3: {
                        NumberValue nsum = (NumberValue) sum.getCell(key, index[i]);

                        if (nsum != null) {
                            table.setCell(key, i, Double.toString(nsum.value));
                        } else {
                            table.setCell(key, i, last.getCell(key, index[i]));
                        }
                    }
                        break;

                    default:
                        table.setCell(key, i, last.getCell(key, index[i]));
                    }
                }
            }
        }
    }

    /**
     * Mutable holder, so statistics are updated in place inside the tables without another
     * setCell.
     */
    private static class NumberValue implements Serializable {
        double value = 0.0;

        private NumberValue(double value) {
            this.value = value;
        }
    }

    /**
     * Begin and end of the last real-time row stored for one object; synchronizedUpdateSnap also
     * locks on it to serialize that object's storage. It is not Serializable, and moObjects is not
     * written to the files.
     */
    private class UpdateTime {
        long startTime, endTime;

        private UpdateTime(long startTime, long endTime) {
            this.startTime = startTime;
            this.endTime = endTime;
        }
    }

    /**
     * Dispatches a scheduled store: a type stores every object of that type that has no period of
     * its own, an object stores itself, and anything else is only logged.
     */
    public void storePerformance(Object store, int period) throws SQLException {
        if (store instanceof MetadataInfo) {
            MetadataInfo type = (MetadataInfo) store;

            storePerformanceByType(type.getType(), period);
        } else if (store instanceof MoInfo) {
            MoInfo mo = (MoInfo) store;

            storePerformanceByMo(mo, period);
        } else {
            logger.warn("unknown Object:" + store);
        }
    }

    public void storePerformanceByType(String type, int period) throws SQLException {
        // The type's period serves the MOs that have none of their own.
        MoInfo[] moes = cm.findMoByType(type);
        for (int i = 0; i < moes.length; i++) {
            if (moes[i].getStorePeriod() == 0) {
                storePerformanceByMo(moes[i], period);
            }
        }
    }

    /**
     * An unknown id throws BaseException instead of being skipped.
     */
    public void storePerformanceByMo(String moId, int period) throws SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug("store Performance by Mo:" + moId);
        }

        MoInfo mo = cm.findMoById(moId);
        if (mo == null) {
            throw new BaseException("mo not found");
        }

        storePerformanceByMo(mo, period);
    }

    public void storePerformanceByMo(MoInfo mo, int period) throws SQLException {
        // period comes in milliseconds from StoreTask. A period that has ended without a sample
        // to close it is stored here, as TempList.add would store it.
        TempList tempPerf = null;
        synchronized (tempPerfs) {
            tempPerf = tempPerfs.get(mo.getId());
        }
        // Only live aggregates are closed; the test maps are not visited. The write goes out
        // directly without a batch map and is not collected for callbacks, since perfList is null.
        Performance p = (tempPerf == null) ? null : tempPerf.close(mo, period / 1000, System.currentTimeMillis());
        if (p != null) {
            int storeMode = (mo.getMaxStoreTime() == 0) ? mo.getType().getMaxStoreTime() : mo.getMaxStoreTime();
            storePerformance(p, storeMode, false, null, null, mo.getType().getPerfNames(), mo.getType().getType());
        }
    }

    /**
     * 按grade从小到大的顺序加入处理器
     */
    public void addPerformanceProcess(PerformanceProcess process) {
        process.setCm(cm);
        // Inserts before the first process with a larger grade, so equal grades keep their
        // insertion order: grades [1, 3, 3] plus a 2 give [1, 2, 3, 3], and another 3 is appended
        // at the end. Each process receives the config manager first.
        for (int i = 0; i < processes.size(); i++) {
            PerformanceProcess pp = (PerformanceProcess) processes.get(i);
            if (process.getGrade() < pp.getGrade()) {
                processes.add(i, process);
                return;
            }
        }
        processes.add(process);
    }

    public PerformanceProcess[] getAllPerformanceProcesses() {
        // Returns a copy, so changes to the array do not affect the chain.
        PerformanceProcess[] processes = new PerformanceProcess[this.processes.size()];
        this.processes.toArray(processes);
        return processes;
    }

    public Map getSnaps() {
        // Returns the live map, not a copy.
        return snaps;
    }

    public Map getTempPerfs() {
        // Returns the live map, not a copy.
        return tempPerfs;
    }

    /**
     * <p>
     * 初始化禁止对象列表缓存
     * </p>
     */
    public void initForbidenTypes() {
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        String sql = " SELECT * FROM SYSM_CD_FORBIDEN_TYPE  ORDER BY FORBIDEN_TYPE ";
        // The set is read completely first and swapped in under its lock, so readers never see it
        // half filled; on failure the previous contents stay.
        HashSet<String> result = new HashSet<String>();
        try {
            con = source.getConnection();
            ps = con.prepareStatement(new StringBuffer(" SELECT * FROM SYSM_CD_FORBIDEN_TYPE  ORDER BY FORBIDEN_TYPE ").toString());
            rs = ps.executeQuery();
            while (rs.next()) {
                result.add(rs.getString("FORBIDEN_TYPE"));
            }
            synchronized (forbidenTypes) {
                forbidenTypes.clear();
                forbidenTypes.addAll(result);
            }
        } catch (Exception e) {
            logger.error("初始化禁止对象列表失败：", e);
            return;
        } finally {
            BeanUtil.closeResource(rs, ps, con);
        }
    }

    /**
     * <p>
     * 获取全部禁止的类型
     * </p>
     * 
     * @return 禁止类型列表
     */
    public ArrayList<ForbidenTypeInfo> getAllForbidenTypes() {
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        String sql = " SELECT * FROM SYSM_CD_FORBIDEN_TYPE ORDER BY FORBIDEN_TYPE ";
        // On a database error the rows read so far are returned.
        ArrayList<ForbidenTypeInfo> result = new ArrayList<ForbidenTypeInfo>();
        try {
            con = source.getConnection();
            ps = con.prepareStatement(new StringBuffer(" SELECT * FROM SYSM_CD_FORBIDEN_TYPE ORDER BY FORBIDEN_TYPE ").toString());
            rs = ps.executeQuery();
            while (rs.next()) {
                ForbidenTypeInfo info = new ForbidenTypeInfo();
                info.setAddDate(rs.getTimestamp("ADD_TIME"));
                info.setMoIds(rs.getString("ALLOWED_MO"));
                info.setOperUser(rs.getString("OPER_USER"));
                info.setType(rs.getString("FORBIDEN_TYPE"));
                result.add(info);
            }
        } catch (Exception e) {
            logger.error("初始化禁止对象列表失败：", e);
            return result;
        } finally {
            BeanUtil.closeResource(rs, ps, con);
        }
        return result;

    }

    /**
     * <p>
     * 根据类型获取禁止的类型
     * </p>
     * 
     * @param type 禁止类型代码
     * @return 是否禁止
     */
    public boolean getForbidenTypeByType(String type) {
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        String sql = " SELECT * FROM SYSM_CD_FORBIDEN_TYPE WHERE FORBIDEN_TYPE = ? ";
        try {
            con = source.getConnection();
            ps = con.prepareStatement(new StringBuffer(sql).toString());
            ps.setString(1, type);
            rs = ps.executeQuery();
            // True when any row exists for the type; false when none exists or the query fails.
            if (rs.next()) {
                return true;
            }
        } catch (Exception e) {
            logger.error("根据类型查询禁止类型失败：", e);
            return false;
        } finally {
            BeanUtil.closeResource(rs, ps, con);
        }
        return false;
    }

    /**
     * <p>
     * 增加禁止类型
     * </p>
     * 
     * @param type 禁止类型代码
     * @param moIds 允许的对象
     * @return 添加的禁止类型表中记录的个数, 类型已存在时为-1
     */
    public int addForbidenType(String type, String moIds) {
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        int result = 0;
        // A type that is already present returns -1 without touching the table.
        if (getForbidenTypeByType(type)) {
            return -1;
        }
        String sql = " INSERT INTO  SYSM_CD_FORBIDEN_TYPE ( FORBIDEN_TYPE, ADD_TIME, OPER_USER, ALLOWED_MO ) VALUES ( ?, ?, ?, ? )";
        // The current user comes from the request context, and its id is stored as OPER_USER;
        // without a user the insert throws inside the try and the method returns 0.
        User user = (User) Context.getContext().getAttribute(Context.USER);
        try {
            con = source.getConnection();
            ps = con.prepareStatement(new StringBuffer(sql).toString());
            ps.setString(1, type);
            ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            ps.setString(3, user.getId());
            ps.setString(4, moIds);
            result = ps.executeUpdate();
            // Only a successful insert updates the local set and broadcasts a create message with
            // the key "ForbidenTypeInfo 0 <type>".
            if (result > 0) {
                synchronized (forbidenTypes) {
                forbidenTypes.add(type);
                }
                messageSend(RULETYPE + " " + OP_FORBIDENTYPE_CREATE + " " + type, type);
            }
        } catch (Exception e) {
            logger.error("添加禁止类型失败：", e);
            return result;
        } finally {
            BeanUtil.closeResource(rs, ps, con);
        }
        return result;
    }

    /**
     * <p>
     * 修改禁止类型
     * </p>
     * 
     * @param type 禁止类型代码
     * @param moIds 允许的对象
     * @return 修改的禁止类型表中记录的个数, 类型不存在时为-1
     */
    public int updateForbidenType(String type, String moIds) {
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        int result = 0;
        String sql = " UPDATE  SYSM_CD_FORBIDEN_TYPE set FORBIDEN_TYPE = ?,  ADD_TIME = ?, OPER_USER = ?, ALLOWED_MO = ? WHERE FORBIDEN_TYPE = ? ";
        // A type that does not exist returns -1 without touching the table.
        if (!getForbidenTypeByType(type)) {
            return -1;
        }
        try {
            User user = (User) Context.getContext().getAttribute(Context.USER);
            con = source.getConnection();
            ps = con.prepareStatement(new StringBuffer(sql).toString());
            ps.setString(1, type);
            ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            ps.setString(3, user.getId());
            ps.setString(4, moIds);
            ps.setString(5, type);
            result = ps.executeUpdate();
        } catch (Exception e) {
            logger.error("更新禁止类型失败：", e);
        } finally {
            BeanUtil.closeResource(rs, ps, con);
        }
        // After a successful update the local set is reloaded from the table instead of patched,
        // and then an update message is broadcast.
        if (result > 0) {
            initForbidenTypes();
            messageSend(RULETYPE + " " + OP_FORBIDENTYPE_UPDATE + " " + type, type);
        }
        return result;
    }

    /**
     * <p>
     * 删除禁止类型
     * </p>
     * 
     * @param type 删除的类型等级代码
     * @return 删除的禁止类型表中记录的个数
     */
    public int deleteForbidenType(String type) {
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        int result = 0;
        String sql = " DELETE  SYSM_CD_FORBIDEN_TYPE WHERE FORBIDEN_TYPE = ? ";
        try {
            con = source.getConnection();
            ps = con.prepareStatement(new StringBuffer(sql).toString());
            ps.setString(1, type);
            result = ps.executeUpdate();
            // Deleting a missing type returns 0 and sends no message.
            if (result > 0) {
                synchronized (forbidenTypes) {
                forbidenTypes.remove(type);
                }
                messageSend(RULETYPE + " " + OP_FORBIDENTYPE_DELETE + " " + type, type);
            }
        } catch (Exception e) {
            logger.error("删除禁止类型失败：", e);
            return result;
        } finally {
            BeanUtil.closeResource(rs, ps, con);
        }
        return result;
    }

    /**
     * <p>
     * 消息发送
     * </p>
     * 
     * @param key 发布的消息键
     * @param message 发布的消息内容
     */
    public void messageSend(String key, Object message) {
        // Nothing is sent without a message center or with a null message; messages go out on the
        // ruleEvent topic.
        if ((null != messageCenter) && (null != message)) {
            logger.debug(new StringBuffer().append("发送信息: key=").append(key));
            messageCenter.publishMessage(MESSAGETOPIC, key, message);
        }
    }

    /**
     * <p>
     * 事件发送过滤
     * </p>
     * 
     * @param snap 性能快照对象
     */
    private boolean passEventFilter(PerformanceInfo snap) {
        // Events are suppressed for null snapshots, unknown objects and forbidden types.
        if (null == snap) {
            return false;
        }
        MoInfo mo = cm.findMoById(snap.getMoId());
        if (null == mo) {
            return false;
        }
        String type = mo.getType().getType();
        boolean result;
        synchronized (forbidenTypes) {
            result = !forbidenTypes.contains(type);
        }
        if (logger.isDebugEnabled() && (!result)) {
            logger.debug("类型[" + type + "]上的性能事件发送已被禁止");
        }
        return result;
    }

    /****************************************************************************
     * ****** 沉默测试功能   ****
     * ***************************************************************************
     * **/
    private Map<String, Map<String, PerformanceInfo>> testSnaps =
            new ConcurrentHashMap<String, Map<String, PerformanceInfo>>();
    /**
     * Per-test stores, created on demand by the getters and dropped together by removeTestCache;
     * inside them the same locking rules apply as for the live maps.
     */
    private Map<String, Map<String, UpdateTime>> testMoObjects = new HashMap<String, Map<String, UpdateTime>>();
    private Map<String, Map<String, TempList>> testTempPerfs = new HashMap<String, Map<String, TempList>>();

    public Map<String, PerformanceInfo> getTestSnaps(String testId) {
        // Get-or-create under the outer map's lock, so concurrent calls for one test share one
        // map.
        synchronized (testSnaps){
            if (!testSnaps.containsKey(testId)){
                Map<String, PerformanceInfo> map = new ConcurrentHashMap<String, PerformanceInfo>();
                testSnaps.put(testId, map);
                return map;
            }
            return testSnaps.get(testId);
        }
    }
    
    public void removeTestSnaps(String testId){
        synchronized (testSnaps){
            if (testSnaps.containsKey(testId)){
                testSnaps.remove(testId);
            }
        }
    }
    
    public Map<String, UpdateTime> getTestMoObjects(String testId) {
        synchronized (testMoObjects){
            if (!testMoObjects.containsKey(testId)){
                Map<String, UpdateTime> map = new HashMap<String, UpdateTime>();
                testMoObjects.put(testId, map);
                return map;
            }
            return testMoObjects.get(testId);
        }
    }
    
    public void removeTestMoObjects(String testId) {
        synchronized (testMoObjects){
            if (testMoObjects.containsKey(testId)){
                testMoObjects.remove(testId);
            }
        }
    }
    
    public Map<String, TempList> getTestTempPerfs(String testId) {
        synchronized (testTempPerfs){
            if (!testTempPerfs.containsKey(testId)){
                Map<String, TempList> map = new HashMap<String, TempList>();
                testTempPerfs.put(testId, map);
                return map;
            }
            return testTempPerfs.get(testId);
        }
    }

    public void removeTestTempPerfs(String testId) {
        synchronized (testTempPerfs){
            if (testTempPerfs.containsKey(testId)){
                testTempPerfs.remove(testId);
            }
        }
    }

    /**
     * Drops all in-memory state of one silent test kept here; the cache manager is not called.
     */
    public void removeTestCache(String testId){
        removeTestMoObjects(testId);
        removeTestSnaps(testId);
        removeTestTempPerfs(testId);
    }

    public MessageCenter getMessageCenter() {
        return messageCenter;
    }

    public void setMessageCenter(MessageCenter messageCenter) {
        this.messageCenter = messageCenter;
    }

    public PerformanceCacheManager getCacheManager() {
        return cacheManager;
    }

    public void setCacheManager(PerformanceCacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    public boolean isBatchStore() {
        return batchStore;
    }

    public void setBatchStore(boolean batchStore) {
        this.batchStore = batchStore;
    }

    public int getMaxBatchSize() {
        return maxBatchSize;
    }

    public void setMaxBatchSize(int maxBatchSize) {
        this.maxBatchSize = maxBatchSize;
    }

    public boolean isRecordPerfs() {
        return recordPerfs;
    }

    public void setRecordPerfs(boolean recordPerfs) {
        this.recordPerfs = recordPerfs;
    }

    public void bcSnap(Performance perf) {
        
    }

    public void bcSnap(Performance[] perfs) {
        
    }

    public PerformanceStoreManager getHbaseStoreManager() {
        return hbaseStoreManager;
    }

    public void setHbaseStoreManager(PerformanceStoreManager hbaseStoreManager) {
        this.hbaseStoreManager = hbaseStoreManager;
    }

    public CountManager getCountManager() {
        return countManager;
    }

    public void setCountManager(CountManager countManager) {
        this.countManager = countManager;
    }

    public PerformanceCalculateManager getCalculateManager() {
        return calculateManager;
    }

    public void setCalculateManager(PerformanceCalculateManager calculateManager) {
        // Gives the calculate manager a back-reference to this manager; a null argument throws
        // NullPointerException here.
        this.calculateManager = calculateManager;
        this.calculateManager.setPerformanceManager(this);
    }


    /**
     * Groups HBase rows into PerformanceInfo objects by begin time, in the order the store returns
     * them, so rows with equal begin times must be adjacent. End times are not set on these
     * results.
     */
    private PerformanceInfo[] fetchPerformanceFromHBase(String moId, long beginTime, long endTime, int length) {
        MoInfo mo = cm.findMoById(moId);
        if (mo == null) {
            logger.error("mo not found");
            return null;
        }

        MetadataInfo meta = mo.getType();
        String[] perfNames = meta.getPerfNames();
        int key = -1;
        // A key is set only for primary-key types, at the first matching name.
        if (meta.isPrimaryKey()){
            for (int i=0;i<perfNames.length;i++){
                if (perfNames[i].equals(meta.getPrimaryKey())){
                    key = i;
                    break;
                }
            }
        }
        
        PerformanceRow[] pfs = hbaseStoreManager.fetchPerformance(moId, beginTime, endTime, perfNames, length);
        logger.debug("fetchPerformanceFromHBase : "+pfs.length);
        List<PerformanceInfo> perfList = new ArrayList<PerformanceInfo>();
        
        if (pfs.length>0) {
            Table table = new Table(perfNames, key);
            long lastBeginTime = -1;
            for (int i=0;i<pfs.length;i++){
                long currentBeginTime = pfs[i].getBeginTime();
                if (lastBeginTime!=-1 && lastBeginTime!=currentBeginTime){
                    perfList.add(new PerformanceInfo(moId, table, lastBeginTime));
                    table = new Table(perfNames, key);
                }
                table.addLine(pfs[i].getValues());
                lastBeginTime = currentBeginTime;
            }
            // Closes the last group, which the loop never closes.
            perfList.add(new PerformanceInfo(moId, table, lastBeginTime));
        }
        PerformanceInfo[] result = new PerformanceInfo[perfList.size()];
        perfList.toArray(result);
        return result;
    }

    public String getRecordDBs() {
        return recordDBs;
    }

    public void setRecordDBs(String recordDBs) {
        this.recordDBs = recordDBs;
    }
    /**
     * Wraps recordDBs in separators so only whole tokens match: "RDBMS;HBASE" becomes
     * ";RDBMS;HBASE;", which contains ";RDBMS;". A null recordDBs becomes ";null;" and matches
     * neither store.
     */
    private boolean isRecordRDBMS(){
        return (SEPARATOR+recordDBs+SEPARATOR).indexOf(SEPARATOR+STRING_RDBMS+SEPARATOR)!=-1;
    }
    private boolean isRecordHBASE(){
        return (SEPARATOR+recordDBs+SEPARATOR).indexOf(SEPARATOR+STRING_HBASE+SEPARATOR)!=-1;
    }

    public PerfStoreModelManager getPerfStoreModelManager() {
        return perfStoreModelManager;
    }

    public void setPerfStoreModelManager(PerfStoreModelManager perfStoreModelManager) {
        this.perfStoreModelManager = perfStoreModelManager;
    }
}
