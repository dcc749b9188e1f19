/*
 * Keeps the latest performance snapshot of each managed object (MO) in memory. It stores incoming
 * samples in database tables, either at once or as per-period aggregates, reads history back, and
 * publishes snapshot updates as events unless the MO's type is forbidden. A sample goes from the
 * updateSnap and bcSnap entry points to _updateSnap, which picks the live or per-test maps. It
 * then goes to synchronizedUpdateSnap, which runs the registered processes in grade order, merges
 * the sample into the snapshot and either stores it with storeInsert or storeUpdate or feeds a
 * TempList. The shared maps snaps, moObjects and tempPerfs are guarded by locks on each map, on a
 * snapshot or on the per-MO UpdateTime. readSnapFromFile must run after the data source, event
 * center and file names are set; it restores what writeSnaptoFile saved and loads the forbidden
 * types, which are kept in step across nodes by messages on one topic.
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
import com.ai.toptea.sysm.event.Listener;
import com.ai.toptea.sysm.event.MapEvent;
import com.ai.toptea.sysm.event.TopicEventCenter;
import com.ai.toptea.sysm.exception.BaseException;
import com.ai.toptea.sysm.exception.CallbackException;
import com.ai.toptea.sysm.msg.MessageCenter;
import com.ai.toptea.sysm.msg.MessageListener;
import com.ai.toptea.sysm.pdm.ProcessDuration;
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

import org.apache.log4j.Category;

public class PerformanceManagerImpl implements PerformanceManager {

	/**
	 * Equals 0x111 (256 + 16 + 1), so it passes the (mode & 0x111) permission check; it is the
	 * mode used when no mode is given and when whole records are merged.
	 */
	private static final int DEFAULT_MODE = 273;

	/**
	 * Resolves MO ids to MoInfo; every fetch and update path dereferences it, so it must be set
	 * before any of them runs.
	 */
	private ConfigManager cm = null;

	/**
	 * Each query method takes a fresh connection from here and closes it in finally through
	 * BeanUtil.closeResource.
	 */
	private DataSource source;

	private Category logger = Category.getInstance(PerformanceManagerImpl.class);

	/**
	 * 用于告知消息中心消息主题
	 */
	private static final String MESSAGETOPIC = "sysmgr.ruleEvent";
	/**
	 * 用于区分消息类型
	 */
	private static final String RULETYPE = "ForbidenTypeInfo";
	/**
	 * 更新类型时做的处理，禁止对象
	 */
	private static final String OP_FORBIDENTYPE_CREATE = "0";
	/**
	 * 更新类型时做的处理，更新对象
	 */
	private static final String OP_FORBIDENTYPE_UPDATE = "1";
	/**
	 * 更新类型时做的处理，允许对象
	 */
	private static final String OP_FORBIDENTYPE_DELETE = "2";

	/**
	 * Optional; when it is null, no rule messages are listened for or sent.
	 */
	private MessageCenter messageCenter;

	/**
	 * Optional second-level snapshot store; it is consulted when the local map misses, and every
	 * non-BC update hands it the resulting snapshots.
	 */
	private PerformanceCacheManager cacheManager;

	/**
	 * Latest snapshot per MO id. readSnapFromFile replaces it with the deserialized map, and
	 * compound get-then-put steps still lock it explicitly.
	 */
	private Map<String, PerformanceInfo> snaps = new ConcurrentHashMap<String, PerformanceInfo>();

	/**
	 * Per-MO aggregation state for periodic storage; it is a plain HashMap, so every access here
	 * synchronizes on the map itself.
	 */
	private Map<String, TempList> tempPerfs = new HashMap<String, TempList>();

	/**
	 * When true, an expired sample throws BaseException out of updateSnap; when false, it is only
	 * logged and skipped.
	 */
	private boolean throwExWhenDataExpired = true;

	/**
	 * PerformanceProcess chain, kept sorted by ascending grade by addPerformanceProcess; every
	 * incoming sample passes through it in this order.
	 */
	private List processes = new ArrayList();

	/**
	 * Used both to hear removeMo events and to publish snapshot events; readSnapFromFile
	 * dereferences it, so it must be injected first.
	 */
	private TopicEventCenter eventCenter;

	public void setEventCenter(TopicEventCenter _eventCenter) {
		this.eventCenter = _eventCenter;
	}

	/**
	 * 默认性能时间容错区间，单位为毫秒，即1天
	 */
	private static final long DEFAULT_ERROR_TIME_INTERVAL = 24 * 60 * 60 * 1000L;

	/**
	 * 性能时间容错区间，单位为毫秒 默认值为1天.
	 */
	private long errorTimeInterval = DEFAULT_ERROR_TIME_INTERVAL;

	/**
	 * 设置性能时间容错区间，单位为分,默认值为1天
	 */
	public void setErrorTimeIntervalMinute(int minutes) {
		// Converts minutes to milliseconds; for example, 30 gives 1,800,000 ms.
		errorTimeInterval = minutes * 60 * 1000L;
	}

	/**
	 * Holds the begin and end time last stored for each MO. They tell a re-sent period, which is
	 * stored as an update, from a new one, which is inserted. The UpdateTime object also serves as
	 * the per-MO storage lock.
	 */
	private Map<String, UpdateTime> moObjects = new HashMap<String, UpdateTime>();

	/**
	 * Starts at 0 and 0, so a first sample with real times does not match and is inserted.
	 */
	private class UpdateTime {
		private UpdateTime(long startTime, long endTime) {
			this.startTime = startTime;
			this.endTime = endTime;
		}

		long startTime;

		long endTime;
	}

	/**
	 * Type names whose snapshot events are suppressed. Every read and write synchronizes on the
	 * set itself, and initForbidenTypes refills it in place, so the lock object never changes.
	 */
	private HashSet<String> forbidenTypes = new HashSet<String>();

	/**
	 * Returns the live set, not a copy; the methods here only touch it while holding its lock.
	 */
	public HashSet<String> getForbidenTypes() {
		return forbidenTypes;
	}

	private boolean systemSupportNTP = false;

	public void setSystemSupportNTP(boolean systemSupportNTP) {
		this.systemSupportNTP = systemSupportNTP;
	}

	/**
	 * Path of the serialized snaps map; it is read and deleted on start and rewritten by
	 * writeSnaptoFile.
	 */
	private String snapFileName;

	private String tempPerfFileName;

	/**
	 * 从文件中读取快照和临时性能数据，并注册对象删除及规则消息的监听。
	 */
	public void readSnapFromFile() {
		// Restores the state saved by writeSnaptoFile, loads the forbidden types and registers
		// both listeners, so it has to run once at startup after source, eventCenter and both file
		// names are injected.
		long time = System.currentTimeMillis();
		File snapFile = new File(snapFileName);
		if (snapFile.exists()) {
			if (snapFile.isFile()) {
				ObjectInputStream oi = null;
				try {
					oi = new ObjectInputStream(new BufferedInputStream(new FileInputStream(snapFile)));
					// The deserialized map replaces the field outright; a failed read leaves the
					// current map in place.
					snaps = (Map) oi.readObject();
					logger.info("init PerformanceManager snaps with " + (System.currentTimeMillis() - time)
							+ "ms");
				} catch (Exception e) {
					logger.error("读取快照文件失败", e);
				} finally {
					BeanUtil.closeResource(oi);
					// The file is deleted whether or not the read worked, so a corrupt file is not
					// read again on the next start.
					snapFile.delete();
				}
			} else {
				// A directory at that path is only reported, and the snapshot map stays as it is.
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
					tempPerfs = (Map) oi.readObject();
					logger.info("init PerformanceManager tempPerfs with " + (System.currentTimeMillis() - time)
							+ "ms");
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
		initForbidenTypes();

		// On a removeMo event carrying a String[] under moId, each id is dropped from snaps,
		// moObjects and tempPerfs. A deleted object thus leaves no snapshot, storage timing or
		// half-built period behind; the per-test maps are not touched.
		eventCenter.addListener("cm", new Listener() {

			@Override
			public String getId() {
				return this.toString();
			}

			@Override
			public void onEvent(EventObject event) {
				Map map = ((MapEvent) event).getMap();
				if (logger.isDebugEnabled()) {
					logger.debug("删除对象. event:" + event);
				}
				// A removeMo event without ids is accepted but changes nothing.
				String[] moIds = (String[]) map.get("moId");
				if (moIds == null) {
					if (logger.isDebugEnabled()) {
						logger.debug("处理结束. event:" + event);
					}
					return;
				}
				for (int i = 0; i < moIds.length; i++) {
					// Each map is locked on its own, so another thread can briefly see an id gone
					// from one map but still present in the next.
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

			@Override
			public boolean accepts(EventObject event) {
				if (!(event instanceof MapEvent)) {
					return false;
				}
				Map map = ((MapEvent) event).getMap();
				Object eventType = map.get("type");
				// Only MapEvents whose type entry is removeMo reach onEvent; all other events are
				// declined here.
				if ("removeMo".equals(eventType)) {
					return true;
				}
				return false;
			}
		});
		// 规则消息处理.
		if (messageCenter != null) {
			logger.debug("开启pm消息监听...");
			// Registered only when a message center is set; without one, forbidden-type changes
			// made on other nodes are not picked up.
			messageCenter.addMessageListener(MESSAGETOPIC, new PmMessageListener());
		}
	}

	// 内部消息监听处理类
	class PmMessageListener implements MessageListener {
		/**
		 * The id is the class name, so every instance reports the same id.
		 */
		private String id = this.getClass().getName();

		@Override
		public String getId() {
			return id;
		}

		@Override
		public void onMessage(Object message) {
			this.onMessage(null, message);
		}

		@Override
		public void onMessage(String key, Object message) {
			logger.debug(new StringBuffer().append("处理消息(key:").append(key).append(")").toString());
			// 根据key中的操作类型更新禁止类型缓存
			if (key != null && key.length() > 0 && message != null) {
				// 读取出该消息所要进行的服务处理操作
				String ruleOp = key.split(" ")[1];
				// The key has the form "ForbidenTypeInfo <op> <type>", as built for messageSend:
				// for "ForbidenTypeInfo 0 cpu" the op is "0" and the type is "cpu". A key with
				// fewer than three space-separated parts throws ArrayIndexOutOfBoundsException.
				String ruleId = key.split(" ")[2];
				// "0" adds, "1" adds when absent, and any other op, including "2", removes the
				// type from the local set; the message body is only checked for null.
				if (OP_FORBIDENTYPE_CREATE.equals(ruleOp)) {

					addForbidenTypeCache(ruleId);

				} else if (OP_FORBIDENTYPE_UPDATE.equals(ruleOp)) {

					updateForbidenTypeCache(ruleId);

				} else {

					deleteForbidenTypeCache(ruleId);

				}
			}
		}

		// 通过key中的标识来判断是否需要对消息进行处理
		@Override
		public boolean accept(String key, Object message) {
			// Accepts any key that contains ForbidenTypeInfo; messages without a key are declined
			// by accept(Object).
			return key != null && key.contains(RULETYPE);
		}

		@Override
		public boolean accept(Object message) {
			return false;
		}

		/**
		 * 重新加载禁止类型列表
		 */
		@Override
		public void refresh() {

			initForbidenTypes();

		}

	}

	/**
	 * 添加禁止类型缓存
	 * 
	 * @param type
	 */
	public void addForbidenTypeCache(String type) {
		synchronized (forbidenTypes) {
			// HashSet.add ignores a duplicate, so a repeated create message leaves the set
			// unchanged.
			forbidenTypes.add(type);
			logger.debug("===当前forbidenTypes内容=== :" + forbidenTypes.toString());
		}
	}

	/**
	 * 更新禁止类型缓存，如果缓存中无此name情况下进行添加
	 * 
	 * @param type
	 */
	public void updateForbidenTypeCache(String type) {
		synchronized (forbidenTypes) {
			// Leaves the set unchanged when the type is already present and otherwise adds it,
			// with the same result as addForbidenTypeCache.
			if (!forbidenTypes.contains(type)) {
				forbidenTypes.add(type);
			}
			logger.debug("===当前forbidenTypes内容=== :" + forbidenTypes.toString());
		}
	}

	/**
	 * 删除禁止类型缓存
	 * 
	 * @param type
	 */
	public void deleteForbidenTypeCache(String type) {
		synchronized (forbidenTypes) {
			// Removing a type that is not in the set changes nothing.
			forbidenTypes.remove(type);
			logger.debug("===当前forbidenTypes内容=== :" + forbidenTypes.toString());
		}
	}

	/**
	 * 清除当前快照中的这一个对象。
	 * 
	 * @param moId
	 *            需要清除的对象ID
	 */
	public void cleanSnap(String moId) {
		synchronized (snaps) {
			snaps.remove(moId);
		}
	}

	/**
	 * 清除所有的快照
	 */
	public void cleanAllSnaps() {
		// Unlike cleanSnap, this does not take the snaps lock.
		this.snaps.clear();
	}

	/**
	 * 将snaps和临时性能中的内容写到文件中。
	 */
	public void writeSnaptoFile() {
		// Writes both maps with Java serialization to the files readSnapFromFile reads back, so
		// every value inside them must be Serializable, as TempList and NumberValue are.
		File snap = new File(snapFileName);
		File dir = snap.getParentFile();
		// getParentFile is null for a bare file name, so both configured names need a directory
		// part.
		if (!dir.exists()) {
			dir.mkdirs();
		}
		ObjectOutputStream oo = null;
		try {
			oo = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(snap)));
			oo.writeObject(snaps);
		} catch (IOException ex) {
			logger.error("写入快照文件失败", ex);
			// A failed write removes the partial file so that the next start does not try to read
			// it.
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
	 * 接口方法。
	 * 
	 * @see PerformanceManager#fetchPerformance(int, String, long, long)
	 */
	public PerformanceInfo[] fetchPerformance(int cycle, String moId, long beginTime, long endTime) {
		// Integer.MAX_VALUE as length lets every record in the range through.
		return fetchPerformance(cycle, moId, beginTime, endTime, Integer.MAX_VALUE);
	}

	/**
	 * 接口方法
	 * 
	 * @see PerformanceManager#fetchPerformance(int, String, long, long, int)
	 */
	public PerformanceInfo[] fetchPerformance(int cycle, String moId, long beginTime, long endTime,
			int length) {
		// With Integer.MAX_VALUE rows, only length can end the read early.
		return fetchPerformance(cycle, moId, beginTime, endTime, length, Integer.MAX_VALUE);
	}

	/**
	 * 接口方法。
	 * 
	 * @see PerformanceManager#fetchSnap(String, long)
	 */
	public PerformanceInfo fetchSnap(String moId, long endTime) {
		Connection con = null;
		PreparedStatement ps = null;
		// Rebuilds a snapshot from the stored real-time rows of the day before endTime. Rows
		// arrive newest first, and rows sharing TIME and ENDTIME form one record. Each older
		// record fills the cells the newer ones left null, and the read stops as soon as checker
		// finds no gaps.
		MoInfo mo = cm.findMoById(moId);
		if (mo == null) {
			logger.error("mo not found");
			return null;
		}
		MetadataInfo meta = mo.getType();

		/* 获得name、get、set、表头 */
		String[] names = meta.getPerfNames();
		PerformanceMetadata[] pfms = new PerformanceMetadata[names.length];
		String primaryKey = meta.getPrimaryKey();
		// Stays -1 when no performance name equals the type's primary key.
		int key = -1;
		for (int i = 0; i < names.length; i++) {
			pfms[i] = meta.getPerformance(names[i]);
			if (names[i].equals(primaryKey)) {
				key = i;
			}
		}
		PerformanceInfo snap = null;

		/* 开始取数据 */
		String sql = null;
		// The MO's own max store time wins unless it is 0, in which case the type's applies. A
		// value of 1 selects the day table SYSM_RD_PERF_DAY; any other value selects
		// SYSM_RD_PERFORMANCE.
		int storeMode = (mo.getMaxStoreTime() == 0) ? meta.getMaxStoreTime() : mo.getMaxStoreTime();
		if (storeMode == 1) {
			sql = "select /*+ INDEX(SYSM_RD_PERF_DAY IDX_SYSM_RD_PERF_DAY_ID_TIME) */ "
					+ "* from SYSM_RD_PERF_DAY where mo_id=? and time>? and time<? "
					+ "order by time desc,endtime desc";
		} else {
			sql = "select /*+ INDEX(SYSM_RD_PERFORMANCE IDX_SYSM_RD_PERFORMANCE_ID_TIME) */ "
					+ "* from SYSM_RD_PERFORMANCE where mo_id=? and time>? and time<? "
					+ "order by time desc,endtime desc";
		}
		try {
			con = source.getConnection();
			ps = con.prepareStatement(sql);

			ps.setString(1, moId);
			// The window is exclusive at both ends: with endTime 1,000,000,000 ms it reads rows
			// where 913,600,000 < TIME < 1,000,000,000.
			ps.setTimestamp(2, new Timestamp(endTime - 86400000));
			ps.setTimestamp(3, new Timestamp(endTime));

			ResultSet rs = ps.executeQuery();

			long lastBeginTime = 0;
			long lastEndTime = 0;
			Table table = new Table(names, key);

			// Rows within one record are combined with mode 17 (16 + 1), while whole records are
			// merged with DEFAULT_MODE.
			byte updateLineMode = 17;
			int updateTableMode = DEFAULT_MODE;
			while (rs.next()) {
				long _beginTime = rs.getTimestamp("TIME").getTime();
				long _endTime = getEndTime(CYCLE_REAL, rs, _beginTime);
				//每行性能开始时间或结束时间改变，说明这一行是一条新的性能记录数据
				if (_beginTime != lastBeginTime || _endTime != lastEndTime) {
					// lastBeginTime 0 means no record is open yet, so the first row emits nothing.
					if (lastBeginTime != 0) {
						PerformanceInfo p = new PerformanceInfo(moId, table, lastBeginTime);
						// Every column of a record shares the record's ENDTIME.
						long[] endTimes = new long[p.getTimes().length];
						for (int i = 0; i < endTimes.length; i++) {
							endTimes[i] = lastEndTime;
						}
						p.setEndTimes(endTimes);
						if (snap == null) {
							snap = p;
						} else {
							//用之前整合的性能记录值补充到p中
							p.getTable().updateTable(snap.getTable(), updateTableMode);
							updateTime(p, snap);
							snap = p;
						}
						//所有性能值都已填充完毕时直接返回
						if (checker(snap)) {
							return snap;
						}
					}
					lastBeginTime = _beginTime;
					lastEndTime = _endTime;
					
					// A fresh table for each record keeps rows of different records from being
					// combined.
					table = new Table(names, key);
				}
				//本地对应性能的值
				Object[] values = new Object[names.length];
				for (int i = 0; i < pfms.length; i++) {
					String value = rs.getString(pfms[i].getFieldName());
					// An empty string from the column is stored as null, so it counts as a gap to
					// fill.
					if ("".equals(value)) {
						values[i] = null;
					} else {
						values[i] = value;
					}
				}
				// Each row is wrapped in a one-line table so that it can be merged into the record
				// through updateTable.
				Table _table = new Table(names, key);
				_table.addLine(values);

				table.updateTable(_table, updateLineMode);
			}
			// No rows were in the window, so nothing was built and null is returned.
			if (lastBeginTime == 0) {
				return snap;
			}
			//table中存的是最后一条记录的数据
			PerformanceInfo p = new PerformanceInfo(moId, table, lastBeginTime);
			long[] endTimes = new long[p.getTimes().length];
			for (int i = 0; i < endTimes.length; i++) {
				endTimes[i] = lastEndTime;
			}
			p.setEndTimes(endTimes);

			if (snap == null) {
				// The result is ignored here; the call still zeroes the times of columns that are
				// null in every row.
				checker(p);
				return p;
			}
			p.getTable().updateTable(snap.getTable(), updateTableMode);
			updateTime(p, snap);
			checker(p);
			return p;
		} catch (Exception ex) {
			logger.error("", ex);
			// Any failure, SQL or otherwise, is logged and reported as null, the same value as no
			// data.
			return null;
		} finally {
			BeanUtil.closeResource(ps, con);
		}
	}

	/**
	 * 更新p、snap对应的时间
	 * 
	 * @param p
	 * @param snap
	 */
	private void updateTime(PerformanceInfo p, PerformanceInfo snap) {
		// Writes the maxima into the arrays returned by p's getters and reads snap's arrays at the
		// same positions, so both need the same number of columns. For start times 100 and 250,
		// the column keeps 250.
		long[] startTimes = p.getStartTimes();
		long[] endTimes = p.getEndTimes();
		for (int i = 0; i < startTimes.length; i++) {
			startTimes[i] = Math.max(startTimes[i], snap.getStartTimes()[i]);
			endTimes[i] = Math.max(endTimes[i], snap.getEndTimes()[i]);
		}
	}

	/**
	 * 检测是否所有的snap的性能都被填充完毕
	 * 
	 * @param snap
	 * @return true表示已经完毕false表示未完毕
	 */
	private boolean checker(PerformanceInfo snap) {
		// A snapshot with no rows has nothing to fill and counts as complete.
		if (snap.getTable().getRow() == 0) {
			return true;
		}
		boolean hasNull = false;
		Object[][] values = snap.getValues();
		// Walks the columns of the first row. A column that is null there and in every later row
		// has its start and end times reset to 0. Once any null is found, columns set in row 0 are
		// no longer checked, but null ones still get their times reset. For example, rows [a,
		// null] and [b, null] reset column 1 and return false.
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
				if (hasNull) {
					continue;
				}
				for (int j = 1; j < values.length; j++) {
					if (values[j][i] == null) {
						hasNull = true;
						break;
					}
				}
			}
		}
		return !hasNull;
	}

	/**
	 * 接口方法。
	 * 
	 * @see PerformanceManager#fetchPerformance(int, String, long, long, int,
	 *      int)
	 */
	public PerformanceInfo[] fetchPerformance(int cycle, String moId, long beginTime, long endTime,
			int length, int row) {
		// Collects every record the callback variant delivers, newest first, into an array; an
		// unknown MO or a query error gives an empty array rather than null.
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
	 * 接口方法。
	 * 
	 * @see PerformanceManager#fetchPerformance(int, String, long, long, int,
	 *      int, Callback)
	 */
	public void fetchPerformance(int cycle, String moId, long beginTime, long endTime, int length,
			int row, Callback callback) {
		// Streams one MO's stored records to the callback, newest first. Rows sharing TIME and the
		// end time derived for the cycle make one record. Delivery stops after length records, or
		// once the delivered records hold at least row rows; a row of 0 means no row limit.
		Connection con = null;
		PreparedStatement ps = null;
		MoInfo mo = cm.findMoById(moId);
		if (mo == null) {
			logger.error("mo not found, [moId]:" + moId);
			return;
		}
		MetadataInfo meta = mo.getType();

		/* 获得name、get、set、表头 */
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
		// Day reads add the statistic columns whose mode is 16, month reads add all statistic
		// columns, and other cycles add none; they are appended after the performance names, both
		// in the head and in each row.
		switch (cycle) {
		case CYCLE_DAY:
			List l = new ArrayList();
			Iterator iter = meta.getStatisticPerformances().iterator();
			while (iter.hasNext()) {
				StatisticMetadata item = (StatisticMetadata) iter.next();
				if (item.getMode() == 16) {
					l.add(item);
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
		}

		if (stms.length > 0) {
			String[] _names = new String[names.length + stms.length];
			System.arraycopy(names, 0, _names, 0, names.length);
			for (int i = 0; i < stms.length; i++) {
				_names[names.length + i] = stms[i].getName();
			}
			names = _names;
		}

		/* 开始取数据 */
		int storeMode = (mo.getMaxStoreTime() == 0) ? meta.getMaxStoreTime() : mo.getMaxStoreTime();
		// cycle indexes these six queries directly, so it must lie in 0..5; any other value throws
		// inside the try and is only logged. Only the first query depends on storeMode.
		String[] sql = null;
		if (storeMode == 1) {
			sql = new String[] {
					"select /*+ INDEX(SYSM_RD_PERF_DAY IDX_SYSM_RD_PERF_DAY_ID_TIME) */ * "
							+ "from SYSM_RD_PERF_DAY where mo_id=? and time>=? and time<? "
							+ "order by time desc,endtime desc",
					"select * from SYSM_RD_DAILY_PERFORMANCE where mo_id=? and time>=? and time<? "
							+ "order by time desc,endtime desc",
					"select * from SYSM_RD_WEEKLY_PERFORMANCE where mo_id=? and time>=? and time<? "
							+ "order by time desc,endtime desc",
					"select * from SYSM_RD_MONTHLY_PERFORMANCE where mo_id=? and time>=? and time<? "
							+ "order by time desc,endtime desc",
					"select * from SYSM_RD_QUARTERLY_PERFORMANCE where mo_id=? and time>=? and time<? "
							+ "order by time desc,endtime desc",
					"select /*+ INDEX(SYSM_RD_HOURLY_PERFORMANCE IDX_SYSM_RD_HOURLY_PERF) */ * "
							+ "from SYSM_RD_HOURLY_PERFORMANCE where mo_id=? and time>=? and time<? "
							+ "order by time desc,endtime desc" };
		} else {
			sql = new String[] {
					"select /*+ INDEX(SYSM_RD_PERFORMANCE IDX_SYSM_RD_PERFORMANCE_IDTIME) */ * "
							+ "from SYSM_RD_PERFORMANCE where mo_id=? and time>=? and time<? "
							+ "order by time desc,endtime desc",
					"select * from SYSM_RD_DAILY_PERFORMANCE where mo_id=? and time>=? and time<? "
							+ "order by time desc,endtime desc",
					"select * from SYSM_RD_WEEKLY_PERFORMANCE where mo_id=? and time>=? and time<? "
							+ "order by time desc,endtime desc",
					"select * from SYSM_RD_MONTHLY_PERFORMANCE where mo_id=? and time>=? and time<? "
							+ "order by time desc,endtime desc",
					"select * from SYSM_RD_QUARTERLY_PERFORMANCE where mo_id=? and time>=? and time<? "
							+ "order by time desc,endtime desc",
					"select /*+ INDEX(SYSM_RD_HOURLY_PERFORMANCE IDX_SYSM_RD_HOURLY_PERF) */ * "
							+ "from SYSM_RD_HOURLY_PERFORMANCE where mo_id=? and time>=? and time<? "
							+ "order by time desc,endtime desc" };
		}

		try {
			con = source.getConnection();
			ps = con.prepareStatement(sql[cycle]);

			ps.setString(1, moId);
			// The range includes beginTime and excludes endTime.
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
					// count is the number of the record now starting. With length 2, the third
					// record's first row emits record 2, raises count to 3 and breaks before that
					// row is read, so exactly two records reach the callback.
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
						// rows totals the lines of the delivered records, and the read stops once
						// it reaches row, so the last delivered record may carry the total past
						// the limit.
						if (row != 0 && rows >= row) {
							break;
						}
					}

					lastBeginTime = _beginTime;
					lastEndTime = _endTime;

					table = new Table(names, key);
				}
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

				Table _table = new Table(names, key);
				_table.addLine(values);
				table.updateTable(_table, mode);
			}
			// The open record is delivered only if neither limit stopped the loop and at least one
			// row was read.
			if (count <= length && (row == 0 || rows < row) && lastBeginTime != 0) {
				PerformanceInfo p = new PerformanceInfo(moId, table, lastBeginTime);
				long[] endTimes = new long[p.getTimes().length];
				for (int i = 0; i < endTimes.length; i++) {
					endTimes[i] = lastEndTime;
				}
				p.setEndTimes(endTimes);
				callback.call(p);
			}
		} catch (CallbackException e) {
			// 不做任何处理,直接往上抛.在后面的 finally 中流关闭掉
			throw e;
		} catch (Exception ex) {
			// Other failures, including an unknown cycle, are logged, and the callback simply
			// receives no more records.
			logger.error("", ex);
		} finally {
			BeanUtil.closeResource(ps, con);
		}
	}

	/**
	 * 接口方法。
	 * 
	 * @see PerformanceManager#fetchPerformance(int, String[])
	 */
	public PerformanceInfo[] fetchPerformance(int cycle, String[] moIds) {
		// Fetches one latest record per id, each with its own query; an entry is null when that MO
		// is unknown, has no data or its query failed.
		PerformanceInfo[] pfs = new PerformanceInfo[moIds.length];
		for (int i = 0; i < pfs.length; i++) {
			pfs[i] = fetchPerformance(cycle, moIds[i]);
		}
		return pfs;
	}

	/**
	 * 接口方法。
	 * 
	 * @see PerformanceManager#fetchPerformance(int, String, int)
	 */
	public PerformanceInfo[] fetchPerformance(int cycle, String moId, int length) {
		// Returns an MO's newest length records with no time bound. Unlike the callback variant,
		// rows of one record are appended with addLine instead of being merged, and an unknown MO
		// or a failure gives null instead of an empty result.
		Connection con = null;
		PreparedStatement ps = null;
		MoInfo mo = cm.findMoById(moId);
		if (mo == null) {
			logger.error("mo not found");
			return null;
		}
		MetadataInfo meta = mo.getType();

		/* 获得name、get、set、表头 */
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
			Iterator iter = meta.getStatisticPerformances().iterator();
			while (iter.hasNext()) {
				StatisticMetadata item = (StatisticMetadata) iter.next();
				if (item.getMode() == 16) {
					l.add(item);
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
		/* 开始取数据 */
		int storeMode = (mo.getMaxStoreTime() == 0) ? meta.getMaxStoreTime() : mo.getMaxStoreTime();
		String[] sql = null;
		if (storeMode == 1) {
			sql = new String[] {
					"select /*+ INDEX(SYSM_RD_PERF_DAY IDX_SYSM_RD_PERF_DAY_ID_TIME) */ * "
							+ "from SYSM_RD_PERF_DAY where mo_id=? order by time desc,endTime desc",
					"select * from SYSM_RD_DAILY_PERFORMANCE where mo_id=? order by time desc,endtime desc",
					"select * from SYSM_RD_WEEKLY_PERFORMANCE where mo_id=? order by time desc,endtime desc",
					"select * from SYSM_RD_MONTHLY_PERFORMANCE where mo_id=? order by time desc,endtime desc",
					"select * from SYSM_RD_QUARTERLY_PERFORMANCE where mo_id=? order by time desc,endtime desc",
					"select /*+ INDEX(SYSM_RD_HOURLY_PERFORMANCE IDX_SYSM_RD_HOURLY_PERF) */ * "
							+ "from SYSM_RD_HOURLY_PERFORMANCE where mo_id=? order by time desc,endtime desc" };
		} else {
			sql = new String[] {
					"select /*+ INDEX(SYSM_RD_PERFORMANCE IDX_SYSM_RD_PERFORMANCE_ID_TIME) */ * "
							+ "from SYSM_RD_PERFORMANCE where mo_id=? order by time desc,endTime desc",
					"select * from SYSM_RD_DAILY_PERFORMANCE where mo_id=? order by time desc,endtime desc",
					"select * from SYSM_RD_WEEKLY_PERFORMANCE where mo_id=? order by time desc,endtime desc",
					"select * from SYSM_RD_MONTHLY_PERFORMANCE where mo_id=? order by time desc,endtime desc",
					"select * from SYSM_RD_QUARTERLY_PERFORMANCE where mo_id=? order by time desc,endtime desc",
					"select /*+ INDEX(SYSM_RD_HOURLY_PERFORMANCE IDX_SYSM_RD_HOURLY_PERF) */ * "
							+ "from SYSM_RD_HOURLY_PERFORMANCE where mo_id=? order by time desc,endtime desc" };
		}

		try {
			con = source.getConnection();
			// cycle again indexes the six queries directly.
			ps = con.prepareStatement(sql[cycle]);

			ps.setString(1, moId);

			ResultSet rs = ps.executeQuery();

			//已读取的性能记录条数
			int count = 0;
			
			long lastBeginTime = 0;
			long lastEndTime = 0;
			Table table = new Table(names, key);
			
			while (rs.next()) {
				long beginTime = rs.getTimestamp("TIME").getTime();
				long endTime = getEndTime(cycle, rs, beginTime);
				//如果当前获取的这条记录的开始时间或结束时间有改变，说明当前获取到了一条新的性能记录
				if (beginTime != lastBeginTime || endTime != lastEndTime) {
					// Same counting rule as the callback variant: the first row of record length +
					// 1 closes record length and ends the loop before being read.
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
				//已超过请求的记录条数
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
			if (count <= length && lastBeginTime != 0) {
				PerformanceInfo p = new PerformanceInfo(moId, table, lastBeginTime);
				long[] endTimes = new long[p.getTimes().length];
				for (int i = 0; i < endTimes.length; i++) {
					endTimes[i] = lastEndTime;
				}
				p.setEndTimes(endTimes);
				_pfs.add(p);
			}

			PerformanceInfo[] _pfms = new PerformanceInfo[_pfs.size()];
			_pfs.toArray(_pfms);
			return _pfms;
		} catch (Exception ex) {
			logger.error("", ex);
			return null;
		} finally {
			BeanUtil.closeResource(ps, con);
		}
	}

	/**
	 * Derives a record's end from its start. Day adds 86,400,000 ms, week adds 604,800,000 ms and
	 * hour adds 3,600,000 ms. Month and quarter add 1 or 3 to the calendar month in the default
	 * time zone, and real-time rows read ENDTIME. Any other cycle gives -1.
	 */
	private long getEndTime(int cycle, ResultSet rs, long beginTime) throws SQLException {
		long endTime = -1L;
		switch (cycle) {
		case CYCLE_REAL:
			endTime = rs.getTimestamp("ENDTIME").getTime();
			break;
		case CYCLE_DAY:
			endTime = beginTime + 1 * 24 * 3600 * 1000L;
			break;
		case CYCLE_WEEK:
			endTime = beginTime + 7 * 24 * 3600 * 1000L;
			break;
		case CYCLE_MONTH:
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTimeInMillis(beginTime);
			// The calendar is lenient, so month 11 plus 1 rolls into month 0 of the next year
			// instead of failing.
			gc.set(GregorianCalendar.MONTH, gc.get(GregorianCalendar.MONTH) + 1);
			endTime = gc.getTimeInMillis();
			break;
		case CYCLE_QUARTER:
			gc = new GregorianCalendar();
			gc.setTimeInMillis(beginTime);
			gc.set(GregorianCalendar.MONTH, gc.get(GregorianCalendar.MONTH) + 3);
			endTime = gc.getTimeInMillis();
			break;
		case CYCLE_HOUR:
			endTime = beginTime + 1 * 3600 * 1000L;
			break;
		default:
			break;
		}
		return endTime;
	}

	/**
	 * 接口方法。
	 * 
	 * @see PerformanceManager#fetchPerformance(int, String)
	 */
	public PerformanceInfo fetchPerformance(int cycle, String moId) {
		// Asks for a single record, so the result is the newest stored record or null.
		PerformanceInfo[] perfs = fetchPerformance(cycle, moId, 1);
		return ((perfs == null) || (perfs.length == 0)) ? null : perfs[0];
	}

	/**
	 * 接口方法。
	 * 
	 * @see PerformanceManager#fetchPerformance(String, long, long)
	 */
	public PerformanceInfo[] fetchPerformance(String moId, long beginTime, long endTime) {
		return fetchPerformance(CYCLE_REAL, moId, beginTime, endTime);
	}

	/**
	 * 接口方法。
	 * 
	 * @see PerformanceManager#fetchSnap(String)
	 */
	public PerformanceInfo fetchSnap(String dotId) {
		// Looks in the cache manager first, then the local map. When neither has a snapshot, it
		// creates a zero-row one headed by the type's performance names and stores it, so later
		// samples update it instead of creating another.
		PerformanceInfo snap = null;
		if (cacheManager != null) {
			snap = cacheManager.fetchSnap(dotId);
		}
		if (snap == null) {
			snap = snaps.get(dotId);
		}
		if (snap != null) {
			return snap;
		}
		MoInfo mo = cm.findMoById(dotId);
		if (mo == null) {
			// For an unknown MO, nothing is created.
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
			// Only types flagged as primary-keyed get a key column, and only the first matching
			// name counts.
			if (isPrimary && key == -1 && head[i].equals(primaryKey)) {
				key = i;
			}
		}
		snap = new PerformanceInfo(dotId, head, key, 0, new Object[0][head.length]);
		snaps.put(dotId, snap);
		return snap;
	}

	/**
	 * 接口方法.
	 * 
	 * @see PerformanceManager#unitePerfs(Performance[])
	 */
	public Performance[] unitePerfs(Performance[] perfs) {
		// Sorts a copy by MO id, begin time and end time, then folds every run of samples with
		// equal keys into the first of the run, so the result holds one sample per MO and period
		// in that order. The input must not be empty because element 0 is read unconditionally;
		// _updateSnaps calls this only for more than one sample.
		Performance[] _perfs = new Performance[perfs.length];
		System.arraycopy(perfs, 0, _perfs, 0, perfs.length);
		Comparator comp = new PerformanceComparator();

		Arrays.sort(_perfs, comp);
		List l = new ArrayList();
		Performance lastPerf = _perfs[0];
		l.add(_perfs[0]);
		MoInfo lastMo = null;
		for (int i = 1; i < _perfs.length; i++) {
			if (comp.compare(lastPerf, _perfs[i]) == 0) {
				// lastMo carries the MoInfo through a run, so cm is queried once per run while the
				// lookup succeeds.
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
	 * Merges performance into lastPerf. Both tables are standardized to the names either sample
	 * reports, in the type's order, and then combined with DEFAULT_MODE. For example, type names
	 * [cpu, mem, disk] with samples [cpu] and [disk] give the head [cpu, disk].
	 */
	private MoInfo unitePerfs(Performance lastPerf, Performance performance, MoInfo lastMo) {
		if (lastMo == null) {
			lastMo = cm.findMoById(performance.getMoId());
			if (lastMo == null) {
				// Returning null makes the caller retry the lookup for the next duplicate. This
				// pair stays unmerged, and because the caller does not keep duplicates, the second
				// sample is not passed on.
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

	private boolean search(String[] strings, String string) {
		for (int i = 0; i < strings.length; i++) {
			if (string.equals(strings[i])) {
				return true;
			}
		}
		return false;
	}

	private class PerformanceComparator implements Comparator {

		/**
		 * Orders by MO id, then begin time, then end time, and unitePerfs treats 0 as the same
		 * period; an argument that is not a Performance throws IllegalArgumentException.
		 */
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
	 * 缺省的回调方法。
	 */
	private PerformanceCallback defaultCallback = new PerformanceCallback() {
		// Ignores perfs and publishes only the snapshots that pass the forbidden-type filter.
		public void call(PerformanceInfo[] snaps, String[][] heads, List<Performance> perfs) {
			fireUpdateSnaps(snaps, heads);
		}
	};

	/**
	 * 接口方法.
	 * 
	 * @see PerformanceManager#updateSnap(Performance[])
	 */
	public void updateSnap(Performance[] perfs) {
		updateSnap(perfs, true, defaultCallback);
	}

	/**
	 * 接口方法.
	 * 
	 * @see PerformanceManager#updateSnap(Performance[], boolean)
	 */
	public void updateSnap(Performance[] perfs, boolean _break) {
		updateSnap(perfs, _break, defaultCallback);
	}

	/**
	 * 接口方法.
	 * 
	 * @see PerformanceManager#updateSnap(Performance[], PerformanceCallback)
	 */
	public void updateSnap(Performance[] perfs, PerformanceCallback callback) {
		updateSnap(perfs, true, callback);
	}

	/**
	 * 接口方法.
	 * 
	 * @see PerformanceManager#updateSnap(Performance[], boolean, PerformanceCallback)
	 */
	public void updateSnap(Performance[] perfs, boolean _break, PerformanceCallback callback) {
		_updateSnaps(perfs, _break, callback, false);
	}

	/**
	 * 接口方法.
	 * 
	 * @see PerformanceManager#bcSnap(Performance[])
	 */
	public void bcSnap(Performance[] perfs) {
		_updateSnaps(perfs, true, null, true);
	}

	// 内部更新方法,用以处理接口中不同的更新快照的方法.
	private void _updateSnaps(Performance[] perfs, boolean _break, PerformanceCallback callback,
			boolean isBC) {
		// Null or empty input does nothing, not even a callback.
		if ((perfs == null) || (perfs.length == 0)) {
			return;
		}
		if (perfs.length > 1) {
			if (logger.isDebugEnabled()) {
				/** 输入数据 */
				logger.debug("输入--------------------");
				for (int i = 0; i < perfs.length; i++) {
					logger.debug(perfs[i]);
				}
			}
			// More than one sample is first merged per MO and period, so each period updates its
			// snapshot once.
			perfs = unitePerfs(perfs);
			if (logger.isDebugEnabled()) {
				/** 输出数据 */
				logger.debug("输出--------------------");
				for (int i = 0; i < perfs.length; i++) {
					logger.debug(perfs[i]);
				}
			}
		} else {
			if (logger.isDebugEnabled()) {
				StringBuffer sb = new StringBuffer().append("简单输入--------------------");
				for (int i = 0; i < perfs.length; i++) {
					sb.append("\n").append(perfs[i]);
				}
				sb.append("\n输入完毕------------------");
				logger.debug(sb.toString());
			}
		}
		String[][] heads = new String[perfs.length][];
		List lSnap = new ArrayList();
		for (int i = 0; i < perfs.length; i++) {
			// Read before _updateSnap standardizes the table to the type's columns, so this is the
			// head as reported. It goes to the index its snapshot will get, so a dropped sample's
			// head is overwritten by the next one and heads stay paired with snaps.
			heads[lSnap.size()] = perfs[i].getTable().getHead();
			try {
				PerformanceInfo snap = _updateSnap(perfs[i], DEFAULT_MODE, isBC);
				if (snap != null) {
					lSnap.add(snap);
				}
			} catch (RuntimeException e) {
				// With _break set, the first RuntimeException aborts the batch: earlier samples
				// stay applied, later ones are untouched and no callback runs. Without it, the
				// sample is logged and skipped.
				if (_break) {
					throw e;
				}
				logger.warn(e.getMessage(), e);
			}
		}
		// BC batches only store data: there is no cache update, no callback and therefore no
		// event.
		if (!isBC) {
			PerformanceInfo[] snaps = new PerformanceInfo[lSnap.size()];
			lSnap.toArray(snaps);
			if (cacheManager != null) {
				cacheManager.updateSnap(snaps, heads);
			}
			// 回调处理
			if (callback != null) {
				callback.call(snaps, heads, null);
			}
		}
	}

	/**
	 * 接口方法.
	 * 
	 * @see PerformanceManager#updateSnap(Performance[], int[])
	 */
	public void updateSnap(Performance[] perfs, int[] modes) {
		updateSnap(perfs, modes, defaultCallback);
	}

	/**
	 * 接口方法.
	 * 
	 * @see PerformanceManager#updateSnap(Performance[], int[],
	 *      PerformanceCallback)
	 */
	public void updateSnap(Performance[] perfs, int[] modes, PerformanceCallback callback) {
		// Each sample gets its own mode. Unlike _updateSnaps, duplicates are not merged and
		// nothing is caught, so the first exception ends the batch. callback is invoked without a
		// null check and must be set.
		if ((perfs == null) || (perfs.length == 0)) {
			return;
		}
		if (perfs.length != modes.length) {
			throw new IndexOutOfBoundsException(perfs.length + " != " + modes.length);
		}
		String[][] heads = new String[perfs.length][];
		List lSnap = new ArrayList();
		for (int i = 0; i < perfs.length; i++) {
			heads[lSnap.size()] = perfs[i].getTable().getHead();
			PerformanceInfo snap = _updateSnap(perfs[i], modes[i], false);
			if (snap != null) {
				lSnap.add(snap);
			}
		}
		PerformanceInfo[] snaps = new PerformanceInfo[lSnap.size()];
		lSnap.toArray(snaps);
		if (cacheManager != null) {
			cacheManager.updateSnap(snaps, heads);
		}
		// 回调处理
		callback.call(snaps, heads, null);
	}

	/**
	 * 接口方法。
	 * 
	 * @see PerformanceManager#updateSnap(Performance)
	 */
	public void updateSnap(Performance perf) {
		// The timing serves debug logging only.
		long startTime = System.currentTimeMillis();
		updateSnap(perf, DEFAULT_MODE);
		if (logger.isDebugEnabled()) {
			logger.debug("update Snap " + (System.currentTimeMillis() - startTime));
		}
	}

	/**
	 * 接口方法。
	 * 
	 * @see PerformanceManager#updateSnap(Performance, PerformanceCallback)
	 */
	public void updateSnap(Performance perf, PerformanceCallback callback) {
		updateSnap(perf, DEFAULT_MODE, callback);
	}

	/**
	 * 接口方法。
	 * 
	 * @see PerformanceManager#updateSnap(Performance, int)
	 */
	public void updateSnap(Performance perf, int mode) {
		updateSnap(perf, mode, defaultCallback);
	}

	/**
	 * 接口方法。
	 * 
	 * @see PerformanceManager#updateSnap(Performance, int, PerformanceCallback)
	 */
	public void updateSnap(Performance perf, int mode, PerformanceCallback callback) {
		// The head is read before _updateSnap standardizes the table, as in the batch path.
		String[] head = perf.getTable().getHead();
		PerformanceInfo snap = _updateSnap(perf, mode, false);
		if (cacheManager != null) {
			// snap is null when the sample was rejected, but it is still handed to the cache
			// manager and the callback; passEventFilter keeps a null snapshot out of events.
			cacheManager.updateSnap(snap, head);
		}
		// 回调处理.
		callback.call(new PerformanceInfo[] {
				snap
		}, new String[][] {
				head
		}, null);
	}

	/**
	 * 接口方法。
	 * 
	 * @see PerformanceManager#bcSnap(Performance)
	 */
	public void bcSnap(Performance perf) {
		// Stores the sample without touching snapshots, the cache manager or events.
		_updateSnap(perf, DEFAULT_MODE, true);
	}

	// 更新快照的内部方法.
	private PerformanceInfo _updateSnap(Performance perf, int mode, boolean isBC) {
		// Appends the process-time marks 40 before the update and 41 after it; the second goes on
		// the resulting snapshot.
		perf.setProcessTime(ProcessDuration.appendProcessTime(perf.getProcessTime(),
				40, System.currentTimeMillis()));
		if (logger.isDebugEnabled()) {
			logger.debug("update Snap:" + perf);
		}

		// 不允许更新
		if ((mode & 0x111) == 0) {
			// None of the bits 256, 16 or 1 is set (mode 2, for example), so the sample is
			// ignored.
			logger.debug("update mode = null");
			return null;
		}

		// Samples ending more than errorTimeInterval in the future are refused. With the default
		// of one day, an end 25 hours ahead throws BaseException while 23 hours ahead passes; past
		// times are not checked here.
		if ((perf.getEndTime() - System.currentTimeMillis()) > errorTimeInterval) {
			// 性能时间超出当前时间过多，视为错误数据
			throw new BaseException("错误的性能时间," + perf);
		}

		MoInfo mo = cm.findMoById(perf.getMoId());
		if (mo == null) {
			logger.debug("mo is null,id is " + perf.getMoId());
			return null;
		}

		// Test samples use maps of their own for each test id, so they never touch the live
		// snapshots or storage timing.
		Map<String, UpdateTime> moObjectMap = perf.isTest() ? getTestMoObjects(perf.getTestId())
				: moObjects;
		Map<String, PerformanceInfo> snapMap = perf.isTest() ? getTestSnaps(perf.getTestId()) : snaps;
		Map<String, TempList> tempPerfs = perf.isTest() ? getTestTempPerfs(perf.getTestId())
				: this.tempPerfs;

		// Looked up by the MO's dot id, while the snapshot and aggregation maps are keyed by the
		// sample's MO id.
		final UpdateTime updateTime = getMoObject(mo.getDotId(), moObjectMap);

		PerformanceInfo perfInfo = synchronizedUpdateSnap(mo, perf, updateTime, mode, snapMap,
				tempPerfs, isBC);
		if (perfInfo != null) {
			perfInfo.setProcessTime(ProcessDuration.appendProcessTime(perf.getProcessTime(),
					41, System.currentTimeMillis()));
			perfInfo.setTestId(perf.getTestId());
		}
		return perfInfo;
	}

	/**
	 * Tells whether a row for this MO with exactly this start time already exists. It checks the
	 * test table for test samples, or the table that storeMode selects otherwise. The answer
	 * decides update versus insert for BC data, and any error is logged and answered false, which
	 * leads to an insert.
	 */
	private boolean _checkBcPerf(MoInfo mo, boolean isTest, long time) {
		Connection con = null;
		PreparedStatement ps = null;
		String sql;
		int storeMode = (mo.getMaxStoreTime() == 0) ? mo.getType().getMaxStoreTime()
				: mo.getMaxStoreTime();
		if (isTest) {
			sql = "select 1 from SYSM_TD_PERFORMANCE where mo_id=? and time=?";
		} else {
			if (storeMode == 1) {
				sql = "select 1 from SYSM_RD_PERF_DAY where mo_id=? and time=?";
			} else {
				sql = "select 1 from SYSM_RD_PERFORMANCE where mo_id=? and time=?";
			}
		}
		try {
			con = source.getConnection();
			ps = con.prepareStatement(sql);

			ps.setString(1, mo.getId());
			ps.setTimestamp(2, new Timestamp(time));

			ResultSet rs = ps.executeQuery();
			boolean exists = rs.next();
			if (exists) {
				return true;
			}
		} catch (Exception ex) {
			logger.error(ex);
			return false;
		} finally {
			BeanUtil.closeResource(ps, con);
		}
		return false;
	}

	/**
	 * Get-or-create under the map lock, so concurrent first samples of one MO share one UpdateTime
	 * and thus one storage lock.
	 */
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

	private PerformanceInfo synchronizedUpdateSnap(MoInfo mo, Performance perf, UpdateTime updateTime,
			int mode, Map<String, PerformanceInfo> snaps, Map<String, TempList> tempPerfs,
			final boolean isBC) {
		// Processes run in grade order, and each may replace the sample. A null result drops the
		// sample; a process that throws is logged and skipped, and the sample as it was before
		// that process goes on.
		if (processes.size() > 0) {
			Iterator iter = processes.iterator();
			while (iter.hasNext()) {
				PerformanceProcess item = (PerformanceProcess) iter.next();
				try {
					perf = item.pass(perf, mode);
					//处理器返回null时操作结束
					if (perf != null) {
						continue;
					}
					if (logger.isDebugEnabled()) {
						logger.debug("通过处理器" + item.getClass() + "返回null,操作结束");
					}
					return null;
				} catch (Exception ex) {
					logger.error("通过处理器" + item.getClass() + "失败,perf=" + perf, ex);
				}
			}
		}

		PerformanceInfo snap = null;
		{
			boolean doUpdate = false;
			boolean bcUpdate = false;
			if (isBC) {
				// BC data bypasses snapshots entirely and only checks whether a stored row exists;
				// snap stays null, so null is returned after storing.
				bcUpdate = _checkBcPerf(mo, perf.isTest(), perf.getTime());
			} else {
				// Lookup, cache fallback and creation happen under the map lock so that two
				// threads cannot create two snapshots for one MO.
				synchronized (snaps) {
					snap = snaps.get(perf.getMoId());
					if (snap == null && cacheManager != null) {
						snap = this.cacheManager.fetchSnap(perf.getMoId());
						if (snap != null) {
							snaps.put(perf.getMoId(), snap);
						}
					}
					if (snap != null) {
						doUpdate = true;
					} else if ((mode & 1) != 0) {
						snap = new PerformanceInfo();
						createSnap(snap, perf);
						//将创建的该snap存入到容器中
						snaps.put(perf.getMoId(), snap);
						if (logger.isDebugEnabled()) {
							logger.debug("create Snap with moId:" + perf.getMoId());
						}
					}
				}

				if (snap == null) {
					logger.info("snap is null with moId:" + perf.getMoId());
					return null;
				}
				if (doUpdate) {
					//用新的性能数据更新已有的snap
					synchronized (snap) {
						// Merging under the snapshot's lock keeps concurrent samples for one MO
						// from interleaving; a rejected sample (duplicate, expired or empty) stops
						// here before anything is stored.
						boolean update = updateSnap(snap, perf, mode);
						if (!update) {
							if (logger.isDebugEnabled()) {
								logger.debug("not update Snap with moId:" + perf.getMoId());
							}
							return null;
						}
					}
				}
			}

			/** 存储性能 */
			synchronized (updateTime) {
				// Uses the MO's store period, or the type's when the MO's is 0. The unit is
				// seconds, since TempList.close multiplies it by 1000; zero or less stores every
				// sample at once.
				int storePeriod = (mo.getStorePeriod() == 0) ? mo.getType().getStorePeriod() : mo
						.getStorePeriod();
				if (storePeriod <= 0) {
					try {
						// 实时存储
						Performance p = new Performance(perf.getMoId(), (Table) perf.getTable().clone(),
								perf.getBeginTime(), perf.getEndTime());
						// The sample's table is cloned, its names set to the type's performance
						// names and then changed to its field names, so the sample's own table is
						// left as it was.
						p.setNames(mo.getType().getPerfNames());
						p.changeNames(mo.getType().getPerfFields());
						if (logger.isDebugEnabled()) {
							logger.debug("realtime save whit moId:" + p.getMoId() + "\n" + p.getTable());
						}
						int storeMode = (mo.getMaxStoreTime() == 0) ? mo.getType().getMaxStoreTime()
								: mo.getMaxStoreTime();
						// For a type without a primary key, a sample that repeats the last stored
						// begin and end replaces that row; for BC data, the database check
						// decides. For example, after storing 600,000–900,000, the same pair is an
						// update, while 900,000–1,200,000 is an insert.
						boolean update = isBC ? bcUpdate : (((perf.getBeginTime() == updateTime.startTime) && (perf
								.getEndTime() == updateTime.endTime)) && (!mo.getType().isPrimaryKey()));
						p.setTestId(perf.getTestId());
						boolean store = storePerformance(p, storeMode, update);
						// Only a successful insert moves the recorded period forward.
						if (!update && store) {
							updateTime.endTime = perf.getEndTime();
							updateTime.startTime = perf.getBeginTime();
						}
					} catch (Exception ex) {
						// Storage failures are logged and do not undo the snapshot update.
						logger.error("", ex);
					}
				} else if (mo.getType().getPerfNames().length != 0) {
					// 统计计算后再存储.
					TempList tempPerf = null;
					// Types without performance names are not aggregated. The TempList is created
					// on first use under the map lock, and add itself synchronizes on the list.
					synchronized (tempPerfs) {
						tempPerf = tempPerfs.get(perf.getMoId());
						if (tempPerf == null) {
							tempPerf = new TempList();
							tempPerfs.put(perf.getMoId(), tempPerf);
						}
					}
					// 存储
					Performance p = tempPerf.add(perf, mo, storePeriod);
					// add returns the finished previous period when this sample crosses its end,
					// and null otherwise; a finished period is always inserted.
					if (p != null) {
						if (logger.isDebugEnabled()) {
							logger.debug("period save with moId:" + p.getMoId() + "\n" + p.getTable());
						}
						int storeMode = (mo.getMaxStoreTime() == 0) ? mo.getType().getMaxStoreTime()
								: mo.getMaxStoreTime();
						try {
							p.setTestId(perf.getTestId());
							storePerformance(p, storeMode, false);
						} catch (SQLException ex) {
							logger.error(ex.getMessage(), ex);
						}
					}
				}
			}
		}
		return snap;
	}

	/**
	 * Fills a new snapshot from a clone of the sample's table standardized to the type's names. A
	 * column's time is the sample's time only when the sample reported that name, and 0 otherwise.
	 * An unknown MO leaves snap unfilled.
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
		//按类型上定义的性能名标准化表头，未上报的性能值为空
		table.standard(names);

		long[] times = new long[table.getHead().length];
		for (int i = 0; i < times.length; i++) {
			times[i] = 0;
			for (int j = 0; j < perf.getNames().length; j++) {
				//只有当前对应的性能名确实接受到了值，才记录对应的时间
				if (names[i].equals(perf.getNames()[j])) {
					times[i] = perf.getTime();
				}
			}
		}
		snap.setPerformanceInfo(perf.getMoId(), table, times);
	}

	// snap : 需要被更新的目标快照
	// src : 刚刚获取到的性能
	// 就是将结果实际写入到snap
	public boolean updateSnap(PerformanceInfo snap, Performance src, int mode) {
		// Updates across MOs, updates without permission bits and updates for unknown MOs are
		// refused with false.
		if (!snap.getMoId().equals(src.getMoId())) {
			logger.error("不是同一个对象，无法更新");
			return false;
		}
		if ((mode & 0x111) == 0) {
			logger.error("not permission");
			return false;
		}
		MoInfo mo = cm.findMoById(snap.getMoId());
		if (mo == null) {
			logger.error("not found mo");
			return false;
		}
		//当前要更新的snap时间最晚的那个时间
		long snapTime = getSnapTime(snap, src.getNames());
		//两个时间至少也应该比当前的snap中其它时间都靠后
		if ((snapTime > src.getBeginTime()) || (snapTime > src.getEndTime())) {
			// A sample that starts or ends before the latest time already held for any of its
			// columns is expired. With 1000 held, 900–1200 is expired, 1000–1300 is caught as a
			// duplicate below and 1100–1400 is accepted.
			if (throwExWhenDataExpired) {
				throw new BaseException("过期数据,目前endTime=" + snapTime + ",采集过来的 Performance="
						+ src);
			}
			logger.error("过期数据,目前endTime=" + snapTime + ",采集过来的 Performance=" + src);
			return false;
		}
		//重复数据
		if ((snapTime == src.getBeginTime()) || (snapTime == src.getEndTime())) {
			logger.warn("重复数据,time=" + snapTime + ",对象" + mo);
			return false;
		}

		List pms = mo.getType().getPerformances();
		int key = -1;
		String[] perfNames = new String[pms.size()];
		for (int i = 0; i < pms.size(); i++) {
			perfNames[i] = ((PerformanceMetadata) pms.get(i)).getName();
			// key is the type's primary-key position in the standardized head, or -1.
			if (perfNames[i].equals(mo.getType().getPrimaryKey())) {
				key = i;
			}
		}
		
		// A sample that reports no names leaves the snapshot as it is.
		if (src.getNames().length == 0) {
			logger.info("not update performance values");
			return false;
		}
		
		long[] times = snap.getTimes();
		Table tSnap = snap.getTable();
		//按类型定义的性能名标准化快照表头，并按新位置调整时间
		int[] newPositions = tSnap.standard(perfNames);
		// newPositions[i] is the new position of old column i, or negative when that column was dropped.
		// The times move along with it so each time stays with its column.
		if (newPositions != null) {
			long[] newTimes = new long[tSnap.getHead().length];
			for (int i = 0; i < newPositions.length; i++) {
				if (newPositions[i] >= 0) {
					newTimes[newPositions[i]] = times[i];
				}
			}
			times = newTimes;
		}
		// After standardizing, times is fitted to the type's column count: values that fit are
		// copied, and new columns start at 0.
		if (times.length != perfNames.length) {
			long[] newTimes = new long[perfNames.length];
			for (int i = 0; i < times.length; i++) {
				if (i < newTimes.length) {
					newTimes[i] = times[i];
				}
			}
			times = newTimes;
		}

		Table tSrc = src.getTable();
		// index[i] is the standardized position of the sample's column i, or negative when the
		// type has no such column.
		int[] index = tSrc.standard(perfNames);
		// Both tables carry the same key position before they are merged.
		tSrc.setKey(key);
		
		tSnap.updateTable(tSrc, mode);
		
		if (index != null) {
			for (int i = 0; i < index.length; i++) {
				if (index[i] >= 0) {
					try {
						// Only the columns the sample supplied take its time; the others keep
						// theirs.
						times[index[i]] = src.getTime();
					} catch (RuntimeException e) {
						// Logs the names, times, both position maps and the head, then rethrows
						// the original exception.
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
			// Without a position map, every column takes the sample's time.
			for (int i = 0; i < times.length; i++) {
				times[i] = src.getTime();
			}
		}
		// Written back because standardizing or resizing may have replaced the array.
		snap.setTimes(times);
		return true;
	}

	/**
	 * 获取快照中最晚的性能更新时间
	 * 
	 * @param snap
	 *            快照
	 * @param heads
	 *            需要检测的头
	 * 
	 * @return 快照中最晚的性能更新时间
	 */
	private long getSnapTime(PerformanceInfo snap, String[] heads) {
		// Takes the largest end time among the snapshot columns named in heads, skipping the key
		// column. Names missing from the snapshot add nothing, so 0 means no overlap. For example,
		// names [id, cpu, mem] with key 0 and heads [id, cpu] look only at cpu.
		long snapTime = 0;
		for (int i = 0; i < heads.length; i++) {
			//跳过主键列
			if ((snap.getTable().getKey() < 0)
					|| !snap.getNames()[snap.getTable().getKey()].equals(heads[i])) {
				for (int j = 0; j < snap.getNames().length; j++) {
					if (j == snap.getTable().getKey()) {
						continue;
					}
					if (heads[i].equals(snap.getNames()[j])) {
						snapTime = Math.max(snapTime, snap.getEndTimes()[j]);
						break;
					}
				}
			}
		}
		return snapTime;
	}

	/**
	 * @param source
	 *            the source to set
	 */
	public void setSource(DataSource source) {
		this.source = source;
	}

	/**
	 * @param cm
	 *            the cm to set
	 */
	public void setCm(ConfigManager cm) {
		this.cm = cm;
	}

	/**
	 * @param snapFileName
	 *            快照文件名
	 */
	public void setSnapFileName(String snapFileName) {
		this.snapFileName = snapFileName;
	}

	/**
	 * @param tempPerfFileName
	 *            临时性能文件名
	 */
	public void setTempPerfFileName(String tempPerfFileName) {
		this.tempPerfFileName = tempPerfFileName;
	}

	/**
	 * 当发现数据过期时，是否抛出异常。如果不抛出异常，只是记录日志
	 * 
	 * @param throwExWhenDataExpired
	 *            缺省为抛出
	 */
	public void setThrowExWhenDataExpired(boolean throwExWhenDataExpired) {
		this.throwExWhenDataExpired = throwExWhenDataExpired;
	}

	/**
	 * @param perf
	 *            需要进行存储的性能
	 * @param mode
	 *            存储的模式
	 * @param update
	 *            该数据是否已经被写入到数据表中去
	 */
	private boolean storePerformance(Performance perf, int mode, boolean update) throws SQLException {
		// With update, the first row is written over the stored row with the same MO, start, end
		// and day, month or test id; otherwise rows are inserted.
		if (update) {
			return storeUpdate(perf, mode);
		}
		return storeInsert(perf, mode);
	}

	/**
	 * Builds an UPDATE that sets only the fields whose first-row value is non-null, matched on the
	 * partition column, MO id, start and end; other rows are ignored. The table follows mode as in
	 * storeInsert, and test data goes to SYSM_TD_PERFORMANCE.
	 */
	private boolean storeUpdate(Performance perf, int mode) throws SQLException {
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
		} else {
			// mode 1 means the day table, partitioned by day of month; otherwise the month number
			// is the partition value.
			if (mode == 1) {
				sql = new StringBuffer(
						"update /*+ INDEX(SYSM_RD_PERF_DAY IDX_SYSM_RD_PERF_DAY_ID_TIME) */ "
								+ "SYSM_RD_PERF_DAY set ");
			} else {
				sql = new StringBuffer(
						"update /*+ INDEX(SYSM_RD_PERFORMANCE IDX_SYSM_RD_PERFORMANCE_ID_TIME) */ "
								+ "SYSM_RD_PERFORMANCE set ");
			}
		}
		boolean first = true;
		Object[][] values = perf.getValues();
		for (int i = 0; i < fields.length; i++) {
			// The SET list here and the bound values below skip the same null cells, which keeps
			// placeholders and parameters aligned.
			if (values[0][i] == null) {
				continue;
			}
			if (first) {
				sql.append(fields[i]).append("=?");
				first = false;
			} else {
				sql.append(",").append(fields[i]).append("=?");
			}
		}
		if (perf.isTest()) {
			sql.append(" where test_id=? and mo_id=? and time=? and endTime=?");
		} else {
			if (mode == 1) {
				sql.append(" where day=? and mo_id=? and time=? and endTime=?");
			} else {
				sql.append(" where month=? and mo_id=? and time=? and endTime=?");
			}
		}

		Connection con = null;
		PreparedStatement ps = null;
		try {
			con = source.getConnection();
			ps = con.prepareStatement(sql.toString());
			GregorianCalendar gc = new GregorianCalendar();
			long time = perf.getTime();
			long endTime = perf.getEndTime();
			boolean nullLine = true;
			for (int k = 0; k < values[0].length; k++) {
				if ((values[0][k] != null) && (values[0][k].toString().length() != 0)) {
					nullLine = false;
					break;
				}
			}
			// An all-null or all-empty first row updates nothing and reports false.
			if (nullLine) {
				return false;
			}

			gc.setTimeInMillis(time);
			int s = 1;
			for (int k = 0; k < values[0].length; k++) {
				Object v = values[0][k];
				if (v == null) {
					continue;
				}
				if (v instanceof Date) {
					// Dates are stored as their millisecond value in text form.
					v = "" + ((Date) v).getTime();
				}
				ps.setString(s, v.toString());
				s++;
			}
			if (perf.isTest()) {
				ps.setString(s, perf.getTestId());
			} else {
				if (mode == 1) {
					// A start on 5 March binds day 5 in day mode, or month 3 otherwise, both taken
					// in the default time zone.
					ps.setInt(s, gc.get(GregorianCalendar.DAY_OF_MONTH));
				} else {
					ps.setInt(s, gc.get(GregorianCalendar.MONTH) + 1);
				}
			}
			ps.setString(s + 1, perf.getMoId());
			ps.setTimestamp(s + 2, new Timestamp(time));
			ps.setTimestamp(s + 3, new Timestamp(endTime));

			int count = ps.executeUpdate();
			if (logger.isInfoEnabled()) {
				logger.info("update data,sql=" + sql + ",day/month=" + gc.get(GregorianCalendar.DATE)
						+ "/" + (gc.get(GregorianCalendar.MONTH) + 1) + ",moId=" + perf.getMoId()
						+ "count=" + count);
			}
			// Returns true once the statement ran, whatever count it reports.
			return true;
		} catch (SQLException ex) {
			logger.error("", ex);
			throw ex;
		} finally {
			BeanUtil.closeResource(ps, con);
		}
	}

	/**
	 * Inserts one row per non-empty table line in a single batch. The first five placeholders are
	 * mo_id, time, endtime, the partition value (day, month or test id) and entry_time. The field
	 * values follow from position 6, in the order of perf.getNames().
	 */
	private boolean storeInsert(Performance perf, int mode) throws SQLException {
		String[] fields = perf.getNames();
		if (fields.length == 0) {
			return false;
		}

		StringBuffer sql = null;
		if (perf.isTest()) {
			sql = new StringBuffer("insert into SYSM_TD_PERFORMANCE(mo_id,time,endtime,test_id,entry_time");
		} else {
			if (mode == 1) {
				sql = new StringBuffer("insert into SYSM_RD_PERF_DAY(mo_id,time,endtime,day,entry_time");
			} else {
				sql = new StringBuffer("insert into SYSM_RD_PERFORMANCE(mo_id,time,endtime,month,entry_time");
			}
		}
		StringBuffer end = new StringBuffer(") values(?,?,?,?,?");
		for (int i = 0; i < fields.length; i++) {
			sql.append(",").append(fields[i]);
			end.append(",?");
		}
		sql.append(end).append(")");
		Connection con = null;
		PreparedStatement ps = null;
		try {
			con = source.getConnection();
			ps = con.prepareStatement(sql.toString());
			GregorianCalendar gc = new GregorianCalendar();
			long time = perf.getTime();
			long endTime = perf.getEndTime();
			Object[][] values = perf.getValues();
			boolean addBatch = false;
			for (int j = 0; j < values.length; j++) {
				boolean nullLine = true;
				for (int k = 0; k < values[j].length; k++) {
					if ((values[j][k] != null) && (values[j][k].toString().length() != 0)) {
						nullLine = false;
						break;
					}
				}
				if (nullLine) {
					continue;
				}
				ps.setString(1, perf.getMoId());
				ps.setTimestamp(2, new Timestamp(time));
				ps.setTimestamp(3, new Timestamp(endTime));
				gc.setTimeInMillis(time);
				if (perf.isTest()) {
					ps.setString(4, perf.getTestId());
				} else {
					if (mode == 1) {
						ps.setInt(4, gc.get(GregorianCalendar.DAY_OF_MONTH));
					} else {
						ps.setInt(4, gc.get(GregorianCalendar.MONTH) + 1);
					}
				}
				ps.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
				for (int k = 0; k < values[j].length; k++) {
					Object v = values[j][k];
					if (v == null) {
						// Null cells become empty strings, so every field column gets a value.
						v = "";
					}
					if (v instanceof Date) {
						v = "" + ((Date) v).getTime();
					}
					// A line needs exactly one cell per field to fill the placeholders built
					// above.
					ps.setString(6 + k, v.toString());
				}
				ps.addBatch();
				addBatch = true;
			}
			// Every line was empty, so nothing executes and false is returned.
			if (!addBatch) {
				return false;
			}
			ps.executeBatch();
			return true;
		} catch (SQLException ex) {
			logger.error("[sql]:" + sql, ex);
			throw ex;
		} finally {
			BeanUtil.closeResource(ps, con);
		}
	}

	// 执行通知接口和单个快照的事件监听功能
	private void fireUpdateSnap(PerformanceInfo snap, String[] head) {
		// Publishes one snapshot with its head; the last argument is false for a test snapshot.
		if ((snap != null) && passEventFilter(snap)) {
			this.eventCenter.publishEvent(PERFORMANCE_TOPIC, new PerformanceEvent(PERFORMANCE_EVENT_SOURCE,
					new PerformanceInfo[] {
						snap
					}, new String[][] {
						head
					}), !snap.isTest());
		}
	}

	// 执行通知接口和多个快照的事件监听功能
	private void fireUpdateSnaps(PerformanceInfo[] snaps, String[][] heads) {
		if ((null == snaps) || (snaps.length == 0)) {
			return;
		}

		// 过滤被禁止类型的快照
		List<PerformanceInfo> infoList = new ArrayList<PerformanceInfo>();
		List<String[]> headList = new ArrayList<String[]>();
		// Snapshots and heads are filtered together so that they stay paired by index.
		for (int i = 0; i < snaps.length; i++) {
			// 投递过滤
			if (passEventFilter(snaps[i])) {
				infoList.add(snaps[i]);
				headList.add(heads[i]);
			}
		}

		if (infoList.size() > 0) {
			PerformanceInfo[] infoArray = new PerformanceInfo[infoList.size()];
			String[][] headArray = new String[headList.size()][];

			// 将List转换为数组，放入事件中.
			infoList.toArray(infoArray);
			headList.toArray(headArray);
			// The test flag of the first remaining snapshot stands for the whole event.
			this.eventCenter.publishEvent(PERFORMANCE_TOPIC, new PerformanceEvent(PERFORMANCE_EVENT_SOURCE,
					infoArray, headArray), !infoArray[0].isTest());
		}
	}

	/**
	 * @see PerformanceManager#storePerformance(Object, int)
	 */
	public void storePerformance(Object store, int period) throws SQLException {
		// A MetadataInfo stores every MO of its type that has no period of its own, an MoInfo
		// stores just that MO, and anything else is only logged.
		if (store instanceof MetadataInfo) {
			storePerformanceByType(((MetadataInfo) store).getType(), period);
		} else if (store instanceof MoInfo) {
			storePerformanceByMo((MoInfo) store, period);
		} else {
			logger.warn("unknown Object:" + store);
		}
	}

	/**
	 * @see PerformanceManager#storePerformanceByType(String, int)
	 */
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
	 * @see PerformanceManager#storePerformanceByMo(String, int)
	 */
	public void storePerformanceByMo(String moId, int period) throws SQLException {
		if (logger.isDebugEnabled()) {
			logger.debug("store Performance by Mo:" + moId);
		}
		// An unknown id throws BaseException instead of returning quietly.
		MoInfo mo = cm.findMoById(moId);
		if (mo == null) {
			throw new BaseException("mo not found");
		}
		storePerformanceByMo(mo, period);
	}

	/**
	 * @param mo
	 *            需要存储的对象
	 * @param period
	 *            需要存储的周期
	 */
	public void storePerformanceByMo(MoInfo mo, int period) throws SQLException {
		// period comes in milliseconds from StoreTask. A period that has ended without a report
		// to close it is stored here, as TempList.add would store it.
		TempList tempPerf = null;
		synchronized (tempPerfs) {
			tempPerf = tempPerfs.get(mo.getId());
		}
		// Dividing by 1000 gives the seconds close expects (300,000 ms becomes 300); an MO with no
		// TempList has nothing to store.
		Performance p = (tempPerf == null) ? null : tempPerf.close(mo, period / 1000, System.currentTimeMillis());
		if (p != null) {
			int storeMode = (mo.getMaxStoreTime() == 0) ? mo.getType().getMaxStoreTime() : mo.getMaxStoreTime();
			// A closed period is inserted, as in the reporting path.
			storePerformance(p, storeMode, false);
		}
	}

	/**
	 * @see PerformanceManager#addPerformanceProcess(PerformanceProcess)
	 */
	public void addPerformanceProcess(PerformanceProcess process) {
		// Gives the process the config manager, then inserts it before the first process of higher
		// grade, so equal grades keep their insertion order. For example, with grades [1, 3, 3], a
		// new 2 goes to index 1 and a new 3 goes to the end.
		process.setCm(cm);
		for (int i = 0; i < processes.size(); i++) {
			PerformanceProcess pp = (PerformanceProcess) processes.get(i);
			if (process.getGrade() < pp.getGrade()) {
				processes.add(i, process);
				return;
			}
		}
		processes.add(process);
	}

	/**
	 * @see PerformanceManager#getAllPerformanceProcesses()
	 */
	public PerformanceProcess[] getAllPerformanceProcesses() {
		PerformanceProcess[] processes = new PerformanceProcess[this.processes.size()];
		this.processes.toArray(processes);
		return processes;
	}

	/**
	 * Running aggregates for one MO's open storage period. last holds the latest raw value per
	 * cell, and sum, count, min and max hold NumberValue cells; all five share one head and key.
	 * The list is serialized with tempPerfs across restarts.
	 */
	private static class TempList implements Serializable {

		// 最后性能时间
		private long lastPeriodTime = 0;

		private Table sum = null;

		private Table count = null;

		private Table min = null;

		private Table max = null;

		private Table last = null;

		private static final Category logger = Category.getInstance(TempList.class);

		public TempList() {
		}

		/**
		 * Closes the open period once time reaches its end: returns its aggregated Performance and
		 * clears the tables, or null while the period is open. A report closes it in add, and the
		 * scheduled store closes it when no report comes.
		 */
		public synchronized Performance close(MoInfo mo, int period, long time) {
			// period arrives in seconds and is turned into milliseconds here.
			period *= 1000;
			Performance p = null;
			// The very first call closes at once because lastPeriodTime is 0, but with no data yet
			// it returns null and only sets the boundary.
			if ((lastPeriodTime + period) <= time) {
				// The boundary is time rounded down to a multiple of period: a period of 300 s and
				// a time of 1,000,123,456 ms give endTime 999,900,000.
				long endTime = (time / period) * period;
				if (last != null) {
					// getPerformance uses lastPeriodTime as the start, so it runs before
					// lastPeriodTime moves to endTime.
					p = getPerformance(mo, endTime);
					sum.clear();
					count.clear();
					max.clear();
					min.clear();
					last.clear();
				}
				lastPeriodTime = endTime;
			}
			return p;
		}

		public synchronized Performance add(Performance perf, MoInfo mo, int period) {
			// The previous period is closed before this sample is added, so the sample counts
			// toward the new period.
			Performance p = close(mo, period, perf.getTime());

			// 初始化基本数据
			int[] index = new int[perf.getNames().length];
			String[] head = null;
			// The first sample sets the head of all five tables from its names, each with its own
			// copy of the array, together with its key.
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
				// Later samples extend the head with any new names, and index maps each sample
				// column to its position.
				head = getAllHeads(last.getHead(), perf.getNames(), index);
				String oldKey = (last.getKey() < 0) ? "" : last.getHead()[last.getKey()];
				String newKey = (perf.getTable().getKey() < 0) ? "" : perf.getNames()[perf.getTable()
						.getKey()];
				// A changed key column clears all five tables and gives them the new key's mapped
				// position, or -1 when the sample has no key.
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

			// Without a key, only the sample's first row is aggregated.
			if (last.getKey() < 0) {
				for (int i = 0; i < perf.getNames().length; i++) {
					// 设置属性值
					Object obj = perf.getTable().getCell(0, i);
					if (obj == null) {
						continue;
					}
					updateCell(null, index[i], obj);
				}
			} else {
				for (int i = 0; i < perf.getTable().getRow(); i++) {
					int keyIndex = perf.getTable().getKey();
					Object key = perf.getTable().getCell(i, keyIndex);
					for (int j = 0; j < perf.getNames().length; j++) {
						// The key column is copied as it is into every table instead of being
						// aggregated.
						if (index[j] == last.getKey()) {
							// 处理key值
							last.setCell(key, index[j], key);
							sum.setCell(key, index[j], key);
							max.setCell(key, index[j], key);
							min.setCell(key, index[j], key);
							count.setCell(key, index[j], key);
							continue;
						}
						// 设置属性值
						Object obj = perf.getTable().getCell(i, j);
						if (obj == null) {
							continue;
						}
						updateCell(key, index[j], obj);
					}
				}
			}
			return p;
		}

		/**
		 * last always receives the value, but only values that parse as numbers update sum, min,
		 * max and count. For example, "5", "7" and "n/a" leave sum 12, min 5, max 7, count 2 and
		 * last "n/a".
		 */
		private void updateCell(Object key, int index, Object obj) {
			// 设置原始值
			last.setCell(key, index, obj);

			double d = 0;
			try {
				// 解析数值,非数值不参与统计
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

			// 设置最小值
			NumberValue nmin = (NumberValue) min.getCell(key, index);
			if (nmin == null) {
				nmin = new NumberValue(d);
				min.setCell(key, index, nmin);
			} else {
				nmin.value = Math.min(d, nmin.value);
			}

			// 设置最大值
			NumberValue nmax = (NumberValue) max.getCell(key, index);
			if (nmax == null) {
				nmax = new NumberValue(d);
				max.setCell(key, index, nmax);
			} else {
				nmax.value = Math.max(d, nmax.value);
			}

			// 设置次数
			NumberValue ncount = (NumberValue) count.getCell(key, index);
			if (ncount == null) {
				ncount = new NumberValue(1);
				count.setCell(key, index, ncount);
			} else {
				ncount.value += 1;
			}
		}

		/**
		 * Fills index with the position of each sample name in h and appends unknown names at the
		 * end, returning null when every name is known. For example, h [cpu, mem] with names [mem,
		 * disk] gives index [1, 2] and head [cpu, mem, disk].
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
			int j = h.length;
			for (int i = 0; i < index.length; i++) {
				if (index[i] == -1) {
					back[j] = perfHead[i];
					index[i] = j;
					j++;
				}
			}
			return back;
		}

		/**
		 * Numbers convert directly; anything else goes through Double.parseDouble on its text,
		 * which throws for non-numeric input.
		 */
		private double parseNumber(Object obj) throws NumberFormatException {
			if (obj instanceof Number) {
				return ((Number) obj).doubleValue();
			}
			return Double.parseDouble(obj.toString());
		}

		/**
		 * Builds the finished period as a table headed by the type's field names, with one line
		 * when there is no key and one line per key in last otherwise. Cells come from the
		 * aggregates found through index, and the result spans lastPeriodTime to endTime under the
		 * MO's dot id.
		 */
		private Performance getPerformance(MoInfo mo, long endTime) {
			byte[] modes = mo.getType().getPerfModes();
			String[] names = mo.getType().getPerfNames();
			String[] field = mo.getType().getPerfFields();
			int[] index = new int[names.length];
			for (int i = 0; i < index.length; i++) {
				// -1 marks a type name that was never reported in this period, so its cell stays
				// null.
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

		/**
		 * Picks each cell by its name's mode: 0 is the average (sum / count), 1 the maximum, 2 the
		 * minimum, 3 the sum, and anything else the last raw value. When no numeric aggregate
		 * exists, the last raw value is used too. For example, sum 30 over count 3 stores "10.0".
		 */
		private void getValue(byte[] modes, int[] index, Table table, Object key, int keyIndex) {
			NumberValue nsum = null;
			NumberValue nmin = null;
			NumberValue nmax = null;
			NumberValue ncount = null;
			for (int i = 0; i < index.length; i++) {
				if (index[i] == -1) {
					continue;
				}
				// The column at keyIndex receives the key itself.
				if (keyIndex == i) {
					table.setCell(key, i, key);
					continue;
				}
				switch (modes[i]) {
				// 求平均值
				case 0:
					nsum = (NumberValue) sum.getCell(key, index[i]);
					ncount = (NumberValue) count.getCell(key, index[i]);
					if (nsum != null) {
						table.setCell(key, i, Double.toString(nsum.value / ncount.value));
					} else {
						table.setCell(key, i, last.getCell(key, index[i]));
					}
					break;
				// 求最大值
				case 1:
					nmax = (NumberValue) max.getCell(key, index[i]);
					if (nmax != null) {
						table.setCell(key, i, Double.toString(nmax.value));
					} else {
						table.setCell(key, i, last.getCell(key, index[i]));
					}
					break;
				// 求最小值
				case 2:
					nmin = (NumberValue) min.getCell(key, index[i]);
					if (nmin != null) {
						table.setCell(key, i, Double.toString(nmin.value));
					} else {
						table.setCell(key, i, last.getCell(key, index[i]));
					}
					break;
				// 求和
				case 3:
					nsum = (NumberValue) sum.getCell(key, index[i]);
					if (nsum != null) {
						table.setCell(key, i, Double.toString(nsum.value));
					} else {
						table.setCell(key, i, last.getCell(key, index[i]));
					}
					break;
				default:
					table.setCell(key, i, last.getCell(key, index[i]));
					break;
				}
			}
		}
	}

	/**
	 * A mutable holder, so sum, min, max and count are changed in place without setting the cell
	 * again; it is Serializable so that it can be written with the tables.
	 */
	private static class NumberValue implements Serializable {
		private NumberValue(double value) {
			this.value = value;
		}

		double value = 0;
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public Map getSnaps() {
		return this.snaps;
	}

	public Map getTempPerfs() {
		return this.tempPerfs;
	}

	// 初始化禁止类型数据
	public void initForbidenTypes() {
		// A new set is filled and then copied in under the set's lock, so readers never see a partly
		// loaded set. On failure the previous set stays.
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;// 创建一个结果集对象
		String sql = " SELECT * FROM SYSM_CD_FORBIDEN_TYPE  ORDER BY FORBIDEN_TYPE ";

		HashSet<String> result = new HashSet<String>();

		try {
			con = source.getConnection();
			ps = con.prepareStatement(sql.toString());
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
		} finally {
			BeanUtil.closeResource(rs, ps, con);
		}
	}

	public ArrayList<ForbidenTypeInfo> getAllForbidenTypes() {
		// Reads every forbidden-type row with its time, user and allowed MOs; on failure, the rows
		// read so far are returned.
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;// 创建一个结果集对象
		String sql = " SELECT * FROM SYSM_CD_FORBIDEN_TYPE ORDER BY FORBIDEN_TYPE ";
		ArrayList<ForbidenTypeInfo> result = new ArrayList<ForbidenTypeInfo>();

		try {
			con = source.getConnection();
			ps = con.prepareStatement(sql.toString());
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

	public boolean getForbidenTypeByType(String type) {
		// True when a row with this type exists; a query error answers false.
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;// 创建一个结果集对象
		String sql = " SELECT * FROM SYSM_CD_FORBIDEN_TYPE WHERE FORBIDEN_TYPE = ? ";

		try {
			con = source.getConnection();
			ps = con.prepareStatement(sql.toString());
			ps.setString(1, type);
			rs = ps.executeQuery();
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

	public int addForbidenType(String type, String moIds) {
		// Returns -1 when the type is already stored, and otherwise the insert count. A success
		// adds the type to the local set and broadcasts create op 0, so that other nodes add it
		// too.
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;// 创建一个结果集对象
		int result = 0;

		// 类型已存在时不再添加
		if (getForbidenTypeByType(type)) {
			return -1;
		}

		String sql = " INSERT INTO  SYSM_CD_FORBIDEN_TYPE ( FORBIDEN_TYPE, ADD_TIME, OPER_USER, ALLOWED_MO ) VALUES ( ?, ?, ?, ? )";

		// The operating user comes from the current Context; a missing user makes getId throw
		// inside the try, which is logged and answered 0.
		User user = (User) Context.getContext().getAttribute(Context.USER);
		try {
			con = source.getConnection();
			ps = con.prepareStatement(sql.toString());
			ps.setString(1, type);
			ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			ps.setString(3, user.getId());
			ps.setString(4, moIds);

			result = ps.executeUpdate();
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

	public int updateForbidenType(String type, String moIds) {
		// Returns -1 for an unknown type; otherwise the same type is written back with a new time,
		// user and allowed MOs.
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;// 创建一个结果集对象
		int result = 0;
		String sql = " UPDATE  SYSM_CD_FORBIDEN_TYPE set FORBIDEN_TYPE = ?,  ADD_TIME = ?, OPER_USER = ?, ALLOWED_MO = ? WHERE FORBIDEN_TYPE = ? ";
		// 类型不存在时无法更新
		if (!getForbidenTypeByType(type)) {
			return -1;
		}
		try {
			User user = (User) (Context.getContext().getAttribute(Context.USER));
			con = source.getConnection();
			ps = con.prepareStatement(sql.toString());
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

		// 通过消息通知，刷新全部节点.
		if (result > 0) {
			// On success, the local set is reloaded from the table, and then other nodes are told
			// with op 1.
			initForbidenTypes();

			messageSend(RULETYPE + " " + OP_FORBIDENTYPE_UPDATE + " " + type, type);
		}
		return result;
	}

	public int deleteForbidenType(String type) {
		// Removes the row and the local entry and broadcasts op 2; when no row matches, the count
		// is 0 and nothing is sent.
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;// 创建一个结果集对象
		int result = 0;
		String sql = " DELETE FROM SYSM_CD_FORBIDEN_TYPE WHERE FORBIDEN_TYPE = ? ";

		try {
			con = source.getConnection();
			ps = con.prepareStatement(sql.toString());
			ps.setString(1, type);

			result = ps.executeUpdate();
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
	 * @param key
	 *            消息的标志
	 * @param message
	 *            需要发送的信息
	 */
	public void messageSend(String key, Object message) {
		// Sends nothing without a message center or with a null message; every key goes to the one
		// rule topic.
		if (null != messageCenter) {
			if (null != message) {
				logger.debug(new StringBuffer().append("发送信息: key=").append(key));
				messageCenter.publishMessage(MESSAGETOPIC, key, message);
			}
		}
	}

	// 执行投递过滤，禁止类型的对象不发送性能事件
	private boolean passEventFilter(PerformanceInfo snap) {
		// Snapshots of unknown MOs are filtered out, as well as those whose type name is in
		// forbidenTypes.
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

		if (logger.isDebugEnabled() && !result) {
			logger.debug("类型[" + type + "]上的性能事件发送已被禁止");
		}

		return result;
	}

	/**
	 * Per-test-id counterparts of snaps, moObjects and tempPerfs; they are created on first use,
	 * dropped by removeTestCache and not written to file.
	 */
	private Map<String, Map<String, PerformanceInfo>> testSnaps = new ConcurrentHashMap<String, Map<String, PerformanceInfo>>();

	private Map<String, Map<String, UpdateTime>> testMoObjects = new HashMap<String, Map<String, UpdateTime>>();

	private Map<String, Map<String, TempList>> testTempPerfs = new HashMap<String, Map<String, TempList>>();

	public Map<String, PerformanceInfo> getTestSnaps(String testId) {
		// Get-or-create under the outer map's lock, so concurrent first calls for one test id
		// share one inner map.
		synchronized (testSnaps) {
			if (testSnaps.containsKey(testId)) {
				return testSnaps.get(testId);
			} else {
				Map<String, PerformanceInfo> map = new ConcurrentHashMap<String, PerformanceInfo>();
				testSnaps.put(testId, map);
				return map;
			}
		}
	}

	public void removeTestSnaps(String testId) {
		synchronized (testSnaps) {
			if (testSnaps.containsKey(testId)) {
				testSnaps.remove(testId);
			}
		}
	}

	public Map<String, UpdateTime> getTestMoObjects(String testId) {
		synchronized (testMoObjects) {
			if (testMoObjects.containsKey(testId)) {
				return testMoObjects.get(testId);
			} else {
				Map<String, UpdateTime> map = new HashMap<String, UpdateTime>();
				testMoObjects.put(testId, map);
				return map;
			}
		}
	}

	public void removeTestMoObjects(String testId) {
		synchronized (testMoObjects) {
			if (testMoObjects.containsKey(testId)) {
				testMoObjects.remove(testId);
			}
		}
	}

	public Map<String, TempList> getTestTempPerfs(String testId) {
		synchronized (testTempPerfs) {
			if (testTempPerfs.containsKey(testId)) {
				return testTempPerfs.get(testId);
			} else {
				Map<String, TempList> map = new HashMap<String, TempList>();
				testTempPerfs.put(testId, map);
				return map;
			}
		}
	}

	public void removeTestTempPerfs(String testId) {
		synchronized (testTempPerfs) {
			if (testTempPerfs.containsKey(testId)) {
				testTempPerfs.remove(testId);
			}
		}
	}

	public void removeTestCache(String testId) {
		this.removeTestMoObjects(testId);
		this.removeTestSnaps(testId);
		this.removeTestTempPerfs(testId);
	}

	/**
	 * @return the messageCenter
	 */
	public MessageCenter getMessageCenter() {
		return messageCenter;
	}

	/**
	 * @param messageCenter
	 *            the messageCenter to set
	 */
	public void setMessageCenter(MessageCenter messageCenter) {
		this.messageCenter = messageCenter;
	}

	public PerformanceCacheManager getCacheManager() {
		return cacheManager;
	}

	public void setCacheManager(PerformanceCacheManager cacheManager) {
		this.cacheManager = cacheManager;
	}
}
