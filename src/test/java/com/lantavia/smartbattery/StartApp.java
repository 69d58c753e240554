/*
 * Drives the app once through Robolectric the way a launcher start would, then renders the
 * resulting window into a PNG file. The activity is built and set up first, so any service it asks
 * for is queued on the shadow application. That intent is then handed to a real
 * SmartBatteryService, so the screen is drawn with the service running. The decor view is
 * measured, laid out and drawn into a 480 by 800 ARGB bitmap before being compressed.
 */
package com.lantavia.smartbattery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.lantavia.smartbattery.core.SmartBatteryService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command (mvn -B test -Pstart): launches MainActivity as a launcher would,
 * starts the service it asks for, and saves a picture of the screen to target/screen.png. It is
 * not part of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        // setup() runs create, start, resume and visible in turn, so any startService call the
        // activity makes in those callbacks has already been recorded by the next line.
        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Null when the activity started no service; the service is built only when an intent was
        // queued.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // startCommand(0, 1) passes no flags and start id 1, as for a first start.
        if (service != null)
            Robolectric.buildService(SmartBatteryService.class, service).create().startCommand(0, 1);

        View screen = activity.getWindow().getDecorView();
        // Measure and layout must come before draw so that the view's size matches the bitmap it
        // is drawn into; EXACTLY forces 480 by 800 whatever the window asks for.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory, which for a Maven run is the module root;
        // if target does not exist the stream throws and the test fails.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
