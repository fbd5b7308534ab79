/*
 * All the work happens in launch(): it resolves the launcher activity from the package manager,
 * then polls the main looper, building whichever activity the current one starts, until the app
 * goes quiet. Afterwards it prints the server's request log, the stored account and a text dump
 * from dump(), then renders the decor view. The native graphics mode and the fixed 360dp by 640dp
 * xhdpi qualifiers give the render a set size and real pixels.
 */
package com.calvibex.ad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import stubserver.ApiServer;

/**
 * Not a test: the start. Starts the replacement server, points the app at it, launches the
 * launcher activity as the host does with a stored account, follows the app to the screen it
 * lands on, prints what that screen shows and writes a PNG of it. Run with
 *   mvn -q test -Dtest=Launch [-Dlaunch.png=target/launch/screen.png]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {

    @Test
    public void launch() throws Exception {
        try (ApiServer server = TestSupport.startServer()) {
            // Only login and password are stored here; acc_user is printed later to show whether
            // the app signed in with them.
            TestSupport.prefs().edit().putString("acc_login", "tester").putString("acc_real_password", "secret").commit();
            Context app = RuntimeEnvironment.getApplication();
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // The class named in the launcher intent is loaded by name, and asSubclass throws
            // ClassCastException if it is not an Activity.
            Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            System.out.println("[launch] server " + server.baseUrl() + ", started " + activity.getClass().getName());
            // quietSince marks the last sign of progress, and seen holds the request count at that
            // moment.
            long quietSince = System.currentTimeMillis();
            int seen = 0;
            // The loop runs while under 20 s have passed since the start and under 1.5 s since the
            // last progress, sleeping 20 ms between rounds so server threads can answer; a request
            // logged at 3.0 s keeps it going until at least 4.5 s.
            for (long end = quietSince + 20_000; System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 1500; Thread.sleep(20)) {
                shadowOf(android.os.Looper.getMainLooper()).idle();
                // Only starts made by the current activity are followed; once the app moves on,
                // later starts by the earlier activity are not seen.
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next != null) {
                    activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                    System.out.println("[launch] -> " + activity.getClass().getName());
                    quietSince = System.currentTimeMillis();
                } else if (server.requests.size() != seen) {
                    seen = server.requests.size();
                    quietSince = System.currentTimeMillis();
                }
            }
            System.out.println("[launch] server saw: " + server.requests);
            System.out.println("[launch] account: " + TestSupport.prefs().getString("acc_login", "") + " #" + TestSupport.prefs().getString("acc_user", ""));
            System.out.print(dump(activity.getWindow().getDecorView(), 0));
            View root = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out width and height.
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            File png = new File(System.getProperty("launch.png", "target/launch/screen.png"));
            png.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument has no effect.
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("[launch] wrote " + png.getAbsolutePath());
        }
    }

    /** One line per shown text, indented by depth. */
    private static String dump(View v, int depth) {
        // Invisible and gone views are skipped together with all their children.
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // Only TextViews with non-empty text produce a line, indented two spaces per depth level;
        // other views just pass the depth on to their children.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append("  ".repeat(depth)).append(v.getClass().getSimpleName()).append(" \"").append(((TextView) v).getText()).append("\"\n");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(dump(((ViewGroup) v).getChildAt(i), depth + 1));
            }
        }
        return sb.toString();
    }
}
