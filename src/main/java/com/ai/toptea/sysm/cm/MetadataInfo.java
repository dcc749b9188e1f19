package com.ai.toptea.sysm.cm;

import java.util.ArrayList;
import java.util.List;

/**
 * An MO type: its performances in column order, its statistics and how it is stored. statistic
 * is a bit mask: 0x1 hourly, 0x10 daily, 0x100 monthly. Store period is in seconds; a max store
 * time of 1 selects the day table.
 */
public class MetadataInfo {

	private final String type;

	private final String caption;

	private final String baseType;

	private final String primaryKey;

	private final int statistic;

	private final int storePeriod;

	private final int maxStoreTime;

	private final List<PerformanceMetadata> performances = new ArrayList<PerformanceMetadata>();

	private final List<StatisticMetadata> statistics = new ArrayList<StatisticMetadata>();

	public MetadataInfo(String type, String caption, String baseType, String primaryKey, int statistic,
			int storePeriod, int maxStoreTime) {
		this.type = type;
		this.caption = caption;
		this.baseType = baseType;
		this.primaryKey = primaryKey;
		this.statistic = statistic;
		this.storePeriod = storePeriod;
		this.maxStoreTime = maxStoreTime;
	}

	public String getType() {
		return type;
	}

	public String getCaption() {
		return caption;
	}

	String getBaseType() {
		return baseType;
	}

	public List getPerformances() {
		return performances;
	}

	public PerformanceMetadata getPerformance(String name) {
		for (PerformanceMetadata p : performances) {
			if (p.getName().equals(name)) {
				return p;
			}
		}
		return null;
	}

	/**
	 * The name of the key performance; null or empty for a keyless type.
	 */
	public String getPrimaryKey() {
		return primaryKey;
	}

	public boolean isPrimaryKey() {
		return primaryKey != null && primaryKey.length() > 0;
	}

	/**
	 * The stored performances' names; getPerfFields and getPerfModes follow the same order.
	 */
	public String[] getPerfNames() {
		List<String> names = new ArrayList<String>();
		for (PerformanceMetadata p : performances) {
			if (p.isStore()) {
				names.add(p.getName());
			}
		}
		return names.toArray(new String[names.size()]);
	}

	public String[] getPerfFields() {
		String[] names = getPerfNames();
		for (int i = 0; i < names.length; i++) {
			names[i] = getPerformance(names[i]).getFieldName();
		}
		return names;
	}

	public byte[] getPerfModes() {
		String[] names = getPerfNames();
		byte[] modes = new byte[names.length];
		for (int i = 0; i < names.length; i++) {
			modes[i] = getPerformance(names[i]).getStoreMode();
		}
		return modes;
	}

	public int getStatistic() {
		return statistic;
	}

	public List getStatisticPerformances() {
		return statistics;
	}

	public StatisticMetadata getStatisticMetadata(String name) {
		for (StatisticMetadata s : statistics) {
			if (s.getName().equals(name)) {
				return s;
			}
		}
		return null;
	}

	public int getStorePeriod() {
		return storePeriod;
	}

	public int getMaxStoreTime() {
		return maxStoreTime;
	}

	public String toString() {
		return "MetadataInfo[" + type + "]";
	}
}
