package com.ai.toptea.sysm.cm;

/**
 * Weights for a weighted mean, one per slot, from a comma-separated list; missing or empty
 * weights count 1. Example: size 3 and "2,,0.5" give {2, 1, 0.5}.
 */
public class StatisticMethod {

	private final float[] powers;

	public StatisticMethod(int size, String method) {
		powers = new float[size];
		String[] weights = method == null ? new String[0] : method.split(",");
		for (int i = 0; i < size; i++) {
			String weight = i < weights.length ? weights[i].trim() : "";
			powers[i] = weight.isEmpty() ? 1 : Float.parseFloat(weight);
		}
	}

	public float[] getPowers() {
		return powers;
	}
}
