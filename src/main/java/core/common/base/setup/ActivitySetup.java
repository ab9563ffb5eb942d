package core.common.base.setup;

import android.app.Activity;

import com.lornevan.source.utils.ApkUpdateReceiver;
import com.lornevan.source.utils.ApkUpdateUtil;

import core.projector.source.util.ActivityStack;

/**
 * Set-up of the update screen: it joins the ActivityStack (so "exit" finishes it), gets the update
 * chain (ApkUpdateReceiver and its dialog: file info, download, MD5, unzip, install) for its
 * lifetime, and starts the update check whose result the screen shows.
 */
public class ActivitySetup {

	public static void init(Activity activity) {
		ActivityStack.getInstance().activities.add(activity);
		ApkUpdateReceiver.register(activity);
		ApkUpdateUtil.checkUpdate(activity);
	}
}
