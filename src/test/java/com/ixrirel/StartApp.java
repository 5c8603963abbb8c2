/*
 * Runs the app's start path as a printed walkthrough rather than a set of assertions. It launches
 * SplashActivity and follows it to WelcomeActivity. For each screen it reaches, it prints the
 * activity name and the visible texts and writes a 1080×1920 PNG under target/screens. The NATIVE
 * graphics mode lets draw() put real pixels into the bitmap.
 */
package com.ixrirel;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.ixrirel.Activity.Authentication.WelcomeActivity;
import com.ixrirel.Activity.SplashActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start command (see README): launches the app from SplashActivity as a new user, with the
 * stand-in server running on this machine, follows the screens that open, and prints each screen's
 * activity and visible texts; a screenshot of each goes to target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private final AppHarness harness = new AppHarness();
    /**
     * Count of screens shown so far; it numbers both the printed heading and the screenshot file
     * name, for example 1-SplashActivity.png for the first screen.
     */
    private int screens;

    @After
    public void close() {
        harness.close();
    }

    @Test
    public void start() throws IOException {
        System.out.println("Stand-in server: " + AppHarness.server().url());
        Activity splash = harness.launch(SplashActivity.class);
        show(splash);
        Activity welcome = harness.follow(splash, WelcomeActivity.class);
        show(welcome);
    }

    private void show(Activity activity) throws IOException {
        harness.waitFor(() -> true);
        View root = activity.getWindow().getDecorView();
        System.out.println("\n== Screen " + (++screens) + ": " + activity.getClass().getName());
        System.out.print(AppHarness.texts(root));
        // Exact measure specs give every screenshot the same 1080×1920 size as the bitmap created
        // below, whatever size the window had.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + screens + "-" + activity.getClass().getSimpleName() + ".png");
        // Creates target/screens on first use; mkdirs just returns false when the folder already
        // exists.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(screenshot: " + file + ")");
    }
}
