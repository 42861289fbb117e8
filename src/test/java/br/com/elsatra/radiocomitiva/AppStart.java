/*
 * Drives one launch through to the drawn screen. It starts RadioTestHost's local servers unless a
 * station address is given, binds the service, and builds MainActivity from the package's launch
 * intent. It then lets the main looper run, reports whether a media controller was attached to the
 * activity, and dumps the visible text and a PNG of the decor view.
 */
package br.com.elsatra.radiocomitiva;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README), not part of the test run: what Android does when the app is opened from
 * its launcher. The station and Last.fm stand-ins run on this machine unless -Dip_comitiva_su
 * points the station elsewhere; the main looper runs for -Dstart.seconds (10), then the screen is
 * printed and saved to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // With the property set, only the station address given there is used and no local servers
        // are started.
        if (System.getProperty("ip_comitiva_su") == null) {
            RadioTestHost.startStandIns();
        }
        RadioTestHost.bindService();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() brings the activity to resumed, and visible() attaches its window so the views
        // get measured and laid out.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().visible().get();
        // Long.getLong falls back to 10 when the property is missing or not a number:
        // -Dstart.seconds=3 runs 3000 ms.
        RadioTestHost.runFor(Long.getLong("start.seconds", 10) * 1000);

        // Null when no controller was attached, for example when the service never connected.
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);
        System.out.println("Screen of " + activity.getTitle() + ", player "
                + (controller == null ? "not connected" : "connected, state " + RadioTestHost.state(controller)));
        View screen = activity.getWindow().getDecorView();
        print(screen);
        // Native graphics mode makes draw produce real pixels, and createBitmap throws if the
        // decor view still has zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and target must already exist.
        try (OutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/start-screen.png");
    }

    /**
     * Depth-first walk; Buttons are TextViews too, so their labels are printed as well.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                print(((ViewGroup) view).getChildAt(index));
            }
        }
    }
}
