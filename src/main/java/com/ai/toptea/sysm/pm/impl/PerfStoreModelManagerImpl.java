/*
 * Keeps an in-memory copy of the store-model rows in SYSM_CD_PERFORMANCE_STOREMODEL and answers
 * which performance table a resource type writes to. Two maps form the cache: model id to model,
 * and each type in a model's semicolon-separated types to DEFAULT_TABLENAME plus "_" plus the
 * model's suffix. create, modify and remove change the database first, then the cache through
 * onCreate, onModify or onRemove, and then publish the change on topic so that a listener in
 * another instance can apply the same cache step. init needs the data source set, and it loads
 * before it starts listening.
 */
package com.ai.toptea.sysm.pm.impl;

import com.ai.toptea.sysm.cm.ConfigManager;
import com.ai.toptea.sysm.cm.state.OperationResult;
import com.ai.toptea.sysm.msg.MessageCenter;
import com.ai.toptea.sysm.msg.MessageListener;
import com.ai.toptea.sysm.pm.PerfStoreModel;
import com.ai.toptea.sysm.pm.PerfStoreModelManager;
import com.ai.toptea.sysm.util.BeanUtil;
import com.ai.toptea.sysm.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 模型管理实现类
 */
public class PerfStoreModelManagerImpl implements PerfStoreModelManager {
	private Log logger = LogFactory.getLog(PerfStoreModelManagerImpl.class);

	private Map<String, PerfStoreModel> id2perfStoreModel = new ConcurrentHashMap<String, PerfStoreModel>();
	private Map<String, String> type2tbName = new ConcurrentHashMap<String, String>();
	/**
	 * The maps are concurrent on their own. The lock makes multi-entry updates, such as load's
	 * clear-and-refill or onModify's remove-then-put, appear to readers all at once.
	 */
	private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	private ReentrantReadWriteLock.ReadLock rlock = lock.readLock();
	private ReentrantReadWriteLock.WriteLock wlock = lock.writeLock();

	private DataSource dataSource;
	private ConfigManager configManager;
	private MessageCenter messageCenter;

	public MessageCenter getMessageCenter() {
		return messageCenter;
	}

	public void setMessageCenter(MessageCenter messageCenter) {
		this.messageCenter = messageCenter;
	}

	public static String topic = "sysm.perfStoreMode";

	// 操作类型
	public static final String CREATE = "0";
	public static final String MODIFY = "1";
	public static final String REMOVE = "2";

	/**
	 * Nothing is registered when no message center is set, so this instance then neither receives
	 * changes nor, in publishEvent, sends them.
	 */
	public void createMessageListener() {
		if (messageCenter != null) {
			MessageListener listener = new MyMessageListener();
			messageCenter.addMessageListener(topic, listener);
		}
	}

	class MyMessageListener implements MessageListener {
		private String id;

		public MyMessageListener() {
			id = this.getClass().getName();
		}

		public String getId() {
			return id;
		}

		public void onMessage(Object message) {
		}

		/**
		 * key is the operation code and message is the five-string array built by publishEvent.
		 * For MODIFY, the locally cached model with the same id is passed as the old one so its
		 * stale type entries are dropped. An unknown key builds the model but changes nothing. Any
		 * failure, such as a message that is not a String array, is only logged.
		 */
		public void onMessage(String key, Object message) {
			logger.error("onMessage key:" + key + ", message:" + message);
			if (key != null && key.length() > 0) {
				try {
					String[] values = (String[]) message;
					PerfStoreModel model = new PerfStoreModel();
					model.setId(values[0]);
					model.setModel(values[1]);
					model.setTypes(values[2]);
					model.setSuffix(values[3]);
					model.setDescription(values[4]);
					if (CREATE.equals(key)) {
						onCreate(model);
					} else if (MODIFY.equals(key)) {
						onModify(id2perfStoreModel.get(values[0]), model);
					} else if (REMOVE.equals(key)) {
						onRemove(model);
					}

				} catch (Exception ex) {
					logger.error(ex);
				}
			}
		}

		public String toString() {
			return id;
		}

		/**
		 * The listener takes every keyed message on its topic and ignores unkeyed ones.
		 */
		public boolean accept(String key, Object message) {
			return true;
		}

		public boolean accept(Object message) {
			return false;
		}

		public void refresh() {
		}
	}

	public void init() {
		load();
		createMessageListener();
	}

