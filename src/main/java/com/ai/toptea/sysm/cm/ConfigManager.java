/*
 * Loads the whole configuration into memory once and answers lookups from it without going back to
 * the database. init reads six tables in a fixed order over one Statement: types first, then their
 * performances and statistics, then MOs, then attributes and connections. Performance rows get
 * their method from createMethod, and MO owners are linked in a second pass. The find methods scan
 * the resulting maps, and findMoByTypeExt and findMoByOwnerMo use isBaseType to walk a type's
 * base-type chain. setDataSource must run before init.
 */
package com.ai.toptea.sysm.cm;

import com.ai.toptea.sysm.cm.method.DivisionPerformanceMethod;
import com.ai.toptea.sysm.cm.method.GatherPerformanceMethod;
import com.ai.toptea.sysm.cm.method.JsPerformanceMethod;
import com.ai.toptea.sysm.util.BeanUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

/**
 * The configuration: types with their performances and statistics, MOs with their owners,
 * attributes and connections, loaded from the SYSM_CD_* and SYSM_RD_* tables by init.
 * A performance with a CALC_METHOD is calculated: "division" with "PM.a,PM.b", "js" with a
 * JavaScript expression, "gather" with "childType,childPerformance,avg|sum|max|min".
 */
public class ConfigManager {

	/**
	 * Only init reads it.
	 */
	private DataSource dataSource;

	/**
	 * Keyed by TYPE, in the order init read the rows; a repeated TYPE replaces the earlier entry
	 * but keeps its original position.
	 */
	private final Map<String, MetadataInfo> metadatas = new LinkedHashMap<String, MetadataInfo>();

	/**
	 * Keyed by MO ID; the SYSM_RD_MO row order fixes the result order of findMoByType,
	 * findMoByTypeExt and findMoByOwnerMo.
	 */
	private final Map<String, MoInfo> moes = new LinkedHashMap<String, MoInfo>();

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public void init() throws SQLException {
		Connection conn = dataSource.getConnection();
		Statement st = conn.createStatement();
		try {
			// Types load first because the performance, statistic and MO rows below look up their
			// TYPE in metadatas, so each TYPE they name must already be loaded here.
			ResultSet rs = st.executeQuery("select * from SYSM_CD_METADATA");
			while (rs.next()) {
				metadatas.put(rs.getString("TYPE"), new MetadataInfo(rs.getString("TYPE"), rs.getString("CAPTION"),
						rs.getString("BASE_TYPE"), rs.getString("PRIMARY_KEY"), rs.getInt("STATISTIC"),
						rs.getInt("STORE_PERIOD"), rs.getInt("MAX_STORE_TIME")));
			}
			// Reusing st works because each new executeQuery closes the previous ResultSet.
			// Sorting by TYPE, SEQ appends each type's performances in SEQ order, which is the
			// order getPerfNames returns.
			rs = st.executeQuery("select * from SYSM_CD_PERFORMANCE order by TYPE, SEQ");
			while (rs.next()) {
				metadatas.get(rs.getString("TYPE")).getPerformances().add(new PerformanceMetadata(
						rs.getString("NAME"), rs.getString("FIELD_NAME"), rs.getByte("STORE_MODE"),
						rs.getInt("STORE_TYPE"), rs.getBoolean("IS_STORE"), rs.getBoolean("IS_STATISTIC"),
						createMethod(rs.getString("CALC_METHOD"), rs.getString("CALC_EXPRESSION"))));
			}
			rs = st.executeQuery("select * from SYSM_CD_STATISTIC order by TYPE, SEQ");
			while (rs.next()) {
				metadatas.get(rs.getString("TYPE")).getStatisticPerformances().add(new StatisticMetadata(
						rs.getString("NAME"), rs.getString("FIELD_NAME"), rs.getInt("MODE"),
						rs.getString("PERFORMANCE_NAME"), rs.getString("METHOD")));
			}
			// Owner ids are kept aside because an owner's row may come after its child's row, so
			// links can only be made once every MO exists.
			Map<String, String> owners = new LinkedHashMap<String, String>();
			rs = st.executeQuery("select * from SYSM_RD_MO");
			while (rs.next()) {
				String id = rs.getString("ID");
				moes.put(id, new MoInfo(id, metadatas.get(rs.getString("TYPE")), rs.getInt("STORE_PERIOD"),
						rs.getInt("MAX_STORE_TIME")));
				owners.put(id, rs.getString("OWNER_ID"));
			}
			for (Map.Entry<String, String> owner : owners.entrySet()) {
				// A null OWNER_ID makes a root MO. An OWNER_ID with no SYSM_RD_MO row also leaves
				// the owner null, because moes.get returns null for it.
				moes.get(owner.getKey()).setOwner(owner.getValue() == null ? null : moes.get(owner.getValue()));
			}
			rs = st.executeQuery("select * from SYSM_RD_MO_ATTRIBUTE");
			while (rs.next()) {
				moes.get(rs.getString("MO_ID")).getAttributes().put(rs.getString("NAME"), rs.getString("VALUE"));
			}
			rs = st.executeQuery("select * from SYSM_RD_CONNECTION");
			while (rs.next()) {
				ConnectionInfo c = new ConnectionInfo(rs.getString("NAME"), rs.getString("FROM_MO_ID"),
						rs.getString("TO_MO_ID"));
				// The same ConnectionInfo goes to both end MOs, and both ids must name loaded MOs.
				// A connection from an MO to itself is listed twice on that MO.
				moes.get(c.getFromMoId()).getConnections().add(c);
				moes.get(c.getToMoId()).getConnections().add(c);
			}
		} finally {
			BeanUtil.closeResource(st, conn);
		}
	}

