/*
 * Keeps the activities added through setSaveActivitys so that exit can finish each non-null one.
 * It then ends the process with System.exit(0), which runs from the finally block even if
 * finishing throws.
 */
package com.lornevan.source.utils;

import android.app.Activity;
import android.app.Application;

import java.util.LinkedList;
import java.util.List;

public class AllActivity extends Application {
	private static AllActivity allActivity;
	private List<Activity> saveActivitys = new LinkedList<Activity>();

	public static synchronized AllActivity getAllActivity() {
		if (allActivity == null) {
			allActivity = new AllActivity();
		}
		return allActivity;
	}

	public List<Activity> getSaveActivitys() {
		return saveActivitys;
	}

	public void setSaveActivitys(Activity activity) {
		saveActivitys.add(activity);
	}

	public void exit() {
		try {
			for (Activity activity : saveActivitys) {
				if (activity != null)
					activity.finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			System.exit(0);
		}
	}

}
