/*
 * Runs the app under Robolectric as a standalone program. main starts a StubServer over
 * target/media, puts its base address in the videoediter.hosts system property, runs the launch
 * test through JUnitCore, and exits with 0 on success or 1 on failure. launch builds
 * WelcomeActivity and advances the paused main looper by 1.1 s. It then builds MoneyMainActivity
 * from the intent the welcome screen started, prints every visible non-empty text in the window,
 * and saves the drawn window as a PNG.
 */
package com.galravia.videoediter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

import stubserver.StubServer;

/**
 * Starts the app as its host would: the stand-in server for the outside hosts, the Application and
 * the launcher activity; lets the welcome delay pass, then prints the texts of the screen shown and
 * writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class AppLauncher {
    public static void main(String[] args) throws Exception {
        StubServer server = StubServer.start(0, new File("target/media"));
        // Set before any test runs, so app code that reads videoediter.hosts reaches the local
        // server.
        System.setProperty("videoediter.hosts", server.base);
        boolean ok = JUnitCore.runClasses(AppLauncher.class).wasSuccessful();
        // Stopped before System.exit, after the run result has been captured in ok.
        server.stop();
        System.exit(ok ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // With the looper paused, delayed messages run only when its clock moves. This advances it
        // 1100 ms, so messages WelcomeActivity posts with shorter delays run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        Intent next = shadowOf(welcome).getNextStartedActivity();
        // Reusing the intent that WelcomeActivity started gives the main screen the same extras
        // the welcome screen put in it.
        Activity main = Robolectric.buildActivity(MoneyMainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View root = main.getWindow().getDecorView();
        printTexts(root);
        // Uses the decor view's size, which setup() has already measured and laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
    }

    private static void printTexts(View view) {
        // Any view that is not VISIBLE, whether INVISIBLE or GONE, is skipped together with its
        // whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
