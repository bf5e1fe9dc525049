/*
 * Checks the floating-controls service under Robolectric. Creating it must add its view to the
 * window manager as an overlay, Record must start RecordActivity in a new task, and Close must
 * stop the service, whose destroy removes the view. onScreen is shared with RecordActivityTest to
 * see whether the controls are shown.
 */
package heaven.videocallrecorder.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import heaven.videocallrecorder.R;
import heaven.videocallrecorder.activities.RecordActivity;

@RunWith(RobolectricTestRunner.class)
public class ChatHeadServiceTest {

    public static boolean onScreen() {
        // Robolectric's window manager shadow keeps the list of added views, and that list is what
        // counts as on screen here.
        ShadowWindowManagerImpl shadow = (ShadowWindowManagerImpl) shadowOf(ChatHeadService.windowManager);
        return shadow.getViews().contains(ChatHeadService.view);
    }

    @Test
    public void floatingControlsShowAsAnOverlayRecordOpensRecordingAndCloseTakesThemAway() {
        ServiceController<ChatHeadService> controller =
                Robolectric.buildService(ChatHeadService.class).create().startCommand(0, 1);
        ChatHeadService service = controller.get();
        assertTrue(onScreen());
        // This runs at an SDK level of O or above, where the overlay type is chosen.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ChatHeadService.params.type);

        ChatHeadService.view.findViewById(R.id.record_move).performClick();
        Intent started = shadowOf(service).getNextStartedActivity();
        assertEquals(new ComponentName(service, RecordActivity.class), started.getComponent());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        ChatHeadService.view.findViewById(R.id.close).performClick();
        // stopSelf only marks the service as stopped; the view goes away in onDestroy, which
        // destroy() calls.
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        assertFalse(onScreen());
    }
}
