// Stand-in for Crosswalk's XWalkPreferences: the runtime's settings. The stand-in opens no windows
// of its own, so the one setting that the app makes ("support-multiple-windows") needs no action.
package org.xwalk.core;

public class XWalkPreferences {

	public static void setValue(String key, boolean enabled) {
	}
}
