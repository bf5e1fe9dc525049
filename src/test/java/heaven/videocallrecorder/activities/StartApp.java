/*
 * Launches the app the way the home screen does, resolving the launcher activity from the
 * manifest, and dumps its view tree to standard output. It asserts nothing. print walks the tree
 * depth first and writes one line for each TextView, and for a showcase it writes the text read
 * through MainActivityTest.contentText.
 */
package heaven.videocallrecorder.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric as a tap on its icon does, and prints what the screen shows:
 * mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class name comes from the launch intent, so the test follows whichever activity the
        // manifest marks as launcher.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // ShowcaseView is checked first, and the ViewGroup branch is separate, so a showcase's own
        // children are printed too.
        if (view instanceof ShowcaseView) {
            System.out.println("[showcase] " + MainActivityTest.contentText((ShowcaseView) view));
        } else if (view instanceof TextView) {
            System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
