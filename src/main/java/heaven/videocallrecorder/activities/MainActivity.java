/*
 * Runs either a one-time guided tour of the floating recorder bar's buttons or, once a stored
 * preference marks the tour as done, goes straight to starting the floating chat-head service.
 * onCreate checks the "Pendant_pref" value. If it is not 20, a showcase overlay is built whose
 * button calls back into onClick, and the static tutorialStep counter walks the overlay through
 * the views bound by bindView. When RecordActivity.recording is set, both paths instead stop the
 * recording: they clear the flag, cancel its notification, release the encoders and re-add the
 * service's floating view.
 */
package heaven.videocallrecorder.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.View;
import android.widget.RelativeLayout;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import heaven.videocallrecorder.Globals;
import heaven.videocallrecorder.R;
import heaven.videocallrecorder.service.ChatHeadService;

public class MainActivity extends Activity implements View.OnClickListener {



    /**
     * The tutorial position. Each tap on the showcase button advances it by one, and it starts
     * again at 0 whenever the intro is shown.
     */
    static int tutorialStep;
    /**
     * Views that the tour highlights one by one; they are filled by bindView and wrapped in
     * ViewTarget objects by onClick, so bindView must run before the first tap.
     */
    RelativeLayout close, main_icon;
    RelativeLayout capture_move;
    RelativeLayout record_move;
    RelativeLayout review_move;
    RelativeLayout setting_move;
    private TextPaint txtpaint;
    private ShowcaseView showcaseView;


    /**
     * findViewById searches the current content view, so this only works after setContentView has
     * loaded R.layout.chathead_bar.
     */
    private void bindView() {
        main_icon = findViewById(R.id.main_icon);
        record_move = findViewById(R.id.record_move);
        capture_move = findViewById(R.id.capture_move);
        review_move = findViewById(R.id.review_move);
        setting_move = findViewById(R.id.setting_move);
        close = findViewById(R.id.close);
    }

    /**
     * Compares fully qualified class names against every running service and returns true on the
     * first match, false if none match; Integer.MAX_VALUE asks for the list without a practical
     * size limit.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {

        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Target.NONE gives an intro screen with nothing highlighted, and registering this activity as
     * the click listener routes each button press to onClick.
     */
    private void showCaseView() {
        tutorialStep = 0;
        showcaseView = new ShowcaseView.Builder(this).setTarget(Target.NONE).
                setOnClickListener(this).withMaterialShowcase().setContentText("Click Next to know all functionality of Screen Recorder...")
                .setStyle(R.style.CustomShowcaseTheme).build();
        showcaseView.setButtonText("Next");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressLint("NewApi")
    @Override
    public void onClick(View v) {
        // For example, after the intro tutorialStep is 0, so the first tap highlights main_icon
        // and the counter becomes 1. The sixth tap (step 5) highlights close and dims the other
        // views. The seventh tap (step 6) ends the tour.
        switch (tutorialStep) {

            case 0:
                showcaseView.setShowcase(new ViewTarget(main_icon), true);
                showcaseView.setStyle(R.style.CustomShowcaseTheme1);
                showcaseView.setButtonText("Got it");
                showcaseView.setContentText("This is Floating Button Of Screen Recorder");
                break;
            case 1:
                showcaseView.setShowcase(new ViewTarget(record_move), true);
                showcaseView.setStyle(R.style.CustomShowcaseTheme2);
                showcaseView.setButtonText("Got it");
                showcaseView.setContentText("From Here you can start Screen Recording...");
                break;
            case 2:
                showcaseView.setShowcase(new ViewTarget(capture_move), true);
                showcaseView.setStyle(R.style.CustomShowcaseTheme3);
                showcaseView.setButtonText("Got it");
                showcaseView.setContentText("From Here you can start Screen Capturing...");
                break;
            case 3:
                showcaseView.setShowcase(new ViewTarget(review_move), true);
                showcaseView.setStyle(R.style.CustomShowcaseTheme4);
                showcaseView.setButtonText("Got it");
                showcaseView.setContentText("You can Show Your All Video and images of Screen Recorder");
                break;
            case 4:
                showcaseView.setShowcase(new ViewTarget(setting_move), true);
                showcaseView.setStyle(R.style.CustomShowcaseTheme5);
                showcaseView.setButtonText("Got it");
                showcaseView.setContentText("This is Setting of Screen Recorder");
                break;
            case 5:
                showcaseView.setShowcase(new ViewTarget(close), true);
                showcaseView.setStyle(R.style.CustomShowcaseTheme6);
                showcaseView.setTarget(new ViewTarget(close));

                showcaseView.setContentText("Click  Close to Close Your Service...");
                showcaseView.setButtonText("DONE");
                // Lowers the listed views to 40% opacity while close is highlighted; step 6 sets
                // them back to 1.
                setAlpha(0.4f, main_icon, capture_move, review_move, setting_move, close);
                break;
            case 6:
                showcaseView.hide();
                setAlpha(1f, main_icon, capture_move, review_move, setting_move, close);


                // This is the value onCreate compares against; any other stored value, including
                // none at all, makes the tour show again on the next launch.
                Globals.setPref(this, "Pendant_pref", 20);
                // With no recording in progress, the service is started and the activity closes
                // itself.
                if (!RecordActivity.recording) {
                    startService(new Intent(this, ChatHeadService.class));
                    finish();

                } else {
                    // Stops an ongoing recording in the same order onCreate uses, and the activity
                    // is left open. Any exception from addView is ignored.
                    RecordActivity.recording = false;
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(RecordActivity.REQUEST_CODE_CAPTURE_PERM);
                    RecordActivity.releaseEncoders();
                    try {
                        ChatHeadService.windowManager
                                .addView(ChatHeadService.view, ChatHeadService.params);
                    } catch (Exception e) {

                    }
                    // the step counter is left unchanged on this path
                    return;
                }

                break;
            // Taps after step 6 land here and only advance the counter.
            default:
                break;
        }
        tutorialStep++;
    }

    @SuppressLint("NewApi")
    private void setAlpha(float alpha, View... views) {
        // View.setAlpha exists only from Honeycomb onward, so on older platforms the call does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            for (View view : views) {
                view.setAlpha(alpha);
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout has to be set before bindView, since the lookups search it.
        setContentView(R.layout.chathead_bar);

        txtpaint = new TextPaint();
        txtpaint.setColor(getResources().getColor(R.color.red));
        txtpaint.setTextSize(50);
        txtpaint.setDither(true);

        bindView();


        // Any stored value other than 20 means the tour has not been completed, so it is shown.
        if (Globals.getPref(this, "Pendant_pref") != 20) {
            showCaseView();
        } else {
            if(!RecordActivity.recording){
                // The service is started only if it is not already running, and a failure to start
                // is printed rather than thrown. The activity finishes either way, so no screen
                // stays open.
                if (!isMyServiceRunning(ChatHeadService.class)) {
                    try {
                        startService(new Intent(this, ChatHeadService.class));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                finish();
            }else{
                // Recording is in progress, so it is stopped rather than the service being
                // started. The flag is cleared, the notification with id REQUEST_CODE_CAPTURE_PERM
                // is cancelled, the encoders are released and the floating view is put back. No
                // finish() is called on this path.
                RecordActivity.recording = false;
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(RecordActivity.REQUEST_CODE_CAPTURE_PERM);
                RecordActivity.releaseEncoders();
                try {
                    ChatHeadService.windowManager
                            .addView(ChatHeadService.view, ChatHeadService.params);
                } catch (Exception e) {

                }
            }


        }


    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
