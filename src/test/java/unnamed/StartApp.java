/*
 * Builds the launcher screen and runs the services it started, so its state settles before being
 * captured. show then prints every visible non-empty text in the view tree and renders the decor
 * view into a PNG file. The bitmap is sized from the decor view's width and height, so the
 * activity must already be laid out, which setup() does.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alrero.unltd.mk.projectmarko.activity.LandingActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: runs the launcher screen with the backend stand-in up, prints the
 * texts it shows and writes target/start-app.png. Not a test of its own (its name doesn't end in Test).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Keeps the backend up while the launcher screen starts.
     */
    @Rule
    public final TestSupport.Backend backend = new TestSupport.Backend();

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(LandingActivity.class).setup().get();
        TestSupport.runStartedServices();
        show(activity, "target/start-app.png");
    }

    /** Prints the texts the screen shows and writes its picture to the file. */
    public static void show(Activity activity, String file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        printTexts(decor);
        // createBitmap throws on a zero width or height, so an unlaid-out window fails here.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File(file);
        // Creates the missing directories; a bare file name has no parent and would make
        // getParentFile return null.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect for it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that is not visible is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
