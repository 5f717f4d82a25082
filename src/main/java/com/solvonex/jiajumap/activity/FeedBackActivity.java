/*
 * Creates a feedback agent for the activity when it is constructed.
 */
package com.solvonex.jiajumap.activity;

import android.app.Activity;

import com.umeng.fb.FeedbackAgent;

public class FeedBackActivity extends Activity {

	FeedbackAgent agent;

	public FeedBackActivity() {
		agent = new FeedbackAgent(this);
	}

}
