/*
 * Callback that fills a SwipeMenu given to create().
 */
package com.solvonex.im.view.swipemenulistview;

public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