	/**
	 * A null or unrecognised method name yields null, which makes the performance not calculated.
	 * For "gather", "T, p, sum" splits and trims to type T, performance p and function sum; fewer
	 * than three comma parts throws ArrayIndexOutOfBoundsException.
	 */
	private static PerformanceMethod createMethod(String method, String expression) {
		if ("division".equals(method)) {
			return new DivisionPerformanceMethod(expression);
		}
		if ("js".equals(method)) {
			return new JsPerformanceMethod(expression);
		}
		if ("gather".equals(method)) {
			String[] parts = expression.split(",");
			return new GatherPerformanceMethod(parts[0].trim(), parts[1].trim(), parts[2].trim());
		}
		return null;
	}

	/**
	 * null for an unknown id
	 */
	public MoInfo findMoById(String moId) {
		return moId == null ? null : moes.get(moId);
	}

	/**
	 * The known ones among moIds, in their order; unknown ids are left out.
	 */
	public MoInfo[] findMoesByIds(String[] moIds) {
		List<MoInfo> found = new ArrayList<MoInfo>();
		for (String moId : moIds) {
			MoInfo mo = findMoById(moId);
			if (mo != null) {
				found.add(mo);
			}
		}
		return found.toArray(new MoInfo[found.size()]);
	}

	public MoInfo[] findMoByType(String type) {
		List<MoInfo> found = new ArrayList<MoInfo>();
		for (MoInfo mo : moes.values()) {
			// Matches the exact type only; derived types need findMoByTypeExt.
			if (mo.getType().getType().equals(type)) {
				found.add(mo);
			}
		}
		return found.toArray(new MoInfo[found.size()]);
	}

	/**
	 * The MOs of type and of every type derived from it.
	 */
	public MoInfo[] findMoByTypeExt(String type) {
		List<MoInfo> found = new ArrayList<MoInfo>();
		for (MoInfo mo : moes.values()) {
			if (isBaseType(type, mo.getType().getType())) {
				found.add(mo);
			}
		}
		return found.toArray(new MoInfo[found.size()]);
	}

	/**
	 * The children of the owner whose type is type or derived from it.
	 */
	public MoInfo[] findMoByOwnerMo(String ownerDotId, String type) {
		List<MoInfo> found = new ArrayList<MoInfo>();
		for (MoInfo mo : moes.values()) {
			// Only direct children match, since a grandchild's owner is the child and not
			// ownerDotId. MOs without an owner are skipped.
			if (mo.getOwner() != null && mo.getOwner().getDotId().equals(ownerDotId)
					&& isBaseType(type, mo.getType().getType())) {
				found.add(mo);
			}
		}
		return found.toArray(new MoInfo[found.size()]);
	}

	public MetadataInfo[] findAllMetadata() {
		// Returns a new array on each call, in the order of metadatas.
		return metadatas.values().toArray(new MetadataInfo[metadatas.size()]);
	}

	public Object getMoAttribute(String moId, String attributeName) {
		MoInfo mo = findMoById(moId);
		return mo == null ? null : mo.getAttribute(attributeName);
	}

	/**
	 * True when baseType is type itself or one of its ancestors.
	 */
	public boolean isBaseType(String baseType, String type) {
		// Walks from type up through each base type until a type has no base or its base is not
		// loaded. With C based on B and B based on A, isBaseType("A", "C") is true after three
		// steps, while isBaseType("C", "A") is false. A cycle among base types never ends.
		for (MetadataInfo meta = metadatas.get(type); meta != null; meta = metadatas.get(meta.getBaseType())) {
			if (meta.getType().equals(baseType)) {
				return true;
			}
		}
		return false;
	}
}
