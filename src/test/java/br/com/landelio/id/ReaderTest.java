/*
 * Checks the path from the shelf to the reader. Opening a downloaded book must start reader with
 * the OPF path and its display options. The reader must then show the spine's first chapter, move
 * on after a leftward fling, and reopen at the saved chapter. A broken options file must show an
 * error dialog instead of starting the reader.
 */
package br.com.landelio.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.MotionEvent;
import android.webkit.WebView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class ReaderTest extends AppTest {
	/**
	 * iBooks display options for every platform. Both options are true, and the test expects the
	 * intent's fixedLayout and openToSpread extras to be true too.
	 */
	static final String OPTIONS = "<display_options><platform name=\"*\">"
			+ "<option name=\"fixed-layout\">true</option><option name=\"open-to-spread\">true</option>"
			+ "</platform></display_options>";

	@Test
	public void downloadedBookOpensInTheReaderChapterByChapter() throws Exception {
		write(new File(downloads, "321/OEBPS/content.opf"), OPF);
		write(new File(downloads, "321/META-INF/com.apple.ibooks.display-options.xml"), OPTIONS);
		startActivity();
		// Book 321 is already downloaded, so no download happens. fileId "0", false and an empty
		// code are the arguments for a book with no promo code.
		bridge.viewBook("321", "0", false, "");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(reader.class.getName(), intent.getComponent().getClassName());
		assertEquals(new File(downloads, "321/OEBPS/content.opf").getPath(),
				new File(intent.getStringExtra("opfPath")).getPath());
		assertTrue(intent.getBooleanExtra("fixedLayout", false));
		assertTrue(intent.getBooleanExtra("openToSpread", false));
		// Once the reader starts, the page's loading message must be the last thing hidden.
		assertEquals("javascript:$.mobile.hidePageLoadingMsg()", PageShadow.calls.get(PageShadow.calls.size() - 1));

		ActivityController<reader> opened = Robolectric.buildActivity(reader.class, intent).setup();
		// No saved position yet, so the reader opens at index 0, which is c1.xhtml in spine order.
		assertTrue(chapter(opened).endsWith("/OEBPS/c1.xhtml"));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, opened.get().getRequestedOrientation());
		bridge.viewBook("321", "0", false, "");
		// The test expects a second viewBook, made while a reader is open, to start no activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
		for (int i = 0; i < 3; i++) {
			// A down at x 300, a move to 200 and an up at 100, 10 ms apart: 200 px leftward in 20
			// ms. That is a fling with negative velocityX, so the reader moves forward one
			// chapter.
			opened.get().dispatchTouchEvent(MotionEvent.obtain(0, i * 10, i == 0 ? MotionEvent.ACTION_DOWN
					: i == 1 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, 300 - i * 100, 100, 0));
		}
		assertTrue(chapter(opened).endsWith("/OEBPS/c2.xhtml"));
		opened.pause().stop().destroy();

		ActivityController<reader> reopened = Robolectric.buildActivity(reader.class, intent).setup();
		// A new reader for the same book resumes at c2, the chapter the previous one saved.
		assertTrue(chapter(reopened).endsWith("/OEBPS/c2.xhtml"));
		reopened.pause().stop().destroy();
	}

	@Test
	public void bookThatCannotBeOpenedShowsTheError() throws Exception {
		write(new File(downloads, "321/OEBPS/content.opf"), OPF);
		// Truncated XML in the display options must make the open fail before reader is started.
		write(new File(downloads, "321/META-INF/com.apple.ibooks.display-options.xml"), "<display_options><");
		startActivity();
		bridge.viewBook("321", "0", false, "");
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("Erro ao abrir o livro", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	static String chapter(ActivityController<reader> opened) {
		// Reads the URL the reader's WebView loaded last, which is the chapter on screen.
		return shadowOf((WebView) opened.get().findViewById(R.id.readerView)).getLastLoadedUrl();
	}
}
