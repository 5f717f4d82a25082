/*
 * Shows a shop page in a WebView at a fixed base URL plus the storeUri extra. The WebView is
 * configured through NetConnectionUtil.initVebView with a loading dialog. A JavaScript interface
 * named "stub" lets the page call toReload to reload the start page. Back walks the web history
 * before finishing.
 */
package com.solvonex.jiajumap.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.solvonex.jiajumap.R;
import com.solvonex.jiajumap.network.NetConnectionUtil;
import com.solvonex.jiajumap.utils.Logger;

public class BrowseLargerActivity extends BaseActivity {

	private WebView webview;
	private AlertDialog mAlertLoading;
	private WebSettings webSettings;
	private String storeUri = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.mViewId = R.layout.view_webview_page;
		super.onCreate(savedInstanceState);
		addActivity(this);
	}

	@Override
	protected void initView() {
		super.initView();
		mTitleTv.setText(R.string.store_info);
		Intent intent = getIntent();
		if (intent != null) {
			// Without this extra, storeUri stays null and the loaded URL ends in "null".
			storeUri = intent.getStringExtra("storeUri");
		} else {
			Logger.e(this, "BrowseLargerActivity 里  storeUri 出错了！");
		}
		webview = (WebView) findViewById(R.id.zq_webview);
		mAlertLoading = new AlertDialog.Builder(this).create();
		//把webView对象和webview设置对象传入进去
		webview = NetConnectionUtil.initVebView(this, webview, webSettings, mAlertLoading);
		// Registered before loading so scripts on the page can call stub.toReload().
		webview.addJavascriptInterface(new JsToJava(), "stub");
		webview.loadUrl("http://shop.example/" + storeUri);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!NetConnectionUtil.isNetConnection(this)) {
				finish();
			}
			// Back pages through web history first and finishes only at the start page.
			if (webview.canGoBack()) {
				webview.goBack();
			} else {
				finish();
			}
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	// JS调用JAVA
	private class JsToJava {
		// js调用java里的这个方法
		@JavascriptInterface
		public void toReload() {
			// 跳回到第一页,并刷新
			runOnUiThread(new Runnable() {
				// JavascriptInterface methods run off the UI thread, and WebView calls must be
				// made on it, so the reload is posted.
				@Override
				public void run() {
					webview.loadUrl("http://shop.example/" + storeUri);
				}
			});
		}
	}
}