	/**
	 * Rebuilds both maps from the table under the write lock, so readers never see the cleared
	 * state. The maps are cleared before the query, and if the query fails the error is only
	 * logged and the cache stays empty or partly filled. A row with types host;db and suffix x
	 * maps both host and db to DEFAULT_TABLENAME followed by _x; when two rows list the same type,
	 * the row read later wins.
	 */
	public void load() {
		logger.debug("load...");
		wlock.lock();
		id2perfStoreModel.clear();
		type2tbName.clear();
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			con = dataSource.getConnection();
			ps = con.prepareStatement("select ID, MODEL, TYPES, SUFFIX, DESCRIPTION from SYSM_CD_PERFORMANCE_STOREMODEL");
			rs = ps.executeQuery();
			while (rs.next()) {
				PerfStoreModel pt = new PerfStoreModel();
				pt.setId(rs.getString(1));
				pt.setModel(rs.getString(2));
				pt.setTypes(rs.getString(3));
				pt.setSuffix(rs.getString(4));
				pt.setDescription(rs.getString(5));
				id2perfStoreModel.put(rs.getString(1), pt);
				if (rs.getString(3) != null && rs.getString(3).length() > 0) {
					String[] types = rs.getString(3).split(";");
					for (String type : types) {
						type2tbName.put(type, PerfStoreModel.DEFAULT_TABLENAME + "_" + rs.getString(4));
					}
				}
			}
			logger.debug("load end, id2perfStoreModel size=" + id2perfStoreModel.size()
					+ ", type2perfStoreModel size=" + type2tbName.size());
		} catch (Exception ex) {
			logger.error(ex);
		} finally {
			wlock.unlock();
			BeanUtil.closeResource(rs, ps, con);
		}
	}

	/**
	 * Returns null, not an empty list, when the cache holds no models; otherwise it returns a new
	 * list that the caller can change without touching the cache.
	 */
	public List<PerfStoreModel> getAllPerfStoreModels() {
		rlock.lock();
		try {
			List<PerfStoreModel> list = null;
			if (id2perfStoreModel.size() > 0) {
				list = new ArrayList<PerfStoreModel>();
				list.addAll(id2perfStoreModel.values());
			}
			return list;
		} finally {
			rlock.unlock();
		}
	}

	public PerfStoreModel getPerfStoreModelById(String id) {
		if (id == null || id.length() == 0) {
			return null;
		}
		rlock.lock();
		try {
			return id2perfStoreModel.get(id);
		} finally {
			rlock.unlock();
		}
	}
	
	/**
	 * Tries an exact type match first, then the first cached type that configManager reports as a
	 * base type of the given one, and falls back to DEFAULT_TABLENAME. When several cached types
	 * qualify as base types, the one chosen depends on the map's iteration order.
	 */
	public String getTableNameByType(String type) {
		rlock.lock();
		try {
			if (type2tbName.containsKey(type)) {
				return type2tbName.get(type);
			}
			for (String key : type2tbName.keySet()) {
				if (configManager.isBaseType(key, type)) {
					return type2tbName.get(key);
				}
			}
			return PerfStoreModel.DEFAULT_TABLENAME;
		} finally {
			rlock.unlock();
		}
	}

	/**
	 * Result code 0 carries a reason and 1 means success. Any id already on the model is replaced
	 * by a fresh UUID. If the insert fails, the method returns before the cache or other instances
	 * are touched, so the database and the cache stay in step.
	 */
	public OperationResult create(PerfStoreModel model, String userId) {
		if (model == null) {
			return new OperationResult(0, "模型对象为空", null);
		}
		if (userId == null || userId.length() == 0) {
			return new OperationResult(0, "操作人为空", null);
		}
		// 生成ID
		model.setId(StringUtil.createUUID());
		logger.debug("新增模型，ID：" + model.getId());
		// 更新DB
		Connection con = null;
		PreparedStatement ps = null;

		try {
			con = dataSource.getConnection();
			ps = con.prepareStatement("insert into SYSM_CD_PERFORMANCE_STOREMODEL(ID, MODEL, TYPES, "
					+ "SUFFIX, DESCRIPTION, CREATE_TIME) values(?,?,?,?,?,?)");
			ps.setString(1, model.getId());
			ps.setString(2, model.getModel());
			ps.setString(3, model.getTypes());
			ps.setString(4, model.getSuffix());
			ps.setString(5, model.getDescription());

			ps.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
			ps.executeUpdate();
		} catch (Exception ex) {
			logger.error("新增模型失败：" + ex.getMessage(), ex);
			return new OperationResult(0, "更新数据库失败：" + ex.getMessage(), ex);
		} finally {
			BeanUtil.closeResource(ps, con);
		}
		// 更新cache
		onCreate(model);
		// Published only after the local cache has been updated; the message carries the newly
		// generated id.
		publishEvent(model, CREATE);
		return new OperationResult(1, "操作成功", null);
	}

	private void onCreate(PerfStoreModel model) {
		wlock.lock();
		try {
			// 更新cache
			id2perfStoreModel.put(model.getId(), model);
			String types = model.getTypes();
			if (types != null && types.length() > 0) {
				String[] typeArr = types.split(";");
				for (String type : typeArr) {
					type2tbName.put(type, PerfStoreModel.DEFAULT_TABLENAME + "_" + model.getSuffix());
				}
			}
		} finally {
			wlock.unlock();
		}
	}

	public OperationResult modify(PerfStoreModel model, String userId) {
		if (model == null) {
			return new OperationResult(0, "模型对象为空", null);
		}
		String modelId = model.getId();
		if (modelId == null || modelId.length() == 0) {
			return new OperationResult(0, "模型ID为空", null);
		}
		if (userId == null || userId.length() == 0) {
			return new OperationResult(0, "操作人为空", null);
		}
		// The old model is read before the update so that onModify can remove the type entries it
		// used to claim.
		PerfStoreModel oldModel = id2perfStoreModel.get(modelId);
		if (oldModel == null) {
			return new OperationResult(0, "模型不存在", null);
		}
		// 更新DB
		logger.debug("修改模型，ID：" + modelId);
		Connection con = null;
		PreparedStatement ps = null;
		try {
			con = dataSource.getConnection();
			ps = con.prepareStatement("update SYSM_CD_PERFORMANCE_STOREMODEL set "
					+ "MODEL=?,TYPES=?,SUFFIX=?,DESCRIPTION=?, MODIFY_TIME=? where ID=?");
			ps.setString(1, model.getModel());
			ps.setString(2, model.getTypes());
			ps.setString(3, model.getSuffix());
			ps.setString(4, model.getDescription());

			ps.setTimestamp(5, new Timestamp(System.currentTimeMillis()));

			ps.setString(6, model.getId());
			ps.executeUpdate();
		} catch (Exception ex) {
			logger.error("修改模型失败：" + ex.getMessage(), ex);
			return new OperationResult(0, "更新数据库失败：" + ex.getMessage(), ex);
		} finally {
			BeanUtil.closeResource(ps, con);
		}
		// 更新cache
		onModify(oldModel, model);
		publishEvent(model, MODIFY);
		return new OperationResult(1, "操作成功", null);
	}

	/**
	 * Old types are removed before the new ones are added, so a type present in both keeps its
	 * entry, now pointing at the new suffix. Example: old types a;b and new types b;c leave b and
	 * c mapped and a gone. oldModel is null when a remote MODIFY names an id this instance has not
	 * cached.
	 */
	private void onModify(PerfStoreModel oldModel, PerfStoreModel model) {
		wlock.lock();
		try {
			if (oldModel != null) {
				String types = oldModel.getTypes();
				if (types != null && types.length() > 0) {
					String[] typeArr = types.split(";");
					for (String type : typeArr) {
						type2tbName.remove(type);
					}
				}
			}
			String types = model.getTypes();
			if (types != null && types.length() > 0) {
				String[] typeArr = types.split(";");
				for (String type : typeArr) {
					type2tbName.put(type, PerfStoreModel.DEFAULT_TABLENAME + "_" + model.getSuffix());
				}
			}
			id2perfStoreModel.put(model.getId(), model);
		} finally {
			wlock.unlock();
		}
	}

	public OperationResult remove(String modelId, String userId) {
		if (modelId == null || modelId.length() == 0) {
			return new OperationResult(0, "模型ID为空", null);
		}
		if (userId == null || userId.length() == 0) {
			return new OperationResult(0, "操作人为空", null);
		}
		// The cached model, not the database row, decides which type entries onRemove drops.
		PerfStoreModel model = id2perfStoreModel.get(modelId);
		if (model == null) {
			return new OperationResult(0, "模型不存在", null);
		}
		// 更新DB
		logger.debug("删除模型，ID：" + modelId);
		Connection con = null;
		PreparedStatement ps = null;
		try {
			con = dataSource.getConnection();
			ps = con.prepareStatement("delete from SYSM_CD_PERFORMANCE_STOREMODEL where ID=?");
			ps.setString(1, model.getId());
			ps.executeUpdate();
		} catch (Exception ex) {
			logger.error("删除模型失败：" + ex.getMessage(), ex);
			return new OperationResult(0, "更新数据库失败：" + ex.getMessage(), ex);
		} finally {
			BeanUtil.closeResource(ps, con);
		}
		// 更新cache
		onRemove(model);
		publishEvent(model, REMOVE);
		return new OperationResult(1, "操作成功", null);
	}

	private void onRemove(PerfStoreModel model) {
		wlock.lock();
		try {
			String types = model.getTypes();
			if (types != null && types.length() > 0) {
				String[] typeArr = types.split(";");
				for (String type : typeArr) {
					type2tbName.remove(type);
				}
			}
			id2perfStoreModel.remove(model.getId());
		} finally {
			wlock.unlock();
		}
	}

	/**
	 * The array order must match what onMessage reads: id, model, types, suffix, description.
	 */
	private void publishEvent(PerfStoreModel model, String oper) {
		String[] values = new String[5];
		values[0] = model.getId();
		values[1] = model.getModel();
		values[2] = model.getTypes();
		values[3] = model.getSuffix();
		values[4] = model.getDescription();

		if (messageCenter != null) {
			messageCenter.publishMessage(topic, oper, values);
		}
		logger.debug("publishEvent：" + oper + ", model:" + model.getModel());
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public ConfigManager getConfigManager() {
		return configManager;
	}

	public void setConfigManager(ConfigManager configManager) {
		this.configManager = configManager;
	}
}
