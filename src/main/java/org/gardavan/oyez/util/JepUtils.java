/*
 * Points Jep at its native library, only if no path is set yet, so an earlier choice is kept.
 * isSetted reads MainInterpreter's private static field by reflection; a null argument falls back
 * to a bundled path chosen by operating system.
 */
package org.gardavan.oyez.util;

import java.lang.reflect.Field;

import jep.MainInterpreter;

import org.gardavan.footstone.os.OsUtils;
import org.gardavan.lang.util.ReflectionUtils;

public abstract class JepUtils {
	public static final String DEFAULT_MAC_JEP_LIB = "./lib/libjep.jnilib";
	public static final String DEFAULT_WIN_JEP_LIB = "./lib/jep.dll";
	public static final String DEFAULT_UIX_JEP_LIB = "./lib/libjep.so";

	public static void setJepLibraryPath(String lib) {
		if (isSetted())
			return;
		// For example, on Windows a null argument becomes "./lib/jep.dll", resolved against the
		// working directory.
		if (lib == null)
			lib = getDefaultJepLibPath();
		MainInterpreter.setJepLibraryPath(lib);
	}

	protected static boolean isSetted() {
		try {
			// reads MainInterpreter's private static library path field
			Field field = ReflectionUtils.getField(MainInterpreter.class,
					"jepLibraryPath");
			field.setAccessible(true);
			Object o = field.get(MainInterpreter.class);
			if (o != null)
				return true;
			return false;
		} catch (Exception e) {
			// Reflection failures, such as a missing field, surface unchecked.
			throw new RuntimeException(e);
		}
	}

	public static String getDefaultJepLibPath() {
		if (OsUtils.isMac())
			return DEFAULT_MAC_JEP_LIB;
		else if (OsUtils.isWindows())
			return DEFAULT_WIN_JEP_LIB;
		else
			return DEFAULT_UIX_JEP_LIB;
	}
}
