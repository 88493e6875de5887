/*
 * Loads the system partition's build.prop file into a Properties table once per instance and
 * answers lookups from it, returning the caller's default for absent keys.
 */
package com.brivovex.sdk.union.common;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class BuildProp {

	private final Properties properties;

	private BuildProp() {

		this.properties = new Properties();
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(new File(Environment
					.getRootDirectory(), "build.prop"));
			// A read failure escapes as the original IOException although the constructor declares
			// none, so callers need a catch for Exception to handle it.
			this.properties.load(fis);
		} catch (IOException e) {
			throw BuildProp.<RuntimeException>sneakyThrow(e);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	public String getProperty(String name, String defaultValue) {
		return this.properties.getProperty(name, defaultValue);
	}

	public static BuildProp newInstance() {
		return new BuildProp();
	}

	// 读取失败时原样抛出受检异常，不做包装
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site, so the compiler lets the checked
		// exception pass undeclared; the return type only lets callers write throw.
		throw (T) thrown;
	}
}
