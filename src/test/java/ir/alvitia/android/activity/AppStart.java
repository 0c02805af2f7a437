package ir.alvitia.android.activity;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import testing.Backend;

/**
 * Starts the program for the flavor given by -Dflavor (customer, seller or visitor) against the backend's
 * replacement, with Robolectric as the host, and saves the first screen to target/screenshots/start-FLAVOR.png.
 * With -Dphone (a phone of stubs/seed.json) it signs in with the texted code first, so the flavor's home shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void startAndSaveTheFirstScreen() throws Exception {
        String flavor = System.getProperty("flavor", "customer");
        // The backend replacement is started before the activity is built, so the first calls
        // reach it.
        Backend.start(flavor);
        if (System.getProperty("phone") != null) {
            Backend.signIn(System.getProperty("phone"));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Pending work is drained, the first load gets a real second, then the queue is drained
        // again so the drawn screen holds the loaded content.
        Backend.await(() -> true);
        Thread.sleep(1000);
        Backend.await(() -> true);
        View root = activity.getWindow().getDecorView();
        // Sized to the laid-out decor view. The native graphics mode lets the draw produce real
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/start-" + flavor + ".png");
        // On a clean build target/screenshots does not exist yet. The result is ignored because
        // the folder may already be there.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument of 100 has no effect. A false return means
            // nothing was written.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream));
        }
    }
}
