/*
 * A press-and-hold voice recording button. Touch-down starts a MediaRecorder writing AMR
 * narrowband audio to outputPath and shows a full-screen dialog with a level image. An
 * AmplitudePoller thread reads the peak amplitude every 200 ms and posts a level index 0–3 through
 * LevelHandler, which swaps that image. Touch-up stops recording and keeps the file only if the
 * take lasted at least one second, reporting the length to the DurationListener; shorter or
 * cancelled takes are deleted. Touches are ignored until setOutputPath has been called.
 */
package com.gallalio.android.desktopnotes;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class RecordButton extends ImageButton {
    /**
     * This is static so the static LevelHandler can reach it. Each startRecording replaces it, so
     * updates go to the newest dialog's view.
     */
    private static ImageView levelView;
    private static int[] levelIcons = new int[]{R.drawable.level0, R.drawable.level1, R.drawable.level2, R.drawable.level3};
    private Handler levelHandler;
    private MediaRecorder recorder;
    private Dialog dialog;
    private AmplitudePoller amplitudePoller;
    private long duration;
    private long startTime;
    private DurationListener durationListener;
    private String outputPath = null;
    /**
     * Dismissing the dialog any other way still stops recording. The repeat call after touch-up
     * finds the poller and recorder already null and does nothing.
     */
    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            stopRecording();
        }
    };

    private void startRecording() {
        startTime = System.currentTimeMillis();
        duration = 0;
        dialog = new Dialog(getContext(), R.style.Theme_Transparent);
        levelView = new ImageView(getContext());
        levelView.setImageResource(levelIcons[0]);
        dialog.setContentView(levelView, new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
        dialog.setOnDismissListener(dismissListener);

        dialog.getWindow().getAttributes().gravity = Gravity.CENTER;

        // MediaRecorder requires this order: source, format, encoder, output file, then prepare
        // and start.
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(outputPath);
        try {
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            // Nothing records, so no dialog shows.
            e.printStackTrace();
            recorder.release();
            recorder = null;
            return;
        }
        // The poller starts only after start succeeded, so it never samples a recorder that
        // failed.
        amplitudePoller = new AmplitudePoller();
        amplitudePoller.start();
        dialog.show();
    }

    public RecordButton(Context context) {
        super(context);
        init();
    }

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RecordButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        levelHandler = new LevelHandler();
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false with no path set leaves the touch to the default ImageButton
                // handling.
                if (outputPath == null) return false;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startRecording();
                        return true;
                    case MotionEvent.ACTION_UP:
                        stopRecording();
                        dialog.dismiss();
                        // Duration is wall-clock time from touch-down to touch-up. For example,
                        // 800 ms shows the tooshort toast, deletes the file and resets duration to
                        // 0, while 1500 ms goes to onDurationOK.
                        duration = System.currentTimeMillis() - startTime;
                        if(duration >= 1000) {
                            if(durationListener != null) {
                                durationListener.onDurationOK(duration);
                            }
                        } else {
                            Toast.makeText(getContext(), R.string.tooshort, Toast.LENGTH_SHORT).show();
                            new File(outputPath).delete();
                            duration = 0;
                        }
                        return true;
                    // A cancelled gesture always deletes the file without notifying the listener;
                    // duration stays at the 0 set by startRecording.
                    case MotionEvent.ACTION_CANCEL:
                        stopRecording();
                        dialog.dismiss();
                        Toast.makeText(getContext(), R.string.cancelled, Toast.LENGTH_SHORT).show();
                        new File(outputPath).delete();
                        return true;
                }
                return true;
            }
        });
    }

    /**
     * Created in the constructor, so it runs on the thread that built the view, normally the UI
     * thread. msg.what is the index into levelIcons.
     */
    static class LevelHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            levelView.setImageResource(levelIcons[msg.what]);
        }
    }

    /**
     * Synchronized on the button, like the poller's block, so the recorder cannot be released
     * between the poller's null check and getMaxAmplitude.
     */
    private synchronized void stopRecording() {
        if (amplitudePoller != null) {
            amplitudePoller.stopPolling();
            amplitudePoller = null;
        }
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // Throws when no audio was recorded yet.
                e.printStackTrace();
            }
            recorder.release();
            recorder = null;
        }
    }

    private class AmplitudePoller extends Thread {
        private volatile boolean running = true;

        public void stopPolling() {
            running = false;
        }

        @Override
        public void run() {
            while (running) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                int max;
                synchronized (RecordButton.this) {
                    // Stops the loop if recording ended while the thread slept.
                    if (recorder == null || !running) break;
                    max = recorder.getMaxAmplitude();
                }
                if (max != 0) {
                    // Converts the peak amplitude to 10·log10. For example, max 1000 gives 30,
                    // which is level 1, and 10000 gives 40, which is level 3. A zero reading sends
                    // nothing, so the image keeps its last level.
                    int db = (int) (10 * Math.log(max) / Math.log(10));
                    if (db < 26) levelHandler.sendEmptyMessage(0);
                    else if (db < 32) levelHandler.sendEmptyMessage(1);
                    else if (db < 38) levelHandler.sendEmptyMessage(2);
                    else levelHandler.sendEmptyMessage(3);
                }
            }
        }
    }

    /**
     * Length in ms of the last accepted take; 0 after a too-short one.
     */
    public long getDuration() {
        return duration;
    }

    public interface DurationListener {
        void onDurationOK(long duration);
    }

    public void setDurationListener(DurationListener durationListener) {
        this.durationListener = durationListener;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    public String getOutputPath() {
        return this.outputPath;
    }

    /**
     * outputPath must be set, because File rejects a null path.
     */
    public boolean outputExists() {
        return new File(outputPath).exists();
    }
}
