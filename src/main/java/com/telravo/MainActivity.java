package com.telravo;

import android.content.Intent;

import com.facebook.react.ReactActivity;
import com.facebook.react.bridge.Callback;

public class MainActivity extends ReactActivity {
    public static Callback permissCallback;

    /**
     * Returns the name of the main component registered from JavaScript.
     * This is used to schedule rendering of the component.
     */
    @Override
    protected String getMainComponentName() {
        return "telravo";
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissCallback != null) {
            permissCallback.invoke();
            permissCallback = null;
        }
    }
}
