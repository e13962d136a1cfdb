/*
 * Boots the app under Robolectric from a plain main method. JUnitCore runs the nested StartScreen
 * test, which starts the application and the manifest's launcher activity, then advances the main
 * looper by twelve seconds. It saves a PNG of the window and prints whether the loading container
 * and the start buttons are showing. Any failures are printed with their traces, and the result
 * becomes the process exit code.
 */
package com.zallalin.live.stickers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, Robolectric, as Android would: the application from the manifest
 * (UIApplication), then the manifest's launcher activity. It runs the main looper until the
 * loading has ended, writes target/start-screen.png and prints which buttons are visible.
 * Run: mvn -B -q test-compile exec:java
 */
public class AppStart {

    public static void main(String[] args) {
        // Set before any runner is created, so Robolectric instruments the Android classes itself
        // instead of using preinstrumented jars.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(StartScreen.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit code is 0 only when the test passed, so scripts that run this can check the
        // result.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class StartScreen {
        @Test
        public void start() throws Exception {
            android.app.Application app = RuntimeEnvironment.getApplication();
            System.out.println("application: " + app.getClass().getName());
            // The launch intent comes from the manifest's launcher entry, so the activity class is
            // looked up rather than named in this code.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> launcher =
                    (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
            // setup() takes the activity through create, start, postCreate, resume and visible, as
            // a real launch would.
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            System.out.println("launcher activity: " + launcher.getName());

            // Runs the main looper's posted and delayed tasks for twelve simulated seconds, so
            // timed loading can end before the views are read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));

            View decor = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File out = new File("target/start-screen.png").getAbsoluteFile();
            // Creates target/ when it does not exist yet, so the PNG can be written on a fresh
            // build.
            out.getParentFile().mkdirs();
            try (OutputStream os = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            System.out.println("screenshot: " + out);
            View loading = activity.findViewById(R.id.clRoot);
            // Only GONE prints gone. An INVISIBLE container still prints showing.
            System.out.println("loading container: " + (loading.getVisibility() == View.GONE ? "gone" : "showing"));
            // isShown also needs the view to be attached and every ancestor to be visible, not
            // just the view's own visibility.
            System.out.println("camera button visible: " + activity.findViewById(R.id.cameraBtn).isShown());
            System.out.println("gallery button visible: " + activity.findViewById(R.id.galleryBtn).isShown());
            System.out.println("privacy policy link visible: " + activity.findViewById(R.id.privacyPolicyTextView).isShown());
        }
    }
}
