// Stand-in for the Unsplash photo picker's UnsplashPickerActivity: the Unsplash service can't be reached, so it says no photos are available and finishes with RESULT_CANCELED.
package com.unsplash.pickerandroid.photopicker.presentation;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

public class UnsplashPickerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toast.makeText(this, "Фото Unsplash недоступны", Toast.LENGTH_LONG).show();
        setResult(RESULT_CANCELED);
        finish();
    }
}
