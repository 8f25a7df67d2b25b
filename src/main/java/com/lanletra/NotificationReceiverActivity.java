/*
 * Activity that finishes as soon as it is created, showing nothing and doing no other work.
 */
package com.lanletra;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class NotificationReceiverActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }

}
