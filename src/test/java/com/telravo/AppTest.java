package com.telravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.ReactContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The JavaScript side: starts the app as its launcher does and calls the module that the app registered. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private MainActivity activity;
    private ReactContext reactContext;
    private AndroidToolsModule tools;

    @Before
    public void startApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        reactContext = ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactContext();
        tools = (AndroidToolsModule) reactContext.getNativeModule("AndroidTools");
    }

    @Test
    public void startsMainActivityWithAndroidToolsRegistered() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        CharSequence shown = ((TextView) content.getChildAt(0)).getText();
        System.out.println("MainActivity is running and shows: " + shown);
        assertEquals("telravo", shown.toString());
        assertNotNull(tools);
        assertSame(activity, reactContext.getCurrentActivity());
        assertSame(reactContext, AndroidToolsModule.reactContext);
    }
}
