/*
 * Robolectric tests of the web-page activities. The store page loads its storeUri extra on a fixed
 * base address with JavaScript on. Its page script, played here by callPage through the object
 * registered as "stub", opens the larger view, which loads the same path on another base address.
 * Inside the larger view, a followed link is loaded into the same web view, and toReload returns
 * to the first page. The back key steps back through the web history before it finishes the
 * activity.
 */
package com.solvonex.jiajumap.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.solvonex.jiajumap.R;
import com.solvonex.stub.StubServer;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
    }

    /** Calls the method the page calls on the object registered as "stub". */
    private static void callPage(WebView web, String name, Object... args) throws Exception {
        // This is the object the activity registered with addJavascriptInterface under the name
        // "stub".
        Object js = shadowOf(web).getJavascriptInterface("stub");
        // Only methods declared on that class itself are searched, and the first one whose name
        // matches is invoked. The arguments must match that method's parameter types.
        for (Method m : js.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                // Lets the call through even when the class or method is not public.
                m.setAccessible(true);
                m.invoke(js, args);
                return;
            }
        }
        // Fails the test with the missing name rather than doing nothing.
        throw new AssertionError("no " + name);
    }

    @Test
    public void storePageOpensLargerViewWhichReloadsAndGoesBack() throws Exception {
        // storeUri is a relative path, and the activity puts it after its base address.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StorePhotoActivity.class)
                .putExtra("storeUri", "shop/1");
        StorePhotoActivity store = Robolectric.buildActivity(StorePhotoActivity.class, intent).setup().get();
        assertEquals("店铺信息", ((TextView) store.findViewById(R.id.title_tv)).getText().toString());
        WebView web = (WebView) store.findViewById(R.id.zq_webview);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals("http://e.homeshop.example/shop/1", url);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // Reads the loaded address straight from the stub server to confirm it serves the first
        // shop's page.
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("木语家居旗舰店"));
        }

        // the page asks for the larger view
        callPage(web, "toBrowseLargerActivity", "shop/1");
        // The page call starts BrowseLargerActivity.
        Intent larger = shadowOf(store).getNextStartedActivity();
        assertEquals(BrowseLargerActivity.class.getName(), larger.getComponent().getClassName());
        BrowseLargerActivity browse = Robolectric.buildActivity(BrowseLargerActivity.class, larger).setup().get();
        WebView big = (WebView) browse.findViewById(R.id.zq_webview);
        ShadowWebView bigShadow = shadowOf(big);
        // The larger view uses a different base address for the same path.
        assertEquals("http://shop.example/shop/1", bigShadow.getLastLoadedUrl());

        // a link followed inside the view, then the page's toReload goes back to the first page
        bigShadow.pushEntryToHistory("http://shop.example/shop/1");
        bigShadow.getWebViewClient().shouldOverrideUrlLoading(big, "http://e.host.example/images/shop1-2.png");
        bigShadow.pushEntryToHistory("http://e.host.example/images/shop1-2.png");
        // The last loaded address is now the link, so the client loaded it into the same view.
        assertEquals("http://e.host.example/images/shop1-2.png", bigShadow.getLastLoadedUrl());
        callPage(big, "toReload");
        // toReload loads the larger view's first address again.
        assertEquals("http://shop.example/shop/1", bigShadow.getLastLoadedUrl());

        // back goes back in the page history first, then closes
        browse.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // With two history entries, the first back press calls goBack once and keeps the page
        // open.
        assertEquals(1, bigShadow.getGoBackInvocations());
        assertFalse(browse.isFinishing());
        browse.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Once no history is left behind, back finishes the activity.
        assertTrue(browse.isFinishing());
        store.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The store page closes on its first back press.
        assertTrue(store.isFinishing());
    }
}
