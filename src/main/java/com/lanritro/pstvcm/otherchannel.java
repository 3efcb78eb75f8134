package com.lanritro.pstvcm;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Opened by the app; its screen content is not part of this code.
 */
public class otherchannel extends AppCompatActivity {
}
