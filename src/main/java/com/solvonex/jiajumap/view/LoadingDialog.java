package com.solvonex.jiajumap.view;

import android.app.Dialog;
import android.content.Context;

import com.solvonex.jiajumap.R;

/**
 * A modal "loading" dialog: a spinner and a line of text in a dark box, with no title.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context, R.style.WinDialog);
        setContentView(R.layout.ui_dialog_loading);
    }
}
