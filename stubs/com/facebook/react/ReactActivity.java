// Stand-in for React Native's ReactActivity (the real one needs AppCompat and a JavaScript engine): it starts the
// application's ReactNativeHost, shows a plain root view where the JavaScript component would render, and hands
// the running activity to the React context on resume.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public abstract class ReactActivity extends Activity {

    protected String getMainComponentName() {
        return null;
    }

    private ReactNativeHost getReactNativeHost() {
        return ((ReactApplication) getApplication()).getReactNativeHost();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getReactNativeHost().getReactContext();
        TextView rootView = new TextView(this);
        rootView.setText(getMainComponentName());
        setContentView(rootView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getReactNativeHost().getReactContext().onHostResume(this);
    }
}
