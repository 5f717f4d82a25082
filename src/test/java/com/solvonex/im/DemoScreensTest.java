package com.solvonex.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import com.solvonex.jiajumap.R;
import com.solvonex.jiajumap.Wait;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

public class DemoScreensTest extends ChatCase {

    @Test
    public void loginScreenAsksLoginAndOpensList() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((ViewGroup) login.findViewById(R.id.main_login_userser_edit).getParent()).getChildAt(2).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // the request carries no credentials: refused, so no push service starts
        Wait.until(() -> ShadowLog.getLogsForTag("Volley").stream().anyMatch(l -> l.msg.contains("403")));
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void mainScreenStartsPushAndStopsItWhenClosed() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent start = shadowOf(app()).getNextStartedService();
        assertEquals(PushService.class.getName(), start.getComponent().getClassName());
        assertEquals(".START", start.getAction());
        main.pause().stop().destroy();
        Intent stop = shadowOf(app()).getNextStartedService();
        assertEquals(PushService.class.getName(), stop.getComponent().getClassName());
        assertEquals(".STOP", stop.getAction());
    }
}
