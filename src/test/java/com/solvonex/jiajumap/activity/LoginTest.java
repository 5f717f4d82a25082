/*
 * Robolectric tests of the login screen against the stub server, plus static helpers that the
 * other test classes use to reach a logged-in state. submit fills both fields and taps the button.
 * login also waits for the next started activity and returns its intent. clearSession resets the
 * JApplication statics a login sets, so each test starts logged out. The tests cover a merchant
 * with a shop, one without, an empty field, a wrong password, a network failure, and automatic
 * login from saved credentials.
 */
package com.solvonex.jiajumap.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.solvonex.jiajumap.R;
import com.solvonex.jiajumap.Wait;
import com.solvonex.jiajumap.app.JApplication;
import com.solvonex.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        // Cleared before as well as after, so statics left by an earlier class do not carry into
        // this one.
        clearSession();
        // READ_PHONE_STATE is granted at install for an app targeting SDK 22, as on a device
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void tearDown() {
        clearSession();
    }

    /** Starts the launcher as the home screen does. */
    static LoginActivity launch(Intent extras) {
        // A launcher-style intent. Given extras, such as the exit flag, are copied onto it.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (extras != null) {
            intent.putExtras(extras);
        }
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /** Logs in through the login screen and returns the intent it starts next. */
    static Intent login(String mobile, String password) {
        LoginActivity activity = submit(mobile, password);
        // The login finishes asynchronously. Waiting with peek leaves the intent queued, so the
        // get below still returns it.
        Wait.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Opens the login screen, types the mobile and password and taps 登录. */
    static LoginActivity submit(String mobile, String password) {
        LoginActivity activity = launch(null);
        ((EditText) activity.findViewById(R.id.login_username_edt)).setText(mobile);
        ((EditText) activity.findViewById(R.id.login_password_edt)).setText(password);
        activity.findViewById(R.id.login_login_btn).performClick();
        return activity;
    }

    /** Clears what logging in and the jobs after it leave in JApplication's statics. */
    static void clearSession() {
        JApplication.UID = null;
        JApplication.Z_KEY = null;
        JApplication.Z_TICKET = null;
        JApplication.MOBILE = null;
        JApplication.storeID = null;
        JApplication.storeName = null;
        JApplication.storeAddress = null;
        JApplication.storeUrl = null;
        JApplication.imLoginEntity = null;
        JApplication.activeTypeList = null;
        // activeIsFrush goes back to false; every other field set by a login goes back to null.
        JApplication.activeIsFrush = false;
        JApplication.pictrueList = null;
    }

    @Test
    public void merchantWithShopLandsOnHomeTitledWithTheShop() {
        // In the stub server, this account is a merchant whose shop has id 1.
        Intent next = login("13800000001", "abc123");

        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1001", JApplication.UID);
        assertEquals("zk1001a7f3", JApplication.Z_KEY);
        assertEquals("1", JApplication.storeID);
        // The saved mobile, password and z_ticket in USER_INFO are what later lets the screen log
        // in without typing.
        SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("USER_INFO", 0);
        assertEquals("13800000001", sp.getString("USER_NAME", null));
        assertEquals("abc123", sp.getString("USER_PASSWORD", null));
        assertEquals("zt1001c94e", sp.getString("z_ticket", null));
        assertTrue(StubServer.overHttps("/city/user/login"));

        // A home screen built from the returned intent shows the shop name as its title.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        assertEquals("木语家居旗舰店", ((TextView) home.findViewById(R.id.title_tv)).getText().toString());
    }

    @Test
    public void merchantWithoutShopIsAskedToCreateOne() {
        LoginActivity activity = submit("13800000002", "abc456");
        // The title is checked as well, so some other dialog showing first cannot satisfy the
        // wait; UID shows the login itself succeeded.
        Wait.until(() -> JApplication.UID != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "店铺提示".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the button click posted before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CreateShopActvity.class.getName(), next.getComponent().getClassName());
        // createFlag true opens the shop screen in create mode, and the login screen finishes.
        assertTrue(next.getBooleanExtra("createFlag", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyFieldIsRefused() {
        LoginActivity activity = launch(null);
        ((EditText) activity.findViewById(R.id.login_username_edt)).setText("13800000001");
        // Only the mobile is filled; the empty password must be refused before any request or
        // dialog.
        activity.findViewById(R.id.login_login_btn).performClick();

        assertEquals(activity.getString(R.string.account_and_password_isnot_empty), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void wrongPasswordFailsAndLetsTheUserTryAgain() {
        LoginActivity activity = submit("13800000001", "wrong");
        // This toast uses a custom view, so its text is read from the view's TextView rather than
        // with getTextOfLatestToast.
        Wait.until(() -> ShadowToast.getLatestToast() != null);

        TextView toast = (TextView) ShadowToast.getLatestToast().getView();
        assertEquals(activity.getString(R.string.login_failure), toast.getText().toString());
        // The progress dialog is dismissed on failure, and no UID or next screen is set, so the
        // user can retry.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(JApplication.UID);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        // a login the network fails ends the same way
        ShadowToast.reset();
        // Makes the next request to this path fail at the network level.
        StubServer.failNext("/city/user/login");
        activity.findViewById(R.id.login_login_btn).performClick();
        Wait.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.login_failure),
                ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void savedLoginLogsInByItselfUnlessExit() {
        login("13800000001", "abc123");
        // Clears only the statics; the credentials saved in USER_INFO stay in place.
        clearSession();

        LoginActivity exited = launch(new Intent().putExtra("exit", true));
        // Lets any posted auto-login work run before asserting that none happened.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", ((EditText) exited.findViewById(R.id.login_username_edt)).getText().toString());
        assertNull(JApplication.UID);
        assertNull(shadowOf(exited).getNextStartedActivity());

        // Without the exit flag, the saved credentials log in by themselves and open the home
        // screen.
        LoginActivity again = launch(null);
        Wait.until(() -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertEquals("1001", JApplication.UID);
    }
}
