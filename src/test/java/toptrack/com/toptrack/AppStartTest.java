/*
 * Starts the app the way the launcher would and follows each activity it starts until the tabs
 * appear, saving a numbered PNG of every screen along the way. At the end it checks that the user
 * is a guest and that the genre grid holds five tiles. start builds an activity from an intent's
 * component class name. screenshot draws that activity's decor view into a bitmap and writes it
 * under target/screens.
 */
package toptrack.com.toptrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import com.app.toptrack.R;

import toptrack.com.toptrack.Views.TabActivity;

/**
 * The start (README): from the manifest's launcher activity to the tabs as a guest on a first
 * launch, against the backend replacement, writing a PNG of each screen into target/screens.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest extends AppTestBase {

    @Test
    public void launcherReachesTabsAsGuest() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = start(launch);
        int shot = 0;
        // Each round handles one hop. It shoots the current screen, runs the main looper a
        // simulated second so delayed work can fire, then builds whatever the screen started. A
        // screen that starts nothing fails inside waitFor.
        while (!(screen instanceof TabActivity)) {
            screenshot(screen, ++shot);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // The lambda below can't capture the reassigned screen, so it gets this effectively
            // final copy.
            Activity from = screen;
            waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
            Intent intent = shadowOf(from).getNextStartedActivity();
            screen = start(intent);
        }
        GridView genres = screen.findViewById(R.id.gridView);
        waitFor(() -> genres.getAdapter() != null && genres.getAdapter().getCount() > 0);
        // The final shot waits until the grid's adapter has rows, so the PNG shows the loaded
        // genres.
        screenshot(screen, ++shot);
        assertTrue(app.isGuest());
        assertEquals(5, genres.getAdapter().getCount());
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        // asSubclass throws ClassCastException if the named component isn't an Activity.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
    }

    private static void screenshot(Activity activity, int number) throws IOException {
        View root = activity.getWindow().getDecorView();
        // setup must already have laid out the decor view, because createBitmap throws on a zero
        // width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // The number keeps the files in visit order, e.g. 3-TabActivity.png when the tabs are the
        // third screen.
        try (FileOutputStream out = new FileOutputStream(new File(dir, number + "-" + activity.getClass().getSimpleName() + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
