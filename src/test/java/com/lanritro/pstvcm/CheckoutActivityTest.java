/*
 * Drives the checkout screen through Robolectric, with two cart rows inserted straight into
 * CartDatabase before each start. A complete order must reach the stub server and empty the cart,
 * a missing field or payment choice must stop it, and a refused connection must keep both the
 * screen and the cart. The stub server is installed before the activity opens and stopped after
 * each test.
 */
package com.lanritro.pstvcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lanritro.stubs.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CheckoutActivityTest {

    private StubServer server;
    private CheckoutActivity screen;

    @Before
    public void fillCartAndOpen() throws Exception {
        server = StubServer.use(new StubServer());
        CartDatabase cart = new CartDatabase(RuntimeEnvironment.getApplication());
        // Prices are stored as text in different forms, 10.00 and 5, and the screen must parse
        // both: 2 × 10.00 + 1 × 5 = 25.00.
        addToCart(cart, "Phone case", "10.00", 2);
        addToCart(cart, "Charger", "5", 1);
        screen = Wait.start(CheckoutActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CheckoutActivity.class));
    }

    @After
    public void stopServer() {
        StubServer.stopRunning();
    }

    private static void addToCart(CartDatabase cart, String name, String price, int quantity) {
        ContentValues row = new ContentValues();
        row.put("name", name);
        row.put("price", price);
        row.put("quantity", quantity);
        // Rows go in as raw ContentValues under the cart table's column names, so the activity
        // finds them on its first load.
        row.put("image", "https://tvportal.example/media/thumb.png");
        cart.getWritableDatabase().insert("cart", null, row);
    }

    private void type(int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    private boolean checked(int radio) {
        return ((RadioButton) screen.findViewById(radio)).isChecked();
    }

    private int cartRows() {
        // A fresh helper on the same cart.db counts the rows; try-with-resources closes the
        // cursor.
        try (Cursor rows = new CartDatabase(screen).getCartItems()) {
            return rows.getCount();
        }
    }

    @Test
    public void goodOrderReachesTheServerWithItsItemsAndEmptiesTheCart() throws Exception {
        // The total is shown with a dollar sign and two decimals.
        assertEquals("$25.00", ((TextView) screen.findViewById(R.id.txtOrderTotal)).getText().toString());

        // Tapping a payment card checks its radio button, and choosing Visa after Orange must
        // uncheck Orange, so only one method stays selected.
        screen.findViewById(R.id.cardOrange).performClick();
        assertTrue(checked(R.id.radioOrange));
        screen.findViewById(R.id.cardVisa).performClick();
        assertTrue(checked(R.id.radioVisa));
        assertFalse(checked(R.id.radioOrange));

        type(R.id.edtName, "Ama Mensah");
        type(R.id.edtPhone, "0200000000");
        type(R.id.edtAddress, "12 Ring Road");
        screen.findViewById(R.id.btnPlaceOrder).performClick();
        // The order is sent asynchronously; the test waits for the activity to finish, which the
        // failure test shows does not happen when the post fails.
        Wait.until("the order", () -> screen.isFinishing());

        JSONObject order = server.data.getJSONArray("orders").getJSONObject(0);
        assertEquals("Ama Mensah", order.getString("name"));
        assertEquals("0200000000", order.getString("phone"));
        assertEquals("12 Ring Road", order.getString("address"));
        assertEquals("Visa / Mastercard", order.getString("payment"));
        // The server gets the total as the string 25.0, unlike the $25.00 on screen, and the items
        // in cart row order, the first with quantity 2.
        assertEquals("25.0", order.getString("total"));
        JSONArray items = order.getJSONArray("cart");
        assertEquals(2, items.length());
        assertEquals("Phone case", items.getJSONObject(0).getString("name"));
        assertEquals(2, items.getJSONObject(0).getInt("quantity"));
        assertEquals("Order placed successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(0, cartRows());
    }

    @Test
    public void missingFieldsAndPaymentMethodStopTheOrder() throws Exception {
        screen.findViewById(R.id.btnPlaceOrder).performClick();
        // Validation stops at the first empty field, in the order name, phone, address, and marks
        // it with the error Required; each later click fills one more field.
        assertEquals("Required", ((EditText) screen.findViewById(R.id.edtName)).getError().toString());

        type(R.id.edtName, "Ama");
        screen.findViewById(R.id.btnPlaceOrder).performClick();
        assertEquals("Required", ((EditText) screen.findViewById(R.id.edtPhone)).getError().toString());

        type(R.id.edtPhone, "0200000000");
        screen.findViewById(R.id.btnPlaceOrder).performClick();
        assertEquals("Required", ((EditText) screen.findViewById(R.id.edtAddress)).getError().toString());

        type(R.id.edtAddress, "12 Ring Road");
        screen.findViewById(R.id.btnPlaceOrder).performClick();
        // With all fields filled but no card tapped, the only response is a toast.
        assertEquals("Select payment method", ShadowToast.getTextOfLatestToast());

        // Half a second gives any stray request time to arrive before the test checks that no
        // order was stored.
        Wait.idle(500);
        assertEquals(0, server.data.getJSONArray("orders").length());
    }

    @Test
    public void failedOrderKeepsTheScreenAndTheCart() {
        // Stopping the server before the tap makes the post fail with a refused connection.
        StubServer.stopRunning();
        screen.findViewById(R.id.cardCash).performClick();
        type(R.id.edtName, "Ama");
        type(R.id.edtPhone, "0200000000");
        type(R.id.edtAddress, "12 Ring Road");

        screen.findViewById(R.id.btnPlaceOrder).performClick();
        Wait.until("the error toast", () -> ShadowToast.getLatestToast() != null);

        // The error toast carries the connection exception's text, the screen stays open and both
        // cart rows remain.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Connection refused"));
        assertFalse(screen.isFinishing());
        assertEquals(2, cartRows());
    }
}
