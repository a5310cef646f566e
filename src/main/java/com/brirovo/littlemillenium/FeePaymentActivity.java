/*
 * Activity that only inflates the fee payment layout in onCreate; whatever that screen shows or
 * does comes from the layout itself.
 */
package com.brirovo.littlemillenium;

import android.annotation.SuppressLint;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.webkit.WebView;

public class FeePaymentActivity extends AppCompatActivity {

        WebView webView;
        @SuppressLint("JavascriptInterface")
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_fee_payment);
    }
}
