/*
 * Checks the activity's own page handling: it loads the bundled index.html with the bridge
 * attached, tells the page about touches, handles the back key through the page's history, and
 * answers the bridge's small calls.
 */
package br.com.landelio.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class PageTest extends AppTest {
	@Test
	public void startLoadsTheStorePageWithTheBridge() throws Exception {
		startActivity();
		// The first URL any WebView loaded must be the bundled store page.
		assertEquals("file:///android_asset/index.html", PageShadow.calls.get(0));
		assertNotNull(bridge);
		assertNotNull(app.getAssets().open("index.html"));
	}

	@Test
	public void touchAsksThePageToCheckItsView() throws Exception {
		startActivity();
		// Cleared so that only calls caused by the touch remain.
		PageShadow.calls.clear();
		// A single ACTION_DOWN at (10, 10), with no move or up, is enough to make the app call
		// checkView.
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		settle();
		assertTrue(PageShadow.calls.contains("javascript:checkView()"));
	}

	@Test
	public void backGoesBackInThePageElseSendsTheTaskBack() throws Exception {
		startActivity();
		ShadowWebView page = shadowOf(webView());
		// Robolectric's WebView has no engine to take focus: give it focus as a real one takes it
		ReflectionHelpers.callInstanceMethod(View.class, webView(), "handleFocusGainInternal",
				ClassParameter.from(int.class, View.FOCUS_DOWN), ClassParameter.from(Rect.class, null));
		// While the page can go back, back must call goBack once and leave the task in front.
		page.setCanGoBack(true);
		activity.onBackPressed();
		assertEquals(1, page.getGoBackInvocations());
		assertFalse(shadowOf(activity).isTaskMovedToBack());
		page.setCanGoBack(false);
		activity.onBackPressed();
		// With no page history left, back must send the task to the background.
		assertTrue(shadowOf(activity).isTaskMovedToBack());
	}

	@Test
	public void smallBridgeCalls() throws Exception {
		startActivity();
		assertTrue(bridge.checkConnection());
		// A null active network makes checkConnection answer false.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(bridge.checkConnection());
		bridge.showMessage("Código inválido");
		assertEquals("Código inválido", ShadowToast.getTextOfLatestToast());
	}
}
