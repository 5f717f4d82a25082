package com.solvonex.im.view.swipemenulistview;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * The buttons of one row's SwipeMenu, side by side. It lies to the right of the row's own view
 * and comes into sight as the row slides left. A tap on a button goes to the list's
 * OnMenuItemClickListener.
 */
public class SwipeMenuView extends LinearLayout {

    private SwipeMenuListView mListView;
    private SwipeMenu mMenu;
    private int mPosition;

    public SwipeMenuView(SwipeMenu menu, SwipeMenuListView listView) {
        super(menu.getContext());
        mListView = listView;
        mMenu = menu;
        setOrientation(HORIZONTAL);
        List<SwipeMenuItem> items = menu.getMenuItems();
        for (int i = 0; i < items.size(); i++) {
            addView(createItemView(items.get(i), i));
        }
    }

    private View createItemView(SwipeMenuItem item, final int index) {
        TextView view = new TextView(getContext());
        view.setLayoutParams(new LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
        view.setGravity(Gravity.CENTER);
        view.setBackground(item.getBackground());
        view.setText(item.getTitle());
        if (item.getTitleSize() > 0) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
        }
        view.setTextColor(item.getTitleColor());
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListView.onMenuItemClick(SwipeMenuView.this, mPosition, mMenu, index);
            }
        });
        return view;
    }

    /** The sum of the buttons' widths. */
    int getMenuWidth() {
        int width = 0;
        for (SwipeMenuItem item : mMenu.getMenuItems()) {
            width += item.getWidth();
        }
        return width;
    }

    void setPosition(int position) {
        mPosition = position;
    }
}
