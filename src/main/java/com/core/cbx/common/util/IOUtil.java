package com.core.cbx.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * Reads resources from the classpath.
 */
public class IOUtil {

	/**
	 * @return the UTF-8 text of the classpath resource
	 * @throws IOException when the resource does not exist or cannot be read
	 */
	public static String readFile(String path) throws IOException {
		// The path is relative to the classpath root, without a leading slash, as
		// ClassLoader.getResourceAsStream expects.
		InputStream in = IOUtil.class.getClassLoader().getResourceAsStream(path);
		if (in == null) {
			throw new IOException("Resource not found: " + path);
		}
		try {
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		} finally {
			IOUtils.closeQuietly(in);
		}
	}
}
