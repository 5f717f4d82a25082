/*
 * Runs CreateShopActvity in the two modes its createFlag extra picks: create, reached through
 * LoginTest's login of an account without a shop and its dialog, and edit, which loads the shop
 * already saved. The screens it opens (PositionActivity, ImgFileListActivity, PictureViewActivity)
 * are built from the intents it starts, and their result intents are handed back with
 * receiveResult, so each flow is walked as a user would walk it. Photos are PNGs written to
 * external DCIM, and Media answers the media store's call during camera capture.
 * LoginTest.clearSession runs around every test.
 */
package com.solvonex.jiajumap.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.solvonex.jiajumap.R;
import com.solvonex.jiajumap.Wait;
import com.solvonex.jiajumap.app.JApplication;
import com.solvonex.jiajumap.utils.Constant;
import com.solvonex.stub.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Shop creation (from the login's no-shop dialog) and shop editing, with the screens they open. */
@RunWith(RobolectricTestRunner.class)
public class CreateShopTest {

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        LoginTest.clearSession();
    }

    @After
    public void tearDown() {
        LoginTest.clearSession();
    }


    @Test
    public void createsShopFromLoginsNoShopDialog() throws IOException {
        CreateShopActvity shop = loginWithoutShop();
        // The create screen is filled in with the phone number of the account that logged in.
        assertEquals("13800000002", text(shop, R.id.new_mobile_phone_number));

        // The code request must succeed before StubServer.smsCode is read for that number and
        // typed in.
        shop.findViewById(R.id.gets_the_verification_code_btn).performClick();
        Wait.until(() -> "成功！".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) shop.findViewById(R.id.new_verification_code_edit))
                .setText(StubServer.smsCode("13800000002"));

        Spinner province = shop.findViewById(R.id.spinner01);
        Spinner city = shop.findViewById(R.id.spinner02);
        // The province spinner starts on its first entry; the district is chosen by city spinner
        // position 7.
        assertEquals("北京市", province.getSelectedItem());
        city.setSelection(7);
        // Wait.until with a condition that already holds idles the main looper once and returns,
        // letting the selection listener run.
        Wait.until(() -> true);
        assertEquals("海淀区", city.getSelectedItem());

        locate(shop);
        assertEquals("已定位", text(shop, R.id.new_map_location_btn));

        // the album is multi-select: three pictures at once all enter the grid
        String copy = pickPhotos(shop, 3);
        // The grid holds a copy saved under Constant.CREATE_ACTIVE_PIC_URL, not the DCIM file
        // itself.
        assertTrue(copy.startsWith(Constant.CREATE_ACTIVE_PIC_URL));
        GridView grid = shop.findViewById(R.id.new_create_shop_image);
        // Tapping a cell sets JApplication.pictrueList and pictrueSelectIdx before the viewer
        // starts; the viewer shows all three pictures with the tapped one, 0, selected.
        grid.getChildAt(0).performClick();
        Intent view = shadowOf(shop).getNextStartedActivity();
        assertEquals(copy, JApplication.pictrueList.get(JApplication.pictrueSelectIdx));
        PictureViewActivity viewer = Robolectric.buildActivity(PictureViewActivity.class, view)
                .setup().get();
        Gallery gallery = viewer.findViewById(R.id.pic_gallery);
        assertEquals(3, gallery.getCount());
        assertEquals(0, gallery.getSelectedItemPosition());

        fill(shop);
        shop.findViewById(R.id.title_rigth_btn).performClick();
        // Creating finishes the screen and starts HomeActivity titled with the new shop's name;
        // the storeID and storeUrl asserted are the ones the server gave the shop.
        Wait.until(shop::isFinishing);
        Intent home = shadowOf(shop).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("木语家居二店",
                text(Robolectric.buildActivity(HomeActivity.class, home).setup().get(), R.id.title_tv));
        assertEquals("3", JApplication.storeID);
        assertEquals("http://shop.example/shop/3", JApplication.storeUrl);

        // The new shop as the server keeps it, seen through the edit screen.
        CreateShopActvity edit = openEdit();
        assertEquals("木语家居二店", text(edit, R.id.new_shop_name_edit));
        assertEquals("海淀区", ((Spinner) edit.findViewById(R.id.spinner02)).getSelectedItem());
        assertEquals("已定位", text(edit, R.id.new_map_location_btn));
        GridView editGrid = edit.findViewById(R.id.new_create_shop_image);
        // Three uploaded photos plus the add cell give 4 entries, and the first is now a server
        // image address, not a local path.
        assertEquals(4, editGrid.getAdapter().getCount());
        assertTrue(((String) editGrid.getAdapter().getItem(0)).startsWith("http://e.host.example/images/"));
    }

    @Test
    public void editsShopWithoutSmsCode() throws IOException {
        LoginTest.login("13800000001", "abc123");
        CreateShopActvity shop = openEdit();
        assertEquals("木语家居旗舰店", text(shop, R.id.new_shop_name_edit));
        // The name is read-only until the right title button is pressed once; that press switches
        // the label to save and makes the name editable.
        assertFalse(shop.findViewById(R.id.new_shop_name_edit).isFocusable());
        assertEquals("已定位", text(shop, R.id.new_map_location_btn));
        GridView grid = shop.findViewById(R.id.new_create_shop_image);
        assertEquals(3, grid.getAdapter().getCount());

        shop.findViewById(R.id.title_rigth_btn).performClick();
        assertEquals("保存", text(shop, R.id.title_rigth_btn));
        assertTrue(shop.findViewById(R.id.new_shop_name_edit).isFocusable());
        ((EditText) shop.findViewById(R.id.new_shop_name_edit)).setText("木语家居总店");
        Wait.until(() -> true);
        pickPhoto(shop);
        // One added photo takes the grid from 3 entries to 4.
        assertEquals(4, grid.getAdapter().getCount());

        // No verification code is typed: editing does not ask for one.
        shop.findViewById(R.id.title_rigth_btn).performClick();
        // Saving goes back to view mode: the new name in the title, the edit label back, the name
        // read-only again.
        Wait.until(() -> "成功！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("木语家居总店", text(shop, R.id.title_tv));
        assertEquals("修改", text(shop, R.id.title_rigth_btn));
        assertFalse(shop.findViewById(R.id.new_shop_name_edit).isFocusable());

        // A fresh edit screen reloads from the server, which now holds the new name and the fourth
        // picture.
        CreateShopActvity again = openEdit();
        assertEquals("木语家居总店", text(again, R.id.new_shop_name_edit));
        assertEquals(4, ((GridView) again.findViewById(R.id.new_create_shop_image)).getAdapter().getCount());
    }

    @Test
    public void createChecksFieldsInOrder() {
        CreateShopActvity shop = Robolectric.buildActivity(CreateShopActvity.class,
                new Intent().putExtra("createFlag", true)).setup().get();
        Wait.until(() -> true);
        // Each press of the button reports the first missing field and the loop then fills it, so
        // the table also fixes the order of the checks: moving a row changes which message follows
        // it. The location row is filled by locate, and the last row, pictures, is never filled,
        // so the form is never sent and no dialog is showing at the end.
        Object[][] steps = {
                { "店铺名称不可为空！", R.id.new_shop_name_edit, "木语家居二店" },
                { "类别不可为空！", R.id.new_experience_class_edit, "沙发" },
                { "地址不可为空！", R.id.new_shop_address_edit, "海淀区中关村大街1号" },
                { "请定位！", 0, null },
                { "座机不可为空！", R.id.new_plane_edit, "010-62000000" },
                { "重要联系人不可为空！", R.id.new_important_contacts_edit, "李新户" },
                { "重要联系人电话不可为空！", R.id.new_contacts_phone_edit, "13800000002" },
                { "请输入验证码！", R.id.new_verification_code_edit, "123456" },
                { "验证手机号不可为空！", R.id.new_mobile_phone_number, "13800000002" },
                { "请添加图片", 0, null } };
        for (Object[] step : steps) {
            shop.findViewById(R.id.title_rigth_btn).performClick();
            assertEquals(step[0], ShadowToast.getTextOfLatestToast());
            if (step[0].equals("请定位！")) {
                locate(shop);
            } else if (step[2] != null) {
                ((EditText) shop.findViewById((Integer) step[1])).setText((String) step[2]);
            }
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void failedUploadLeavesFormAsItWas() throws IOException {
        // The photo's copy is deleted before saving, so the save fails; the screen stays open,
        // starts nothing, sets no storeID and keeps its create label, its fields and its grid of
        // one photo plus the add cell.
        CreateShopActvity shop = loginWithoutShop();
        fill(shop);
        ((EditText) shop.findViewById(R.id.new_verification_code_edit)).setText("123456");
        locate(shop);
        String copy = pickPhoto(shop);
        new File(copy).delete();

        shop.findViewById(R.id.title_rigth_btn).performClick();
        Wait.until(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(shop.isFinishing());
        assertNull(shadowOf(shop).getNextStartedActivity());
        assertNull(JApplication.storeID);
        assertEquals("创建", text(shop, R.id.title_rigth_btn));
        assertEquals("木语家居二店", text(shop, R.id.new_shop_name_edit));
        assertEquals(2, ((GridView) shop.findViewById(R.id.new_create_shop_image)).getAdapter().getCount());
    }

    @Test
    public void crossDeletesPhoto() throws IOException {
        // No intent, so no createFlag extra; each cell's del view removes its photo, taking 2
        // entries back to 1, the add cell alone.
        CreateShopActvity shop = Robolectric.buildActivity(CreateShopActvity.class).setup().get();
        pickPhoto(shop);
        GridView grid = shop.findViewById(R.id.new_create_shop_image);
        grid.getChildAt(0).findViewById(R.id.del).performClick();
        Wait.until(() -> true);
        assertEquals(1, grid.getAdapter().getCount());
    }

    @Test
    public void cameraPhotoEntersTheGridWhenTheResultCarriesNoThumbnail() throws IOException {
        // Media is registered under the media store authority and external storage mounted, so the
        // camera can be handed a file there; chooser item 0 is the camera.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CreateShopActvity shop = Robolectric.buildActivity(CreateShopActvity.class).setup().get();
        GridView grid = shop.findViewById(R.id.new_create_shop_image);
        grid.getChildAt(grid.getChildCount() - 1).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(shop).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // the camera writes the full picture to the file it was given, and returns an empty intent
        String path = Media.scanned;
        // A real JPEG is written to that file, and the result intent is empty, with no thumbnail
        // extra.
        try (FileOutputStream out = new FileOutputStream(path)) {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(shop).receiveResult(camera, Activity.RESULT_OK, new Intent());
        Wait.until(() -> true);
        // The file's path becomes entry 0, ahead of the add cell: 1 + 1 = 2.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(path, grid.getAdapter().getItem(0));
    }

    /** The device's media store, as Android asks it to scan the file it hands to the camera. */
    public static class Media extends ContentProvider {
        /**
         * Static so the test can read it after Android calls the provider; it holds the arg of the
         * last call, the path of the file for the camera.
         */
        static String scanned;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            scanned = arg;
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] c, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    // ---- steps a user takes

    /** Logs in as the merchant with no shop and takes the dialog's way to the create screen. */
    private static CreateShopActvity loginWithoutShop() {
        LoginActivity login = LoginTest.submit("13800000002", "abc456");
        // The wait checks the message as well as the dialog, so any earlier dialog is not taken
        // for this one.
        Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "您当前没有店铺需要创建"
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // The positive button finishes the login screen and starts the create screen, whose intent
        // is then read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Wait.until(login::isFinishing);
        Intent intent = shadowOf(login).getNextStartedActivity();
        CreateShopActvity shop = Robolectric.buildActivity(CreateShopActvity.class, intent).setup().get();
        Wait.until(() -> true);
        return shop;
    }

    /** The edit screen as HomeActivity opens it. */
    private static CreateShopActvity openEdit() {
        // createFlag false gives edit mode; the first wait lets the dialog shown while loading
        // close once the shop arrives, the second runs what that answer posted.
        CreateShopActvity shop = Robolectric.buildActivity(CreateShopActvity.class,
                new Intent().putExtra("createFlag", false)).setup().get();
        Wait.until(() -> !ShadowDialog.getLatestDialog().isShowing());
        Wait.until(() -> true);
        return shop;
    }

    /** The location button opens PositionActivity, which takes the device's fix and returns it. */
    private static void locate(CreateShopActvity shop) {
        shop.findViewById(R.id.new_map_location_btn).performClick();
        Intent intent = shadowOf(shop).getNextStartedActivity();
        PositionActivity position = Robolectric.buildActivity(PositionActivity.class, intent).setup().get();
        // The fix is pushed through the shadow LocationManager; once PositionActivity shows the
        // latitude, its right title button returns RESULT_OK, and the result is handed back to the
        // shop screen against the same request intent.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.98);
        fix.setLongitude(116.31);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        Wait.until(() -> text(position, R.id.position).startsWith("纬度：39.98"));
        position.findViewById(R.id.title_rigth_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(position).getResultCode());
        shadowOf(shop).receiveResult(intent, Activity.RESULT_OK, shadowOf(position).getResultIntent());
    }

    private static String pickPhoto(CreateShopActvity shop) throws IOException {
        return pickPhotos(shop, 1);
    }

    /**
     * Taps the add cell, chooses the album and ticks the first n pictures on external storage in
     * ImgFileListActivity; returns the shrunk copy of the first, as the grid now shows it.
     */
    private static String pickPhotos(CreateShopActvity shop, int n) throws IOException {
        // Writes n 60 x 40 PNGs, sofa0 up to sofa(n - 1), so ImgFileListActivity has pictures to
        // list.
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dcim.mkdirs();
        for (int i = 0; i < n; i++) {
            try (FileOutputStream out = new FileOutputStream(new File(dcim, "sofa" + i + ".png"))) {
                Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        GridView grid = shop.findViewById(R.id.new_create_shop_image);
        // The add cell is the grid's last child; chooser item 1 is the album.
        grid.getChildAt(grid.getChildCount() - 1).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent intent = shadowOf(shop).getNextStartedActivity();
        ImgFileListActivity files = Robolectric.buildActivity(ImgFileListActivity.class, intent).setup().get();
        ListView list = files.findViewById(R.id.listView1);
        for (int i = 0; i < n; i++) {
            list.performItemClick(list.getChildAt(i), i, i);
        }
        Wait.until(() -> true);
        assertEquals("已选", ((TextView) list.getChildAt(0).findViewById(R.id.filecount_textview)).getText().toString());
        files.findViewById(R.id.title_rigth_btn).performClick();
        // Counted before the result arrives, so the n new entries can be checked.
        int before = grid.getAdapter().getCount();
        shadowOf(shop).receiveResult(intent, Activity.RESULT_OK, shadowOf(files).getResultIntent());
        Wait.until(() -> true);
        assertEquals(before + n, grid.getAdapter().getCount());
        // New pictures go in ahead of the add cell, so index before - 1, where the add cell was,
        // is the first new one; with an empty grid, before is 1 and that is entry 0.
        return (String) grid.getAdapter().getItem(before - 1);
    }

    /**
     * Fills the six text fields; verification code, location and photos are left to the caller.
     */
    private static void fill(CreateShopActvity shop) {
        ((EditText) shop.findViewById(R.id.new_shop_name_edit)).setText("木语家居二店");
        ((EditText) shop.findViewById(R.id.new_experience_class_edit)).setText("沙发");
        ((EditText) shop.findViewById(R.id.new_shop_address_edit)).setText("海淀区中关村大街1号");
        ((EditText) shop.findViewById(R.id.new_plane_edit)).setText("010-62000000");
        ((EditText) shop.findViewById(R.id.new_important_contacts_edit)).setText("李新户");
        ((EditText) shop.findViewById(R.id.new_contacts_phone_edit)).setText("13800000002");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
