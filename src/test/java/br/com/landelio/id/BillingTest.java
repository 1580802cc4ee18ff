/*
 * Drives purchases through the bridge and the BillingService used in tests. It checks what ends up
 * in the database, the downloads folder, the page calls and the dialogs. BillingService keeps paid
 * products in a static set that is never cleared, so each test uses an ISBN no other test marks
 * paid.
 */
package br.com.landelio.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Products marked paid stay paid in the billing stand-in for the run: each test takes its own. */
public class BillingTest extends AppTest {
	@Test
	public void boughtBookIsRecordedOnlyOncePaid() throws Exception {
		startActivity();
		// Before setPaid, the service answers RESULT_USER_CANCELED, so nothing may be recorded.
		bridge.comprar("555");
		settle();
		assertFalse(owned(false).contains("555"));
		BillingService.setPaid("555");
		// Now the service answers PURCHASED, and ResponseHandler writes the row.
		bridge.comprar("555");
		settle();
		assertTrue(owned(false).contains("555"));
		bridge.userBooks();
		settle();
		// The owned list sent to the page must include the new purchase.
		assertTrue(lastCall("meusLivros").contains("555"));
	}

	@Test
	public void purchasesAreRestoredOnce() throws Exception {
		// Marked paid before startup, so the restoreTransactions that startup runs answers it.
		BillingService.setPaid("666");
		startActivity();
		assertTrue(owned(false).contains("666"));
		// The preference that marks the restore as done.
		assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("db_initialized", false));
		controller.pause().stop().destroy();
		// a second start does not ask restoreTransactions again
		DBAdapter db = new DBAdapter(app);
		db.open();
		db.clearItems();
		db.close();
		startActivity();
		// With the row cleared and db_initialized still set, the second start must not restore 666
		// again.
		assertFalse(owned(false).contains("666"));
	}

	@Test
	public void billingNotSupportedClearsBoughtBooks() throws Exception {
		own("111", "false", "");
		write(new File(downloads, "111/OEBPS/content.opf"), OPF);
		write(new File(downloads, "333_preview/OEBPS/content.opf"), OPF);
		write(new File(downloads, "thumbs/111.jpg"), "");
		startActivity();
		// Calls the handler directly, as the service would when billing is unavailable.
		ResponseHandler.checkBillingSupportedResponse(false);
		settle();
		assertTrue(owned(false).isEmpty());
		assertFalse(new File(downloads, "111").exists());
		// Previews and cover thumbnails are expected to survive. Only the bought book's folder
		// goes.
		assertTrue(new File(downloads, "333_preview").exists());
		assertTrue(new File(downloads, "thumbs/111.jpg").exists());
		assertEquals("Compra não suportada", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void stopUnregistersAndDestroyClosesTheDatabase() throws Exception {
		own("111", "false", "");
		startActivity();
		controller.pause().stop();
		// After stop, the test expects this answer to have no effect: book 111 must stay.
		ResponseHandler.checkBillingSupportedResponse(false);
		settle();
		assertTrue(owned(false).contains("111"));
		controller.destroy();
		try {
			// After destroy, a bridge call that reaches the database must throw
			// IllegalStateException, showing the database was closed.
			bridge.checkPromocode(0, "CODE1", "111");
			throw new AssertionError("the database is still open");
		} catch (IllegalStateException closed) {
		}
	}
}
