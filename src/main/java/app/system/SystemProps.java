/*
 * Static helpers that convert dp to pixels and detect MIUI by the presence of the
 * ro.miui.ui.version.name property. The detection answer is cached in miuiCache.
 */
package app.system;

import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.TypedValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Properties;

public final class SystemProps {
	public static final Properties buildProps = new Properties();

	public static Boolean miuiCache;

	public static int dpToPx(int _dp) {
		// Uses the system display metrics and truncates: 10 dp at density 2.75 gives 27.5,
		// returned as 27.
		return (int)TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				(float)_dp,
				Resources.getSystem().getDisplayMetrics());
	}

	public static boolean isMiui() {
		if (miuiCache != null) {
			return miuiCache;
		}
		// If the file can't be opened, buildProps stays empty and the cached answer becomes false.
		if (Build.VERSION.SDK_INT < 26) {
			// Older releases: read build.prop from the system partition directly
			FileInputStream f = null;
			try {
				File prop = new File(Environment.getRootDirectory(), "build.prop");
				f = new FileInputStream(prop);

				buildProps.load(f);
			} catch (IOException x) {
				x.printStackTrace();
			} finally {
				if (f != null) {
					try {
						f.close();
					} catch (IOException x) {
						x.printStackTrace();
					}
				}
			}
			return (miuiCache = buildProps.containsKey("ro.miui.ui.version.name"));
		} else {
			try {
				// From API 26 on, the hidden SystemProperties.get is called by reflection. Any
				// exception, or an empty value, caches false.
				final Class<?> systemProperties = Class.forName("android.os.SystemProperties");
				final Method getMethod = systemProperties.getDeclaredMethod("get", String.class);
				return (miuiCache = !TextUtils.isEmpty((String)getMethod.invoke(null, "ro.miui.ui.version.name")));
			} catch (Exception x) {
				return (miuiCache = false);
			}
		}
	}
}
