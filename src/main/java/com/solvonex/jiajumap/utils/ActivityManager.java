/*
 * A single shared list of activities. Callers add each activity, and exit finishes them all in the
 * order they were added, then empties the list.
 */
package com.solvonex.jiajumap.utils;

import java.util.LinkedList;
import java.util.List;

import android.app.Activity;

/**
 * Keeps the open activities so that exit() can close them all.
 */
public class ActivityManager {

	private static final ActivityManager instance = new ActivityManager();
	/**
	 * No method removes a single activity, so finished activities stay listed until exit runs.
	 */
	private final List<Activity> activities = new LinkedList<Activity>();

	public static ActivityManager getInstance() {
		return instance;
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	public void exit() {
		for (Activity activity : activities) {
			activity.finish();
		}
		activities.clear();
	}
}
