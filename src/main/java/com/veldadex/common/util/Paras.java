/*
 * Loads resources/paras.properties from the class path once, on first use of the class, and
 * answers lookups by key from it.
 */
package com.veldadex.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 系统参数，取自resources/paras.properties
 */
public class Paras {
	private static final Properties paras = new Properties();

	static {
		try (InputStream in = Paras.class.getClassLoader().getResourceAsStream("resources/paras.properties")) {
			paras.load(in);
		} catch (IOException e) {
			// A read failure makes class initialization fail, so later uses of Paras throw as
			// well.
			throw new IllegalStateException(e);
		}
	}

	public static String get(String name) {
		// A key not in the file gives null.
		return paras.getProperty(name);
	}
}
