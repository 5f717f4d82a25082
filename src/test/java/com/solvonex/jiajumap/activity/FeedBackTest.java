/*
 * Robolectric test that runs the feedback screen through create, start and resume, then checks
 * that its agent field is set and that the screen is not finishing.
 */
package com.solvonex.jiajumap.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedBackTest {

    @Test
    public void feedbackOpensWithItsAgent() {
        FeedBackActivity activity = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        assertNotNull(activity.agent);
        assertFalse(activity.isFinishing());
    }
}
