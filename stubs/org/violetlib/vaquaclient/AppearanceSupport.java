/*
 * Stand-in for org.violetlib.vaquaclient.AppearanceSupport from the VAqua client library
 * (org.violetlib:vaquaclient), which no registry serves. It asks VAqua (org.violetlib:vaqua, on
 * the classpath) for the current appearance when VAqua is the look and feel.
 */
package org.violetlib.vaquaclient;

import javax.swing.UIManager;

import org.violetlib.aqua.AppearanceManager;

public final class AppearanceSupport {

	private AppearanceSupport() {
	}

	/**
	 * Whether the application's effective appearance is dark; null when it is not known, that is
	 * when VAqua is not the look and feel.
	 */
	public static Boolean isEffectiveAppearanceDark() {
		if (!"org.violetlib.aqua.AquaLookAndFeel".equals(UIManager.getLookAndFeel().getClass().getName())) {
			return null;
		}
		return AppearanceManager.getCurrentAppearance().isDark();
	}
}
