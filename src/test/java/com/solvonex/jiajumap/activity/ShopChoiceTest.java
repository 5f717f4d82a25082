/*
 * Robolectric tests of the shop choice page. After login, the first of the merchant's shops is
 * chosen and its id and address are published as JApplication statics. The shop dialog switches
 * all three of name, id and address. The manage buttons start the promotion list and the messaging
 * home page, and exit returns to login with the exit flag while clearing stored user info. Other
 * tests cover a merchant with no shops, who gets no choice, and the type-to-name and
 * type-to-template maps, which are built from the loaded types on first use and then reused.
 */
package com.solvonex.jiajumap.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solvonex.jiajumap.R;
import com.solvonex.jiajumap.Wait;
import com.solvonex.jiajumap.app.JApplication;
import com.solvonex.jiajumap.entity.ActiveTypeInfo;
import com.solvonex.jiajumap.utils.UtilTools;
import com.solvonex.stub.StubServer;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ShopChoiceTest {

    @Before
    public void setUp() {
        StubServer.start();
        // The shop list and ids asserted below come from the stub's starting data.
        StubServer.reset();
    }

    @After
    public void tearDown() {
        LoginTest.clearSession();
    }

    @Test
    public void choosesTheShopAndOpensItsJobs() {
        StoreSelectActivity shop = PromotionSteps.chooseShop();
        TextView name = shop.findViewById(R.id.main_shop_select_tv);
        assertEquals("木语家居旗舰店", name.getText().toString());
        // With shops to choose from, the arrow next to the name is shown.
        assertEquals(View.VISIBLE, shop.findViewById(R.id.main_down_arrows_iv).getVisibility());
        // The first shop's id is stored as soon as the shops arrive, before any choice is made.
        assertEquals("1", JApplication.storeID);
        assertEquals("北京市海淀区学院路100号", JApplication.storeAddress);

        name.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView shops = dialog.getListView();
        // The dialog lists both of the merchant's shops, by name, in the order they were loaded.
        assertEquals(2, shops.getAdapter().getCount());
        assertEquals("木语家居旗舰店", shops.getAdapter().getItem(0));
        shops.performItemClick(null, 1, 1);
        // Choosing an item closes the dialog and updates the name, id and address together.
        assertFalse(dialog.isShowing());
        assertEquals("木语家居东城店", name.getText().toString());
        assertEquals("2", JApplication.storeID);
        assertEquals("北京市东城区东直门南大街5号", JApplication.storeAddress);

        shop.findViewById(R.id.main_promotion_manage_btn).performClick();
        assertEquals(ActiveManagerActivity.class.getName(),
                shadowOf(shop).getNextStartedActivity().getComponent().getClassName());
        shop.findViewById(R.id.main_message_manage_btn).performClick();
        assertEquals(com.solvonex.im.HomeActivity.class.getName(),
                shadowOf(shop).getNextStartedActivity().getComponent().getClassName());

        shop.findViewById(R.id.main_exit_tv).performClick();
        Intent login = shadowOf(shop).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The exit flag travels on the login intent.
        assertTrue(login.getBooleanExtra("exit", false));
        // Exit clears the stored user info, so its first entry reads back empty.
        assertEquals("", UtilTools.getUserInfo(shop)[0]);
        assertTrue(shop.isFinishing());
    }

    @Test
    public void merchantWithoutShopsGetsNoShopChosen() {
        LoginTest.submit("13800000002", "abc456");
        // submit starts the login without waiting, so the test waits for the UID to be set before
        // opening the page.
        Wait.until(() -> JApplication.UID != null);
        StoreSelectActivity shop = Robolectric.buildActivity(StoreSelectActivity.class).setup().get();
        // storeInfoList becomes non-null when the shop request finishes, even when the list is
        // empty. That is why it serves as the signal to wait for.
        Wait.until(() -> JApplication.activeTypeList != null && shop.storeInfoList != null);
        assertEquals(0, shop.storeInfoList.size());
        assertEquals("", ((TextView) shop.findViewById(R.id.main_shop_select_tv)).getText().toString());
        // With no shop to default to, storeID stays null.
        assertNull(JApplication.storeID);
    }

    @Test
    public void typeMapsComeFromTheLoadedTypesAndAreBuiltOnce() {
        PromotionSteps.chooseShop();
        // Both maps come from the type list loaded during chooseShop.
        HashMap<String, String> names = JApplication.activeTypeList.getType2NameMap();
        HashMap<String, String> templates = JApplication.activeTypeList.getType2TemplateMap();
        assertEquals("特价", names.get("1"));
        assertEquals("折扣", names.get("2"));
        assertEquals("抽奖", names.get("3"));
        assertEquals("1", templates.get("1"));
        assertEquals("2", templates.get("2"));
        // Types 1 and 3 share template 1, while type 2 uses template 2.
        assertEquals("1", templates.get("3"));

        ActiveTypeInfo added = new ActiveTypeInfo();
        added.type = "4";
        added.name = "满减";
        added.template = "2";
        // Adds a type to the list data after the maps have already been built.
        JApplication.activeTypeList.data.add(added);
        // The same map instance comes back and has no entry for type 4. So the maps are built once
        // and do not follow later changes to the data.
        assertSame(names, JApplication.activeTypeList.getType2NameMap());
        assertEquals(null, JApplication.activeTypeList.getType2NameMap().get("4"));
        assertEquals(null, JApplication.activeTypeList.getType2TemplateMap().get("4"));
    }
}
