package core.projector.source.util;

import android.app.Activity;

import com.lornevan.source.utils.AllActivity;

import java.util.List;

/**
 * The open settings screens, so that "exit" can finish them all. It is the same list that
 * AllActivity keeps.
 */
public class ActivityStack {

	private static ActivityStack instance;

	public List<Activity> activities = AllActivity.getAllActivity().getSaveActivitys();

	public static synchronized ActivityStack getInstance() {
		if (instance == null) {
			instance = new ActivityStack();
		}
		return instance;
	}
}
