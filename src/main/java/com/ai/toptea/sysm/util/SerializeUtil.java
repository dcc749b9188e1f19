/*
 * Converts an object to Java-serialization bytes and back, so values can be kept as byte arrays;
 * serialize and deserialize are inverses, and a null array reads back as null.
 */
package com.ai.toptea.sysm.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SerializeUtil {

	public static byte[] serialize(Object o) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The object stream is closed before toByteArray so its buffered data is flushed into
		// bytes.
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(o);
		}
		return bytes.toByteArray();
	}

	/**
	 * Returns null for null bytes, which is what Redis answers for a missing key.
	 */
	public static Object deserialize(byte[] b) throws IOException, ClassNotFoundException {
		if (b == null) {
			return null;
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(b))) {
			return in.readObject();
		}
	}
}
