/*
 * Shows or hides the soft keyboard for a view through the input method service of the view's
 * context. show gives the view focus first, because the keyboard opens for the focused view.
 */
package com.solvonex.jiajumap.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class ImputMethodUtil {

	public static void show(View view) {
		view.requestFocus();
		imm(view).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	public static void hide(View view) {
		imm(view).hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	private static InputMethodManager imm(View view) {
		return (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	}
}
