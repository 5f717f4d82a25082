package com.solvonex.jiajumap.network;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class NetConnectionUtil {

	public static boolean isNetConnection(Context context) {
		return NetworkUtil.isNetWork(context);
	}

	/**
	 * Sets the web view up for the shop pages: JavaScript on, links opened in the view itself,
	 * and the loading dialog shown while a page loads.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public static WebView initVebView(Context context, WebView webview, WebSettings webSettings,
			final AlertDialog loading) {
		webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				loading.setMessage("正在加载，请稍等...");
				loading.show();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				loading.dismiss();
			}
		});
		return webview;
	}
}
