/*
 * Stand-in for com.bricolsoftconsulting.webview.WebViewClientEx, a library that no registry serves:
 * a plain WebViewClient with the library's (Context, boolean) constructor.
 */
package com.bricolsoftconsulting.webview;

import android.content.Context;
import android.webkit.WebViewClient;

public class WebViewClientEx extends WebViewClient {
	public WebViewClientEx(Context context, boolean flag) {
	}
}
