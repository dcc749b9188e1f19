package com.ai.toptea.sysm.pm.process;

import java.util.Objects;

/**
 * Names one KPI of one MO; equal names give equal keys.
 */
class MoKpi {

	String kpiName;

	String moId;

	public boolean equals(Object o) {
		return o instanceof MoKpi && Objects.equals(kpiName, ((MoKpi) o).kpiName)
				&& Objects.equals(moId, ((MoKpi) o).moId);
	}

	public int hashCode() {
		return Objects.hash(kpiName, moId);
	}
}
