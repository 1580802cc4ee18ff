/*
 * Stand-in for the store's in-app billing service, which is not rebuilt here. It answers through
 * ResponseHandler: billing is supported, and every purchase answers unpaid (RESULT_USER_CANCELED).
 * Only a test's own call to setPaid marks a product paid; a request for it then answers PURCHASED,
 * and restoreTransactions answers it as PURCHASED too.
 */
package br.com.landelio.id;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class BillingService {
	private static final Set<String> sPaidProducts = new HashSet<String>();
	private Context mContext;

	public class RequestPurchase {
	}

	public class RestoreTransactions {
	}

	static void setPaid(String productId) {
		sPaidProducts.add(productId);
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public boolean checkBillingSupported() {
		ResponseHandler.checkBillingSupportedResponse(true);
		return true;
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		if (sPaidProducts.contains(productId)) {
			ResponseHandler.purchaseResponse(mContext, Consts.PurchaseState.PURCHASED, productId,
					System.currentTimeMillis(), developerPayload);
			ResponseHandler.responseCodeReceived(new RequestPurchase(), Consts.ResponseCode.RESULT_OK);
		} else {
			ResponseHandler.responseCodeReceived(new RequestPurchase(), Consts.ResponseCode.RESULT_USER_CANCELED);
		}
		return true;
	}

	public boolean restoreTransactions() {
		for (String productId : sPaidProducts) {
			ResponseHandler.purchaseResponse(mContext, Consts.PurchaseState.PURCHASED, productId,
					System.currentTimeMillis(), "");
		}
		ResponseHandler.responseCodeReceived(new RestoreTransactions(), Consts.ResponseCode.RESULT_OK);
		return true;
	}

	public void unbind() {
	}
}
