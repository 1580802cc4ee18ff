/*
 * Shows one EPUB chapter at a time in a WebView. Chapters are ordered by the OPF spine, and a
 * horizontal fling moves between them. onCreate reads the intent's options first, then parses the
 * OPF into the chapters list, then shows the chapter last saved for epubKey. Any parse failure
 * ends the activity before a chapter is shown. showChapter is the one place that changes the
 * current chapter, and it also saves it.
 */
package br.com.landelio.id;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/** Shows a book's chapters, in the order of its OPF's spine, one at a time. */
public class reader extends Activity {
	private static final String TAG = "iD";
	/**
	 * Static, so it is shared by every reader instance. It is true from onCreate until onDestroy.
	 */
	public static boolean active = false;

	private WebView mWebView;
	private GestureDetector detector;
	private List<String> chapters = new ArrayList<String>();
	private int chapter;
	private String epubKey;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		active = true;
		setContentView(R.layout.reader);
		Intent i = getIntent();
		epubKey = i.getStringExtra("epubKey");
		if (i.getBooleanExtra("openToSpread", false)) {
			// openToSpread forces landscape, whatever the device's rotation.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		mWebView = findViewById(R.id.readerView);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setAllowFileAccess(true);
		boolean fixedLayout = i.getBooleanExtra("fixedLayout", false);
		// When true, the page is laid out at the width its own viewport asks for and then zoomed
		// out to fit. When false, the page is laid out at the screen's width.
		webSettings.setUseWideViewPort(fixedLayout);
		webSettings.setLoadWithOverviewMode(fixedLayout);
		detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// A leftward fling has negative velocityX and moves forward, for example from c1
				// to c2. A rightward fling moves back. At either end, showChapter ignores the
				// out-of-range index.
				showChapter(velocityX < 0 ? chapter + 1 : chapter - 1);
				return true;
			}
		});
		try {
			// A missing opfPath extra makes new File throw NullPointerException. That lands in the
			// catch and finishes the activity.
			parseOpf(new File(i.getStringExtra("opfPath")));
		} catch (Exception e) {
			Log.d(TAG, "erro opf: " + e);
			finish();
			return;
		}
		// Resumes at the chapter saved for this book in this activity's preferences, or at 0 for a
		// book never opened.
		showChapter(getPreferences(MODE_PRIVATE).getInt(epubKey, 0));
	}

	/**
	 * Builds manifest as a map from id to href while reading, then turns each itemref, in document
	 * order, into a path beside the OPF file. The manifest must come before the spine. An itemref
	 * whose idref is not yet known gives a null href, and new File then throws
	 * NullPointerException. With AppTest's OPF, the manifest lists c2 before c1, but the spine
	 * gives the chapter order c1.xhtml then c2.xhtml.
	 */
	private void parseOpf(File opf) throws Exception {
		Map<String, String> manifest = new HashMap<String, String>();
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		FileInputStream fis = new FileInputStream(opf);
		xpp.setInput(fis, null);
		for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()) {
			if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("item")) {
				// A null namespace reads the unprefixed id and href attributes.
				manifest.put(xpp.getAttributeValue(null, "id"), xpp.getAttributeValue(null, "href"));
			} else if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("itemref")) {
				chapters.add(new File(opf.getParentFile(), manifest.get(xpp.getAttributeValue(null, "idref"))).getPath());
			}
		}
		fis.close();
	}

	private void showChapter(int n) {
		// An index outside the chapters list changes nothing: the page, the chapter and the saved
		// position all stay as they were.
		if (n >= 0 && n < chapters.size()) {
			chapter = n;
			mWebView.loadUrl("file://" + chapters.get(n));
			// commit writes the preferences before returning, so a reader created right after this
			// one resumes at n.
			getPreferences(MODE_PRIVATE).edit().putInt(epubKey, n).commit();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {
		// The detector sees every touch first. Returning super's result still lets the WebView
		// scroll and follow links.
		detector.onTouchEvent(e);
		return super.dispatchTouchEvent(e);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		active = false;
	}
}
