/*
 * Sends every billing answer to at most one registered observer, held in a static field. Every
 * method synchronizes on the class. Because of that, a purchase's database write and its post to
 * the observer happen together, and a register or unregister call cannot interleave with them.
 * When no observer is registered, an answer is dropped, except that a purchase is still written to
 * the database.
 */
package br.com.landelio.id;

import android.content.Context;

/**
 * Passes the billing service's answers to the registered PurchaseObserver. A purchased product is
 * recorded in the database before the observer hears of it.
 */
public class ResponseHandler {
	/**
	 * Shared by the whole process: registering a second observer replaces the first.
	 */
	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		// Clears the field only when it still holds this observer. An old observer unregistering
		// late therefore does not remove a newer one.
		if (sPurchaseObserver == observer) {
			sPurchaseObserver = null;
		}
	}

	public static synchronized void checkBillingSupportedResponse(boolean supported) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.postBillingSupported(supported);
		}
	}

	public static synchronized void purchaseResponse(Context context, Consts.PurchaseState purchaseState,
			String productId, long purchaseTime, String developerPayload) {
		// Only PURCHASED is stored, always as quantity 1, promocode "false" and an empty
		// promo-code id. Any other state reaches the observer but leaves the database unchanged.
		if (purchaseState == Consts.PurchaseState.PURCHASED) {
			// Opens its own adapter and closes it after each write, so a purchase is recorded even
			// when no activity holds a database open.
			DBAdapter db = new DBAdapter(context);
			db.open();
			db.updatePurchasedItem(productId, 1, "false", "");
			db.close();
		}
		if (sPurchaseObserver != null) {
			sPurchaseObserver.postPurchaseStateChange(purchaseState, productId, 1, purchaseTime, developerPayload);
		}
	}

	public static synchronized void responseCodeReceived(BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.postRequestPurchaseResponse(request, responseCode);
		}
	}

	public static synchronized void responseCodeReceived(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.postRestoreTransactionsResponse(request, responseCode);
		}
	}
}
