package com.melneto.edp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in its host, Robolectric (not a test: `mvn test` does not pick this name up).
 * It starts the backend stand-in, launches the manifest's launcher activity, starts each activity
 * the app asks for until none is pending, then prints the screen in front and saves its PNG as
 * target/start-screen.png. Run: mvn test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity front = null;
        while (intent != null) {
            Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).setup();
            front = controller.get();
            idle();
            intent = nextStarted();
        }

        View screen = front.getWindow().getDecorView();
        // frames as a device draws them: the splash's blurb (on the looper's clock) and its
        // slideshow (on the wall clock) fade in over 2 s
        Bitmap bitmap = draw(screen);
        for (int frame = 0; frame < 3; frame++) {
            Thread.sleep(700);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            bitmap = draw(screen);
        }

        CharSequence title = front.getTitle();
        if (front instanceof ActionBarActivity && ((ActionBarActivity) front).getSupportActionBar().isShowing()) {
            title = ((ActionBarActivity) front).getSupportActionBar().getTitle();
        }
        System.out.println("Screen: " + front.getClass().getSimpleName() + " - " + title);
        for (String text : shownTexts(front)) {
            System.out.println("  " + text);
        }
        File png = new File("target/start-screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        drawFrame(view, new Canvas(bitmap));
        return bitmap;
    }
}
