/*
 * Shows a store's web page in a WebView. initView reads the "storeUri" extra, prepares the WebView
 * through NetConnectionUtil with a loading dialog, and loads the page by appending that value to a
 * fixed base address. Scripts in the page can call back into Java through the "stub" object, which
 * opens BrowseLargerActivity with a URI the page supplies. Back key presses step through the
 * WebView history before the screen closes.
 */
package com.solvonex.jiajumap.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.umeng.common.Log;
import com.solvonex.jiajumap.R;
import com.solvonex.jiajumap.network.NetConnectionUtil;

public class StorePhotoActivity extends BaseActivity{
    private WebView webview;
    private WebSettings webSettings;
    private AlertDialog mAlertLoading;
    private String storeUri = null;
    @SuppressLint("JavascriptInterface")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mViewId = R.layout.view_webview_page;
        super.onCreate(savedInstanceState);
        addActivity(this);
    }
    @Override
    protected void initView() {
        super.initView();

        mTitleTv.setText(R.string.store_info);
        Intent intent = getIntent();
        if(intent!= null) {
            // If the extra is absent, storeUri stays null and string concatenation makes the
            // loaded address end in the text "null".
            storeUri = intent.getStringExtra("storeUri");
            Log.e("StoreDetailActivity","  "+ storeUri);
        }else {
            Log.e("StorePhotoActivity","StorePhotoActivity 里  storeUri 出错了！");
        }
        webview = (WebView) findViewById(R.id.zq_webview);

        mAlertLoading = new AlertDialog.Builder(this).create();
        // The WebView returned here replaces the field, so the JavaScript interface and the URL
        // load go to whichever instance initVebView hands back.
        webview = NetConnectionUtil.initVebView(this, webview, webSettings,
                mAlertLoading);
        // Page scripts see JsToJava under the name "stub"; only methods annotated with
        // @JavascriptInterface are reachable from JavaScript.
        webview.addJavascriptInterface(new JsToJava() , "stub");
        webview.loadUrl("http://e.homeshop.example/"+storeUri);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // The back key is consumed here: ret stays false in both branches. Every other key goes to
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 断网
            if (!NetConnectionUtil.isNetConnection(this)) {
                finish();
            }
            // 退回到上一网页
            if (webview.canGoBack()) {
                webview.goBack(); // goBack()表示返回上一个网页
                ret = false;
            } else {
                finish();// 结束当前Activity
            }
        } else {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }
    private class JsToJava{
        @JavascriptInterface
        public void toBrowseLargerActivity(String storeUri) {
            Log.e("CDH","-----------"+storeUri);
            Intent intent = new Intent(StorePhotoActivity.this,BrowseLargerActivity.class);
            intent.putExtra("storeUri",storeUri);
            startActivity(intent);
        }
    }
}
