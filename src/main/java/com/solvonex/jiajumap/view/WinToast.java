package com.solvonex.jiajumap.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.TextView;
import android.widget.Toast;

import com.solvonex.jiajumap.R;

/**
 * A short toast in the middle of the screen, drawn with the app's own toast layout.
 */
public class WinToast {

    public static void toast(Context context, int textRes) {
        TextView view = (TextView) LayoutInflater.from(context).inflate(R.layout.ui_toast, null);
        view.setText(textRes);
        Toast toast = new Toast(context.getApplicationContext());
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
