// Stand-in for Umeng's feedback SDK, which is not served: it sends no feedback anywhere.
package com.umeng.fb;

import android.content.Context;

public class FeedbackAgent {

	public FeedbackAgent(Context context) {
	}
}
