/*
 * Enum values that billing answers carry through ResponseHandler to each observer.
 */
package br.com.landelio.id;

/** The billing service's answers. */
public class Consts {
	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED
	}

	public enum PurchaseState {
		PURCHASED
	}
}
