/*
 * Reads string values from properties files. It caches the default file on first use, rereads any
 * other path on each call and returns an empty string for a missing key.
 */
package com.alrifen.iot.utils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesUtil {

	private static Properties p = null;

	/**
	 * This is a relative path, so FileInputStream resolves it against the process working
	 * directory.
	 */
	public static String defaultFilePath = "config.properties";

	public static String getProperty(String property) {
		if (p == null) {
			// If reading fails, an empty Properties is cached, and later calls keep returning
			// empty strings without retrying.
			p = getProperties(defaultFilePath);
		}
		return p.containsKey(property) ? p.getProperty(property) : "";
	}

	public static String getProperty(String property, String path) {
		Properties p = getProperties(path);
		return p.containsKey(property) ? p.getProperty(property) : "";
	}

	/**
	 * Read failures are printed, not thrown, and the caller gets an empty or partly loaded
	 * Properties.
	 */
	public static Properties getProperties(String filePath) {
		InputStream in = null;
		Properties p = new Properties();
		try {
			in = new BufferedInputStream(new FileInputStream(filePath));
			p.load(in);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return p;
	}
}
