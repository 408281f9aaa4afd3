package com.talrivel.addthingsservice.activities;

import android.app.Activity;

// SKELETON: compile placeholder, to be written for real (issue 7)
public class BarcodeCaptureActivity extends Activity {
    public static final String BARCODE_EXTRA = "Barcode";
}
