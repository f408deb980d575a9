/*
 * Static helpers that read the app's versionName, null when its package info is missing, and the
 * default locale's country code.
 */
package jp.torrevia.neptune.plugin.etc;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.Locale;

/**
 * 端末・アプリの情報を提供
 */
public class NPDevice {

	/**
	 * @return アプリのversionName。取得できない場合はnull
	 */
	public static String getVersion(Activity activity) {
		try {
			return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * @return 端末のロケールの国コード
	 */
	public static String getCountryCode() {
		// Read at each call, so after Locale.setDefault(Locale.JAPAN) this returns "JP".
		return Locale.getDefault().getCountry();
	}
}
