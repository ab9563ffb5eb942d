package core.extra.base.general;

import android.content.Context;

import com.lornevan.source.utils.ApkUpdateUtil;

public class VersionUtil {

	/**
	 * The installed version name.
	 */
	public static String getVersionName(Context context) {
		return ApkUpdateUtil.getVersion(context);
	}
}
