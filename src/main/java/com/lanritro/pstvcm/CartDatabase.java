/*
 * Keeps the shop cart in the SQLite file cart.db at schema version 1. onCreate makes the single
 * cart table, readers get all its rows as a cursor, and clearCart deletes them all.
 */
package com.lanritro.pstvcm;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The shop cart on the device: one row per product with its price (text) and quantity.
 */
public class CartDatabase extends SQLiteOpenHelper {

    public CartDatabase(Context context) {
        super(context, "cart.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE cart (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                + " price TEXT, quantity INTEGER, image TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public Cursor getCartItems() {
        // Ordering by id, which AUTOINCREMENT only raises, returns rows in insertion order; the
        // caller must close the cursor.
        return getReadableDatabase().query("cart", null, null, null, null, null, "id");
    }

    public Cursor getCartItemsForUpload() {
        return getCartItems();
    }

    public void clearCart() {
        getWritableDatabase().delete("cart", null, null);
    }
}
