/*
 * Keeps the owned books in a one-table SQLite database whose table is created the first time it is
 * opened. A caller creates a DBAdapter, calls open, then writes, queries or deletes, then calls
 * close. Every method after open works on the database that open got, so open must come first.
 * Each query returns a cursor that the caller must close.
 */
package br.com.landelio.id;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The books bought or taken with a promo code, one row each, keyed by product id (the ISBN). */
public class DBAdapter {
	private static final String DATABASE_NAME = "purchase.db";
	private static final String TABLE = "purchased";
	/**
	 * The order matters to callers that read by index: 0 is the product id and 3 the promo-code
	 * id.
	 */
	private static final String[] COLUMNS = { "_id", "quantity", "promocode", "promocode_id" };

	private final SQLiteOpenHelper mHelper;
	private SQLiteDatabase mDb;

	public DBAdapter(Context context) {
		mHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (_id TEXT PRIMARY KEY, quantity INTEGER, "
						+ "promocode TEXT, promocode_id TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	/**
	 * Until open runs, mDb is null and every other method throws NullPointerException.
	 */
	public void open() {
		mDb = mHelper.getWritableDatabase();
	}

	public void close() {
		// Closing the helper also closes mDb, so any later query or write throws
		// IllegalStateException (BillingTest relies on this).
		mHelper.close();
	}

	public void updatePurchasedItem(String productId, int quantity, String promocode, String promocodeId) {
		ContentValues values = new ContentValues();
		values.put("_id", productId);
		values.put("quantity", quantity);
		values.put("promocode", promocode);
		values.put("promocode_id", promocodeId);
		// replace overwrites any row with the same _id, so there is never more than one row per
		// product. A purchase recorded after a promo-code row for the same ISBN replaces that row.
		mDb.replace(TABLE, null, values);
	}

	public Cursor queryAllPurchasedItems() {
		return mDb.query(TABLE, COLUMNS, null, null, null, null, null);
	}

	public Cursor queryPromocodeItems() {
		// The promocode column holds the text "true" or "false", not a boolean, so the match is on
		// the string "true".
		return mDb.query(TABLE, COLUMNS, "promocode = ?", new String[] { "true" }, null, null, null);
	}

	/**
	 * Removes every book taken with that code in one call, however many there are.
	 */
	public void deletePromocodeItems(String promocodeId) {
		mDb.delete(TABLE, "promocode_id = ?", new String[] { promocodeId });
	}

	public void clearItems() {
		mDb.delete(TABLE, null, null);
	}
}
