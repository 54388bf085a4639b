/*
 * Runs the app once from start to finish, as a user would, with the broker and the device program
 * live. It adds a device from the launcher screen, waits until MQTT readings appear and saves the
 * screen as a PNG. Native graphics mode lets the view tree draw real pixels.
 */
package com.valnelin.android.mymqtt;

import static com.valnelin.android.mymqtt.TestSupport.await;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import esp.EspDevice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): Robolectric as the phone, with the broker (Broker) and the device
 * stand-in (stubs/esp/EspDevice) running. It launches the manifest's launcher activity, adds the
 * device as a user does, lets the app connect and saves its screen as target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Starts the device program in this JVM before the app looks for it.
        EspDevice.main(new String[0]);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, TestSupport.launcherIntent()).setup().get();

        main.findViewById(R.id.btAddustr1).performClick();
        Intent addIntent = shadowOf(main).getNextStartedActivity();
        AddActivity add = Robolectric.buildActivity(AddActivity.class, addIntent).setup().get();
        // Adds the device with the form's default values.
        add.findViewById(R.id.butAddUstr1).performClick();
        await("the device to be added", add::isFinishing);
        // Robolectric needs the result handed over by hand.
        shadowOf(main).receiveResult(addIntent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        await("the device's readings over MQTT", () -> main.findViewById(R.id.ivVseti1).getVisibility() == View.VISIBLE
                && ((TextView) main.findViewById(R.id.tvTemp1)).getText().length() > 0);

        View screen = main.getWindow().getDecorView();
        // The qualifiers give a 360x640 dp screen at xhdpi, twice the base density, so the bitmap
        // is 720x1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("MainActivity's screen: " + png.getAbsolutePath());
    }
}
