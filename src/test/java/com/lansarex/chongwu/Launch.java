/*
 * Boots the whole app under Robolectric with native graphics, against the local API stub. The
 * launcher activity is found by resolving a MAIN/LAUNCHER intent for the package, not by naming a
 * class, so the manifest decides what starts. After the main looper has run, the decor view tree
 * is printed depth-first and drawn into a bitmap of its laid-out size.
 */
package com.lansarex.chongwu;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lansarex.stub.ApiStub;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start here: `mvn -q test -Dtest=Launch` starts the API stub, launches the manifest's
 * launcher activity as a user would, lets it run, prints the screen's texts and view tree, saves
 * target/launch.png and stops the stub. Not a test (no Test suffix), so `mvn test` skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        ApiStub stub = TestApp.startStub();
        try {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            // The first match is taken, so the manifest must declare a launcher activity for this
            // package; an empty list throws here.
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
            Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            // setup drives the activity from create through resume and makes it visible, so the
            // decor view is attached, measured and laid out.
            Activity activity = Robolectric.buildActivity(launcher, main).setup().visible().get();
            TestApp.idle(4000);

            View root = activity.getWindow().getDecorView();
            print(root, "");
            // The bitmap is sized from the laid-out decor view; a width or height of 0 would make
            // createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/launch.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png.getAbsolutePath());
        } finally {
            stub.stop();
        }
    }

    private static void print(View view, String indent) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only TextView and its subclasses add their text in quotes.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight() + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
