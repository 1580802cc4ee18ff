package br.com.landelio.id;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import example.books.StoreServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Downloads from the store stand-in, which the app's own URLs reach through the JVM's proxy setting. */
public class DownloadTest extends AppTest {
	File store;
	HttpServer server;

	@Before
	public void startStore() throws Exception {
		// A fresh folder per test, so files one test serves are never seen by another.
		store = Files.createTempDirectory("store").toFile();
		// Port 0 lets the system choose a free port. The proxy properties read the chosen port
		// back.
		server = StoreServer.start(store, 0);
		// These properties stay set for the rest of the JVM, so later tests in the same run also
		// go through the proxy.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		// Started only after the server and proxy exist, so any request made at startup already
		// reaches the store.
		startActivity();
	}

	@After
	public void stopStore() {
		server.stop(0);
	}

	@Test
	public void previewIsDownloadedAndUnzipped() throws Exception {
		// The store answers a path with the file named by its last segment, here 9_preview.epub.
		write(new File(store, "9_preview.epub"), OPF);
		bridge.downloadPreview("9_preview", "http://books.example/previews/9_preview.epub");
		settle();
		assertTrue(new File(downloads, "9_preview/OEBPS/content.opf").isFile());
		// The downloaded archive is expected to be deleted once it has been unpacked.
		assertFalse(new File(downloads, "9_preview.epub").exists());
		assertTrue(ShadowToast.showedToast("Download concluido!"));
		assertTrue(lastCall("livrosComprados").contains("9_preview"));
		assertEquals("javascript:goLibrary()", lastCall("goLibrary"));
	}

	@Test
	public void bookIsDownloadedByFileIdAndItsPromoCodeRecorded() throws Exception {
		write(new File(store, "77.epub"), OPF);
		// The file is fetched by fileId 77 but unpacked under the ISBN 888. The promo code CODE9
		// is recorded with the row, which owned(true) reports as "888:CODE9".
		bridge.viewBook("888", "77", true, "CODE9");
		settle();
		assertTrue(new File(downloads, "888/OEBPS/c2.xhtml").isFile());
		assertEquals(Collections.singleton("888:CODE9"), owned(true));
	}

	@Test
	public void offlineOrFailedDownloadLeavesNoFile() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network, the app must show the offline dialog without trying the
		// download.
		shadowOf(cm).setActiveNetworkInfo(null);
		bridge.downloadPreview("5_preview", "http://books.example/previews/5_preview.epub");
		settle();
		assertEquals("Sem conexão", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertFalse(ShadowToast.showedToast("Download concluido!"));

		shadowOf(cm).setActiveNetworkInfo(online);
		// Online now, but the store has no 5_preview.epub and answers 404. The app must show the
		// failure toast.
		bridge.downloadPreview("5_preview", "http://books.example/previews/5_preview.epub");
		settle();
		assertTrue(ShadowToast.showedToast("Falha no download. Por favor, tente novamente"));
		// Comparing with an empty array also requires the folder to exist: list() on a missing
		// folder gives null, which fails this check.
		assertArrayEquals(new String[0], downloads.list());
	}

	@Test
	public void coversAreSavedAndGivenAsBase64() throws Exception {
		for (int size = 4; size <= 5; size++) {
			// Covers of width 4 and 5, so each saved thumbnail can be told apart by its width.
			FileOutputStream cover = new FileOutputStream(new File(store, size + ".jpg"));
			Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, cover);
			cover.close();
		}
		bridge.sendDownloadCapa("1", "http://books.example/capas/4.jpg"); // two books without covers, one after the other
		bridge.sendDownloadCapa("4", "http://books.example/capas/5.jpg");
		settle();
		assertArrayEquals(Files.readAllBytes(new File(store, "4.jpg").toPath()),
				Files.readAllBytes(new File(downloads, "thumbs/1.jpg").toPath()));
		// convertImage returns the saved cover as Base64. Decoding it back gives the width to
		// check.
		assertEquals(4, decode(bridge.convertImage("1")).getWidth());
		assertEquals(5, decode(bridge.convertImage("4")).getWidth());
		assertEquals(60, decode(bridge.convertImage("2")).getWidth()); // capa_indisponivel

		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, saved);
		// saveCover takes Base64 JPEG data from the page and stores it as the cover for book 3.
		bridge.saveCover("3", Base64.encodeToString(saved.toByteArray(), Base64.DEFAULT));
		assertEquals(8, decode(bridge.convertImage("3")).getWidth());
	}

	static Bitmap decode(String base64) {
		// Base64.DEFAULT matches the encoding used by saveCover's caller above.
		byte[] jpeg = Base64.decode(base64, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
	}
}
