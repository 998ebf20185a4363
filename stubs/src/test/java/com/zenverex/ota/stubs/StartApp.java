/*
 * The start command's launcher, not a test (surefire's default run leaves it out): it does the host's
 * part and no more. Robolectric stands in for the device; the stand-in API server and one stand-in pad
 * (name and firmware version from -Dpad.name / -Dpad.version) are switched on; then StartActivity is
 * launched with MyApplication as the launcher would, and the texts the first screen shows are printed.
 * With -Drobolectric.graphicsMode=NATIVE (x86 only) it also saves a screenshot to target/start-screen.png.
 */
package com.zenverex.ota.stubs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenverex.ota.R;
import com.zenverex.ota.sample.StartActivity;
import com.zenverex.ota.stubs.pad.StandInPad;
import com.zenverex.ota.stubs.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTabHost;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        File data = new File(System.getProperty("stub.data", "stub-data"));
        StubServer server = StubServer.start(Integer.getInteger("stub.server.port", 18080),
                new File(data, "apk"), new File(data, "firmware"));
        try {
            StandInPad pad = StandInPad.install(System.getProperty("pad.name", "Gamesir-VX"),
                    System.getProperty("pad.address", "AA:BB:CC:00:00:01"));
            if (System.getProperty("pad.version") != null) {
                pad.setVersion(System.getProperty("pad.version"));
            }
            Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
            StandInPad.await(() -> false, 1500);   // the start-up check and the pad's link settle
            View root = start.getWindow().getDecorView();
            System.out.println("== " + start.getClass().getSimpleName() + (start.isFinishing() ? " (closed)" : ""));
            FragmentTabHost tabs = start.findViewById(android.R.id.tabhost);
            if (tabs != null) {
                ShadowTabHost host = shadowOf(tabs);
                for (String tag : new String[]{"我的键位", "设备管理"}) {
                    TextView label = shadowOf(host.getSpecByTag(tag)).getIndicatorAsView().findViewById(R.id.textview);
                    System.out.println("tab: " + label.getText() + (tag.equals(tabs.getCurrentTabTag()) ? " (selected)" : ""));
                }
            }
            printTexts(root);
            if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
                Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(shot));
                File png = new File("target", "start-screen.png");
                try (FileOutputStream out = new FileOutputStream(png)) {
                    shot.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("screenshot: " + png.getAbsolutePath());
            }
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            server.stop();
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
