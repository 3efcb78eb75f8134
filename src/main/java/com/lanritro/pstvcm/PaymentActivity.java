package com.lanritro.pstvcm;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Stand-in for the device payment screen, whose code is not part of this project: it only opens, so that the
 * routing to it can run. It takes no payment and grants nothing.
 */
public class PaymentActivity extends AppCompatActivity {
}
