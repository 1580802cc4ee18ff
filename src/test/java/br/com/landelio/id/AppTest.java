/*
 * Shared setup for the app's tests under Robolectric. It records every URL a WebView loads, starts
 * iDActivity through its full lifecycle, and gets the JavaScript bridge the page sees as "id".
 * Tests then drive the app in this order: fill the database and the downloads folder, call
 * startActivity, call bridge methods, settle, then read PageShadow.calls and the database. The
 * PageShadow list is static, so the @Before step clears it before each test.
 */
package br.com.landelio.id;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Runs iDActivity as the app starts it, and calls its bridge the way the page would. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.PageShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
	/** Keeps every URL that a WebView is told to load: the page, then each javascript: call to it. */
	@Implements(WebView.class)
	public static class PageShadow extends ShadowWebView {
		/**
		 * Static, because Robolectric creates one shadow per WebView and the tests read every
		 * WebView's calls from one place.
		 */
		static final List<String> calls = new ArrayList<String>();

		@Implementation
		protected void loadUrl(String url) {
			// The URL is recorded before the real shadow runs, so a URL is kept even if loading it
			// fails.
			calls.add(url);
			super.loadUrl(url);
		}
	}

	Application app = RuntimeEnvironment.getApplication();
	/**
	 * The folder where the tests place and look for books, covers and previews.
	 */
	File downloads = new File(app.getExternalFilesDir(null), ".downloads");
	ActivityController<iDActivity> controller;
	iDActivity activity;
	iDActivity.DemoJavaScriptInterface bridge;

	@Before
	public void clearCalls() {
		PageShadow.calls.clear();
	}

	void startActivity() throws InterruptedException {
		// setup runs onCreate, onStart and onResume. The bridge is read from the WebView only
		// after that, once the activity has added it under the name "id".
		controller = Robolectric.buildActivity(iDActivity.class).setup();
		activity = controller.get();
		bridge = (iDActivity.DemoJavaScriptInterface) shadowOf(webView()).getJavascriptInterface("id");
		settle();
	}

	WebView webView() {
		return activity.findViewById(R.id.webView);
	}

	/** Lets background threads finish, and runs the main looper through its delayed posts. */
	static void settle() throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		}
	}

	/**
	 * Returns the last matching call, or null if the page never got that function.
	 */
	String lastCall(String function) {
		String last = null;
		for (String call : PageShadow.calls) {
			if (call.startsWith("javascript:" + function + "(")) {
				last = call;
			}
		}
		return last;
	}

	/**
	 * Writes through the app's own DBAdapter, so the row looks exactly like one the app recorded
	 * itself.
	 */
	void own(String isbn, String promocode, String promocodeId) {
		DBAdapter db = new DBAdapter(app);
		db.open();
		db.updatePurchasedItem(isbn, 1, promocode, promocodeId);
		db.close();
	}

	/** The ids in the database, from queryAllPurchasedItems, or from queryPromocodeItems. */
	Set<String> owned(boolean promocode) {
		DBAdapter db = new DBAdapter(app);
		db.open();
		Cursor cursor = promocode ? db.queryPromocodeItems() : db.queryAllPurchasedItems();
		Set<String> ids = new HashSet<String>();
		while (cursor.moveToNext()) {
			// With promocode true, each entry is the id and the promo-code id joined by a colon,
			// for example "222:CODE1". Otherwise each entry is the bare id.
			ids.add(cursor.getString(0) + (promocode ? ":" + cursor.getString(3) : ""));
		}
		cursor.close();
		db.close();
		return ids;
	}

	/** Writes a file, with its folders; names ending in .epub become a small book. */
	static File write(File file, String text) throws Exception {
		// mkdirs creates the parent folders, so a test can write deep paths such as
		// 111/OEBPS/content.opf in one call.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		if (file.getName().endsWith(".epub")) {
			ZipOutputStream zip = new ZipOutputStream(out);
			// Pairs of entry name and content, read two at a time. text becomes the OPF, beside
			// two one-line chapters.
			String[] entries = { "OEBPS/content.opf", text, "OEBPS/c1.xhtml", "<p>1</p>", "OEBPS/c2.xhtml", "<p>2</p>" };
			for (int i = 0; i < entries.length; i += 2) {
				zip.putNextEntry(new ZipEntry(entries[i]));
				zip.write(entries[i + 1].getBytes("UTF-8"));
			}
			zip.close();
		} else {
			out.write(text.getBytes("UTF-8"));
			out.close();
		}
		return file;
	}

	/**
	 * The manifest deliberately lists c2 first, so a reader that followed manifest order instead
	 * of spine order would open the wrong chapter.
	 */
	static final String OPF = "<package xmlns=\"http://www.idpf.org/2007/opf\"><manifest>"
			+ "<item id=\"c2\" href=\"c2.xhtml\"/><item id=\"c1\" href=\"c1.xhtml\"/></manifest>"
			+ "<spine><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>";
}
