// The screen-capture consent and the MediaProjection it grants belong to the device: grant()
// below is the device's stand-in, a Binder with an IMediaProjection proxy that answers defaults.
package heaven.videocallrecorder.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Proxy;

import heaven.videocallrecorder.Globals;
import heaven.videocallrecorder.R;
import heaven.videocallrecorder.service.ChatHeadService;
import heaven.videocallrecorder.service.ChatHeadServiceTest;

/**
 * Drives a recording end to end: the floating controls' Record button, the consent result, the
 * file written, the displays, the notification and whether the controls are shown, and then how
 * MainActivity stops the recording.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest {

    private Application app;
    private NotificationManager notifications;
    private File movies;

    @Before
    public void setUp() {
        // Statics left over from a previous test would otherwise change how RecordActivity and
        // MainActivity behave.
        RecordActivity.recording = false;
        MainActivity.tutorialStep = 0;
        // Creating the service puts the floating controls on screen and fills its static
        // windowManager and view, which record() and onScreen() use.
        Robolectric.buildService(ChatHeadService.class).create().startCommand(0, 1);
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // RecordActivity writes into this same folder, so counting its files shows whether a
        // recording started.
        movies = app.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
    }

    @After
    public void releaseRecording() {
        // Runs after every test so the encoder, muxer and projection statics do not carry over;
        // after a refused consent every field is null and the call does nothing.
        RecordActivity.releaseEncoders();
    }

    private static Intent grant() {
        Binder token = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[]{IMediaProjection.class},
                (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class) return false;
                    if (type == int.class) return 0;
                    return null;
                });
        // attachInterface makes queryLocalInterface return the proxy, so the platform's
        // asInterface uses it in process without a Binder transaction.
        token.attachInterface(projection, IMediaProjection.class.getName());
        // getMediaProjection reads the token from this extra.
        return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
    }

    /** Taps Record on the floating controls and answers the consent with resultCode. */
    private void record(int resultCode, Intent data) {
        // Goes through the service's click listener, which starts RecordActivity with NEW_TASK, so
        // the intent is taken from the application's shadow.
        ChatHeadService.view.findViewById(R.id.record_move).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        RecordActivity activity = Robolectric.buildActivity(RecordActivity.class, started).setup().get();
        // setup() ran onCreate, which asked for consent; the request code must match for
        // onActivityResult to act.
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecordActivity.REQUEST_CODE_CAPTURE_PERM, consent.requestCode);
        // Delivers the answer to onActivityResult as the system would.
        shadowOf(activity).receiveResult(consent.intent, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    private int displays() {
        return ((DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE)).getDisplays().length;
    }

    @Test
    public void grantedRecordingWritesAFileAndPostsTheOngoingNotification() {
        record(Activity.RESULT_OK, grant());
        assertTrue(RecordActivity.recording);
        // Two displays: the default one plus the virtual display mirroring it into the encoder.
        assertEquals(2, displays());
        assertFalse(ChatHeadServiceTest.onScreen());
        File[] files = movies.listFiles();
        // The file exists as soon as the muxer is created, before any frame is encoded.
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".mp4"));

        Notification notification = shadowOf(notifications).getNotification(RecordActivity.REQUEST_CODE_CAPTURE_PERM);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(new ComponentName(app, MainActivity.class),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent());
    }

    @Test
    public void refusedConsentRecordsNothing() {
        // With RESULT_CANCELED, onActivityResult only finishes, so no projection, file or
        // notification is made.
        record(Activity.RESULT_CANCELED, null);
        assertFalse(RecordActivity.recording);
        assertEquals(1, displays());
        assertTrue(ChatHeadServiceTest.onScreen());
        assertEquals(0, notifications.getActiveNotifications().length);
        assertEquals(0, movies.listFiles().length);
    }

    private void assertStopped() {
        assertFalse(RecordActivity.recording);
        // getNotification returns null once the ongoing notification has been cancelled.
        assertNull(shadowOf(notifications).getNotification(RecordActivity.REQUEST_CODE_CAPTURE_PERM));
        assertEquals(1, displays());
        assertTrue(ChatHeadServiceTest.onScreen());
    }

    @Test
    public void openingMainActivityStopsTheRecordingAndBringsTheControlsBack() {
        // The notification's tap or the app's icon, once the tutorial is done.
        Globals.setPref(app, "Pendant_pref", 20);
        record(Activity.RESULT_OK, grant());
        // A plain launch of MainActivity after the tutorial stops the recording.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertStopped();

        // The tutorial's "DONE" step.
        Globals.setPref(app, "Pendant_pref", 0);
        record(Activity.RESULT_OK, grant());
        // With the tutorial not yet seen, the recording stops only on the DONE tap.
        MainActivityTest.tapToDone(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertStopped();
    }
}
