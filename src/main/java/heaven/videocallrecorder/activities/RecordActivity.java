/*
 * Records the screen into an MP4 file in the app's external Movies folder. onCreate asks the
 * system for capture consent, and onActivityResult turns the grant into a MediaProjection.
 * startRecording then chains a virtual display into the input surface of an H.264 MediaCodec
 * encoder, whose output goes to a MediaMuxer. EncoderCallback runs asynchronously: it starts the
 * muxer when the encoder reports its output format and writes each encoded frame after that. The
 * pieces live in static fields, so they outlive this activity, which finishes right away, and
 * releaseEncoders can tear them down from another activity.
 */
package heaven.videocallrecorder.activities;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import heaven.videocallrecorder.service.ChatHeadService;

/**
 * Asks for screen-capture permission and, once it is granted, records the screen into a new .mp4
 * file until MainActivity stops it (recording = false, releaseEncoders()).
 */
public class RecordActivity extends Activity {

    /** The permission request's code, and the id of the ongoing notification. */
    public static final int REQUEST_CODE_CAPTURE_PERM = 1234;
    private static final String TAG = "RecordActivity";
    /**
     * H.264/AVC; the same type both picks the encoder and describes the video format.
     */
    private static final String VIDEO_MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final String CHANNEL_ID = "recording";

    /**
     * Set true only after startRecording has returned; releaseEncoders does not touch it.
     */
    public static boolean recording;

    /**
     * Static so the recording survives finish() of the activity that created it; each is null when
     * no recording holds it.
     */
    private static MediaProjection mediaProjection;
    private static MediaCodec videoEncoder;
    private static Surface inputSurface;
    private static MediaMuxer muxer;
    private static VirtualDisplay virtualDisplay;
    /** The muxer's video track; -1 until the muxer is started. */
    private static int trackIndex = -1;

    /**
     * Kept as an instance field because onActivityResult needs it to turn the consent into a
     * projection.
     */
    private MediaProjectionManager mediaProjectionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mediaProjectionManager =
                (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // The system shows its consent dialog, and the answer arrives in onActivityResult with
        // this request code.
        startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(),
                REQUEST_CODE_CAPTURE_PERM);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A refusal or any other request skips straight to finish(), leaving every static null.
        if (requestCode == REQUEST_CODE_CAPTURE_PERM && resultCode == RESULT_OK) {
            mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data);
            try {
                // recording is set only after this returns, so a failed start never reports a live
                // recording.
                startRecording();
                recording = true;
                try {
                    // Takes the floating controls off the screen so they are not captured; any
                    // exception here, such as from a service that never created its view, is
                    // swallowed so the recording goes on.
                    ChatHeadService.windowManager.removeView(ChatHeadService.view);
                } catch (Exception e) {

                }
                showNotification();
            } catch (IOException e) {
                Log.e(TAG, "Could not start the recording", e);
                // Releases whatever startRecording had already created before it threw, for
                // example a muxer whose file was opened before the encoder failed.
                releaseEncoders();
            }
        }
        // Finishes in every case; a started recording keeps running in the static objects after
        // the activity is gone.
        finish();
    }

    private void startRecording() throws IOException {
        DisplayMetrics metrics = new DisplayMetrics();
        // Real metrics include the system bars, so the video covers the whole physical screen.
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);

        MediaFormat format = MediaFormat.createVideoFormat(VIDEO_MIME_TYPE,
                metrics.widthPixels, metrics.heightPixels);
        // The surface color format makes the encoder take frames from createInputSurface instead
        // of from byte buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // 6,000,000 bit/s is about 750 KB per second of video; at 30 fps with a key frame every 1
        // second, about every 30th frame is a key frame.
        format.setInteger(MediaFormat.KEY_BIT_RATE, 6000000);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

        File dir = getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        // Locale.US keeps ASCII digits whatever the device locale, and the pattern makes names
        // sort by start time down to the second.
        String name = "ScreenRecord_"
                + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".mp4";
        muxer = new MediaMuxer(new File(dir, name).getAbsolutePath(),
                MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

        videoEncoder = MediaCodec.createEncoderByType(VIDEO_MIME_TYPE);
        // The callback has to be set before configure for the codec to run in asynchronous mode.
        videoEncoder.setCallback(new EncoderCallback());
        videoEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The input surface can only be created after configure and before start.
        inputSurface = videoEncoder.createInputSurface();
        videoEncoder.start();

        // Capture may only start once a callback is registered with the projection.
        mediaProjection.registerCallback(new MediaProjection.Callback() {
        }, null);
        // The same width and height as the encoder format, so the screen is encoded without
        // scaling; AUTO_MIRROR makes the virtual display show the default display's content, since
        // it has none of its own.
        virtualDisplay = mediaProjection.createVirtualDisplay(TAG, metrics.widthPixels,
                metrics.heightPixels, metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, inputSurface, null, null);
    }

    /** Writes the encoder's output to the muxer as it comes. */
    private static class EncoderCallback extends MediaCodec.Callback {

        @Override
        public void onInputBufferAvailable(MediaCodec codec, int index) {
            // Input comes through the encoder's surface.
        }

        @Override
        public void onOutputBufferAvailable(MediaCodec codec, int index,
                                            MediaCodec.BufferInfo info) {
            ByteBuffer data = codec.getOutputBuffer(index);
            boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
            // Samples are written only after onOutputFormatChanged has started the muxer;
            // codec-config buffers and empty buffers, such as an end-of-stream marker, are
            // dropped.
            if (trackIndex >= 0 && !config && info.size > 0 && data != null) {
                muxer.writeSampleData(trackIndex, data, info);
            }
            // Every output buffer goes back to the codec, written or not; keeping one would stall
            // the encoder once its buffers run out.
            codec.releaseOutputBuffer(index, false);
        }

        @Override
        public void onError(MediaCodec codec, MediaCodec.CodecException e) {
            // Only logs; the recording's statics and the recording flag stay as they were.
            Log.e(TAG, "Encoder error", e);
        }

        @Override
        public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
            // The encoder reports its format before its first frame, and this is the only place
            // the muxer is started.
            int track = muxer.addTrack(format);
            muxer.start();
            // Set last, so writes in onOutputBufferAvailable begin only after start() has
            // returned.
            trackIndex = track;
        }
    }

    private void showNotification() {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Tapping the notification opens MainActivity.
        PendingIntent openMain = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels are required from Android O on; creating an existing channel again with the
            // same id changes nothing, and low importance posts without sound.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    "Screen recording", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(android.R.drawable.presence_video_online)
                .setContentTitle("Screen Recorder")
                .setContentText("Recording... Tap to stop")
                .setOngoing(true)
                .setContentIntent(openMain);
        // Reusing the same id replaces an earlier recording's notification instead of adding a
        // second one.
        notificationManager.notify(REQUEST_CODE_CAPTURE_PERM, builder.build());
    }

    /** Stops and releases what a recording holds; the muxer's stop finishes the file. */
    public static void releaseEncoders() {
        // Order matters: the virtual display goes first so no more frames reach the surface, then
        // the encoder stops, then the muxer finishes the file.
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (videoEncoder != null) {
            videoEncoder.stop();
            videoEncoder.release();
            videoEncoder = null;
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
        if (muxer != null) {
            // MediaMuxer.stop throws if start was never called, which is the case when no output
            // format arrived.
            if (trackIndex >= 0) {
                muxer.stop();
            }
            muxer.release();
            muxer = null;
        }
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
        // Reset so the next recording waits for its own output format before writing.
        trackIndex = -1;
    }
}
