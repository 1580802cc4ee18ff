/*
 * Stand-in for com.bricolsoftconsulting.webview.WebViewEx, a library that no registry serves:
 * a plain WebView that inflates from a layout.
 */
package com.bricolsoftconsulting.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class WebViewEx extends WebView {
	public WebViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
