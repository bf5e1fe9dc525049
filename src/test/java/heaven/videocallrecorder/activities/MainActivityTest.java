/*
 * Robolectric tests for MainActivity's first-launch tutorial and its hand-off to ChatHeadService.
 * A ShowcaseView walks through an intro, five highlighted floating controls and a Close step, and
 * its DONE tap stores 20 under Pendant_pref, starts the service and finishes. With 20 already
 * stored, the tutorial is skipped and the service is started only if the ActivityManager does not
 * list it as running. contentText and tapToDone are shared with RecordActivityTest and StartApp.
 */
package heaven.videocallrecorder.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;

import heaven.videocallrecorder.Globals;
import heaven.videocallrecorder.service.ChatHeadService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void reset() {
        // Both statics outlive a single test, so each test starts at the first tutorial step with
        // no recording flagged.
        MainActivity.tutorialStep = 0;
        RecordActivity.recording = false;
    }

    static String contentText(ShowcaseView showcase) {
        // Reads the shown text through the library's private fields textDrawer and textString;
        // renaming them in the library breaks this helper.
        Object textDrawer = ReflectionHelpers.getField(showcase, "textDrawer");
        return ReflectionHelpers.getField(textDrawer, "textString").toString();
    }

    private static Button button(ShowcaseView showcase) {
        return showcase.findViewById(com.github.amlcurran.showcaseview.R.id.showcase_button);
    }

    private static void tap(ShowcaseView showcase) {
        button(showcase).performClick();
        // The main looper is paused under Robolectric; advancing it one second lets the posted and
        // delayed work from the click, such as moving the showcase, finish before the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Taps through all seven steps of the tutorial, to the "DONE" tap. */
    static ShowcaseView tapToDone(MainActivity activity) {
        ShowcaseView showcase = ReflectionHelpers.getField(activity, "showcaseView");
        // Taps 1 to 5 move to the five highlighted controls, tap 6 reaches the Close step and tap
        // 7 presses DONE.
        for (int i = 0; i < 7; i++) {
            tap(showcase);
        }
        return showcase;
    }

    @Test
    public void firstLaunchWalksTheTutorialOverTheFloatingControls() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShowcaseView showcase = ReflectionHelpers.getField(activity, "showcaseView");
        assertTrue(showcase.isShowing());
        assertEquals("Click Next to know all functionality of Screen Recorder...", contentText(showcase));
        assertEquals("Next", button(showcase).getText().toString());

        View[] highlights = {activity.main_icon, activity.record_move, activity.capture_move,
                activity.review_move, activity.setting_move};
        for (View highlighted : highlights) {
            tap(showcase);
            // Only the x position is compared, against the point that ViewTarget computes for the
            // highlighted view.
            assertEquals(new ViewTarget(highlighted).getPoint().x, showcase.getShowcaseX());
            assertEquals("Got it", button(showcase).getText().toString());
        }
        tap(showcase);
        assertEquals("Click  Close to Close Your Service...", contentText(showcase));
        assertEquals("DONE", button(showcase).getText().toString());
        // On the last step, Close and the main icon are dimmed to exactly 0.4 (delta 0).
        assertEquals(0.4f, activity.close.getAlpha(), 0f);
        assertEquals(0.4f, activity.main_icon.getAlpha(), 0f);
        // The activity stays open until DONE is pressed.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void doneStoresTheTutorialAsSeenAndHandsOffToTheFloatingControls() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShowcaseView showcase = tapToDone(activity);
        assertFalse(showcase.isShowing());
        // DONE restores Close to full opacity.
        assertEquals(1f, activity.close.getAlpha(), 0f);
        assertEquals(20, Globals.getPref(activity, "Pendant_pref"));
        assertEquals(new ComponentName(activity, ChatHeadService.class),
                shadowOf(activity).getNextStartedService().getComponent());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void laterLaunchSkipsTheTutorialAndStartsTheServiceOnlyWhenItIsNotRunning() {
        Context app = RuntimeEnvironment.getApplication();
        // 20 is the value that DONE stores, so this launch counts as one after the tutorial.
        Globals.setPref(app, "Pendant_pref", 20);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // On this path no ShowcaseView is ever created.
        assertNull(ReflectionHelpers.getField(activity, "showcaseView"));
        assertEquals(new ComponentName(app, ChatHeadService.class),
                shadowOf(activity).getNextStartedService().getComponent());
        assertTrue(activity.isFinishing());

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, ChatHeadService.class);
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // Listing the service as running makes the second launch skip starting it, yet still
        // finish.
        shadowOf(manager).setServices(Collections.singletonList(running));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(activity).getNextStartedService());
        assertTrue(activity.isFinishing());
    }
}
