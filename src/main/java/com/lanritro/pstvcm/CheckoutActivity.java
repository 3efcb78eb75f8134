/*
 * Runs the checkout screen: it reads the cart from CartDatabase to show a total, lets the user
 * pick one of four payment options, checks the delivery fields, and posts the order as form
 * parameters with Volley. onCreate must look up the views before wiring the payment cards and
 * toolbar, and must create the database before calculateTotal reads it. orderTotal and
 * selectedPayment are fields shared between the UI handlers and the request's getParams, which
 * reads them when the body is built. A successful response empties the cart and closes the screen;
 * a failure only shows a toast.
 */
package com.lanritro.pstvcm;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputEditText;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckoutActivity extends AppCompatActivity {

    // ================= VIEWS =================
    private MaterialToolbar toolbar;

    private TextInputEditText edtName, edtPhone, edtAddress;

    private RecyclerView recyclerCheckoutCart;

    private TextView txtSubtotal, txtDeliveryFee, txtDiscountAmount,
            txtTax, txtGrandTotal, txtOrderTotal;

    private Button btnApplyCoupon, btnPlaceOrder;

    private CardView cardMTN, cardOrange, cardVisa, cardCash;

    private RadioButton radioMTN, radioOrange, radioVisa, radioCash;

    // ================= DATA =================
    private CartDatabase cartDatabase;

    /**
     * Sum of price times quantity over the cart, set by calculateTotal and sent as the "total"
     * parameter.
     */
    private double orderTotal = 0;

    /**
     * Empty until a payment card is tapped; placeOrder refuses to send while it is still empty.
     */
    private String selectedPayment = "";

    private RequestQueue requestQueue;

    private static final String ORDER_URL =
            "https://orders.example/place_order.php";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_checkout);

        // Must run first, since every later step dereferences the fields it fills.
        initViews();

        cartDatabase = new CartDatabase(this);

        setupPaymentCards();

        toolbar.setNavigationOnClickListener(v -> finish());

        // orderTotal is computed once here; placeOrder does not recompute it, though buildCartJson
        // reads the cart again when the request is sent.
        calculateTotal();

        btnPlaceOrder.setOnClickListener(v -> placeOrder());
    }

    // ================= INIT =================
    private void initViews() {

        toolbar = findViewById(R.id.toolbar);

        edtName = findViewById(R.id.edtName);
        edtPhone = findViewById(R.id.edtPhone);
        edtAddress = findViewById(R.id.edtAddress);

        recyclerCheckoutCart =
                findViewById(R.id.recyclerCheckoutCart);

        txtSubtotal = findViewById(R.id.txtSubtotal);

        txtDeliveryFee =
                findViewById(R.id.txtDeliveryFee);

        txtDiscountAmount =
                findViewById(R.id.txtDiscountAmount);

        txtTax = findViewById(R.id.txtTax);

        txtGrandTotal =
                findViewById(R.id.txtGrandTotal);

        txtOrderTotal =
                findViewById(R.id.txtOrderTotal);

        btnApplyCoupon =
                findViewById(R.id.btnApplyCoupon);

        btnPlaceOrder =
                findViewById(R.id.btnPlaceOrder);

        cardMTN = findViewById(R.id.cardMTN);

        cardOrange =
                findViewById(R.id.cardOrange);

        cardVisa = findViewById(R.id.cardVisa);

        cardCash = findViewById(R.id.cardCash);

        radioMTN = findViewById(R.id.radioMTN);

        radioOrange =
                findViewById(R.id.radioOrange);

        radioVisa =
                findViewById(R.id.radioVisa);

        radioCash =
                findViewById(R.id.radioCash);
    }

    // ================= PAYMENT =================
    private void setupPaymentCards() {

        // Each card passes a fixed label to selectPayment, and that label is also the value sent
        // as "payment".
        cardMTN.setOnClickListener(v ->
                selectPayment("MTN Mobile Money"));

        cardOrange.setOnClickListener(v ->
                selectPayment("Orange Money"));

        cardVisa.setOnClickListener(v ->
                selectPayment("Visa / Mastercard"));

        cardCash.setOnClickListener(v ->
                selectPayment("Cash on Delivery"));
    }

    private void selectPayment(String payment) {

        selectedPayment = payment;

        // Each radio is checked only when its label equals the chosen one, so after any card tap
        // exactly one radio is on and the others are cleared.
        radioMTN.setChecked(payment.equals("MTN Mobile Money"));
        radioOrange.setChecked(payment.equals("Orange Money"));
        radioVisa.setChecked(payment.equals("Visa / Mastercard"));
        radioCash.setChecked(payment.equals("Cash on Delivery"));
    }

    // ================= TOTAL =================
    private void calculateTotal() {

        // Reset first so a second call does not add onto the earlier sum.
        orderTotal = 0;

        Cursor cursor = cartDatabase.getCartItems();

        while (cursor.moveToNext()) {

            String price =
                    cursor.getString(
                            cursor.getColumnIndexOrThrow("price")
                    );

            int qty =
                    cursor.getInt(
                            cursor.getColumnIndexOrThrow("quantity")
                    );

            // Prices are stored as text; a row whose price does not parse adds nothing instead of
            // stopping the loop. Example: rows "3.50" x 2 and "1.25" x 4 give 7.00 + 5.00 = 12.00,
            // shown as "$12.00".
            try {
                orderTotal += Double.parseDouble(price) * qty;

            } catch (Exception ignored) {}
        }

        cursor.close();

        // Locale.US keeps the dot as the decimal separator whatever the device language.
        txtOrderTotal.setText(
                String.format(Locale.US, "$%.2f", orderTotal)
        );
    }

    // ================= PLACE ORDER =================
    private void placeOrder() {

        String name =
                edtName.getText().toString().trim();

        String phone =
                edtPhone.getText().toString().trim();

        String address =
                edtAddress.getText().toString().trim();

        // Fields are checked in the order name, phone, address; the first empty one gets the error
        // and ends the method, so only one error shows per tap.
        if (name.isEmpty()) {
            edtName.setError("Required");
            return;
        }

        if (phone.isEmpty()) {
            edtPhone.setError("Required");
            return;
        }

        if (address.isEmpty()) {
            edtAddress.setError("Required");
            return;
        }

        if (selectedPayment.isEmpty()) {

            Toast.makeText(
                    this,
                    "Select payment method",
                    Toast.LENGTH_SHORT
            ).show();

            return;
        }

        // Volley delivers both callbacks on the main thread, so the toasts, clearCart and finish
        // run there. The response body is not read.
        StringRequest request =
                new StringRequest(
                        Request.Method.POST,
                        ORDER_URL,

                        response -> {

                            Toast.makeText(
                                    this,
                                    "Order placed successfully",
                                    Toast.LENGTH_LONG
                            ).show();

                            cartDatabase.clearCart();

                            finish();
                        },

                        error -> Toast.makeText(
                                this,
                                error.getMessage(),
                                Toast.LENGTH_LONG
                        ).show()
                ) {

                    // Volley calls getParams when it builds the request body, so the cart JSON is
                    // read from the database at that moment, and the values are sent URL-encoded
                    // as a form POST.
                    @Override
                    protected Map<String, String> getParams() {

                        Map<String, String> params =
                                new HashMap<>();

                        params.put("name", name);

                        params.put("phone", phone);

                        params.put("address", address);

                        params.put(
                                "payment",
                                selectedPayment
                        );

                        // String.valueOf gives the raw double, for example 12.0, not the formatted
                        // "$12.00" text.
                        params.put(
                                "total",
                                String.valueOf(orderTotal)
                        );

                        params.put("cart", buildCartJson());

                        return params;
                    }
                };

        // The queue is created on the first order and reused for later taps; onDestroy stops it.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }

        requestQueue.add(request);
    }

    @Override
    protected void onDestroy() {
        // Stopping the queue halts its dispatchers when the activity goes away.
        if (requestQueue != null) {
            requestQueue.stop();
        }
        super.onDestroy();
    }

    // ================= JSON =================
    private String buildCartJson() {

        // Builds one JSON object per row of getCartItemsForUpload with keys product_id (from
        // column id), name, price as text, quantity as a number and image; an empty cart yields
        // "[]".
        JSONArray array = new JSONArray();

        Cursor cursor =
                cartDatabase.getCartItemsForUpload();

        while (cursor.moveToNext()) {

            // A row that throws, for example from a missing column, is skipped and the remaining
            // rows are still sent.
            try {

                JSONObject obj = new JSONObject();

                obj.put(
                        "product_id",
                        cursor.getString(
                                cursor.getColumnIndexOrThrow("id")
                        )
                );

                obj.put(
                        "name",
                        cursor.getString(
                                cursor.getColumnIndexOrThrow("name")
                        )
                );

                obj.put(
                        "price",
                        cursor.getString(
                                cursor.getColumnIndexOrThrow("price")
                        )
                );

                obj.put(
                        "quantity",
                        cursor.getInt(
                                cursor.getColumnIndexOrThrow("quantity")
                        )
                );

                obj.put(
                        "image",
                        cursor.getString(
                                cursor.getColumnIndexOrThrow("image")
                        )
                );

                array.put(obj);

            } catch (Exception ignored) {}
        }

        cursor.close();

        return array.toString();
    }
}
