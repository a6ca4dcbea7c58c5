/*
 * Starts the Intent carried as a parcelable extra under ShouterIntentService's class name, if
 * present, then finishes in onCreate.
 */
package com.melranex.shouter.service;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class IntentPasserActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent provIntent = getIntent().getParcelableExtra(ShouterIntentService.class.getName());
        if (provIntent != null) {
            startService(provIntent);
        }
        finish();
    }
}
