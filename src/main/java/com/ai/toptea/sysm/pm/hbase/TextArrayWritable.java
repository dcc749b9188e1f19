package com.ai.toptea.sysm.pm.hbase;

import org.apache.hadoop.io.ArrayWritable;
import org.apache.hadoop.io.Text;

/**
 * An array of Text; null entries travel as empty text.
 */
public class TextArrayWritable extends ArrayWritable {

	public TextArrayWritable() {
		super(Text.class);
	}

	public TextArrayWritable(String[] values) {
		this();
		Text[] texts = new Text[values.length];
		for (int i = 0; i < values.length; i++) {
			texts[i] = new Text(values[i] == null ? "" : values[i]);
		}
		set(texts);
	}
}
