package core.projector.source.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lornevan.source.utils.ApkUpdateUtil;

public class AppUtil {

	/**
	 * The installed version name.
	 */
	public static String getVersionName(Context context) {
		return ApkUpdateUtil.getVersion(context);
	}

	public static void openActivity(Activity activity, Class<?> cls) {
		activity.startActivity(new Intent(activity, cls));
	}
}
