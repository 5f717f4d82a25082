/*
 * Checks the login and main screens. It covers the login request and whether its reply opens the
 * push service and the home list. It also checks the main screen starting the push service and
 * stopping it through its lifecycle.
 */
package com.solvonex.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import com.solvonex.jiajumap.R;
import com.solvonex.jiajumap.Wait;
import com.solvonex.stub.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

public class DemoScreensTest extends ChatCase {

    @Test
    public void loginScreenAsksLoginAndOpensList() throws Exception {
        // The view clicked is the third child of the username field's container; the test expects
        // this click to send the login request.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((ViewGroup) login.findViewById(R.id.main_login_userser_edit).getParent()).getChildAt(2).performClick();
        // the request carries no credentials: refused, so no push service starts and the list stays closed
        Wait.until(() -> ShadowLog.getLogsForTag("Volley").stream().anyMatch(l -> l.msg.contains("403")));
        assertTrue(StubServer.overHttps("/afanty/login"));
        assertNull(shadowOf(app()).getNextStartedService());
        assertNull(shadowOf(login).getNextStartedActivity());
        // a reply without session info opens nothing; a full one starts the push service, then the list
        answer(kept(login, login::requestLogin), Output.login.getDefaultInstance());
        assertNull(shadowOf(login).getNextStartedActivity());
        answer(kept(login, login::requestLogin), Output.login.newBuilder().addAuth(Output.login.authInfo.newBuilder())
                .addUser(Output.login.userInfo.newBuilder()).build());
        // getNextStartedService hands out intents in order, so this is the first service start in
        // the test, and it comes from the full reply.
        assertEquals(".START", shadowOf(app()).getNextStartedService().getAction());
        assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mainScreenStartsPushAndStopsItWhenClosed() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The .START intent is taken first, so the intent read after destroy is the .STOP.
        Intent start = shadowOf(app()).getNextStartedService();
        assertEquals(PushService.class.getName(), start.getComponent().getClassName());
        assertEquals(".START", start.getAction());
        // Driving the controller through pause, stop and destroy must be what sends the stop
        // intent.
        main.pause().stop().destroy();
        Intent stop = shadowOf(app()).getNextStartedService();
        assertEquals(PushService.class.getName(), stop.getComponent().getClassName());
        assertEquals(".STOP", stop.getAction());
    }
}
