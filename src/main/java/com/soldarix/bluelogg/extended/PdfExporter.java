/*
 * Runs a reusable dialog that records up to one minute of microphone audio into the file given by
 * setFile, plays it back and shows its length. The first show call builds the dialog, and later
 * calls reuse it. Its buttons route through the on...Click handlers to the start and stop methods
 * for recording and playback, which switch button states and drive the chronometer. The recorder
 * and player fields hold the active MediaRecorder and MediaPlayer and are set to null when
 * stopped. setFile must be called before show, because show calls file.exists(). Closing the
 * dialog hands the file to the listener, if one is set.
 */
package com.soldarix.bluelogg.extended;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.sourcetronic.remote.R;

import java.io.File;
import java.io.IOException;

public class PdfExporter {
    private Activity activity;
    /**
     * Always refers to this, so calls made through self behave the same as unqualified ones.
     */
    private PdfExporter self;
    /**
     * Created by show and then kept. updateButtons and setPlaybackUi look up views in it, so they
     * can only run after show.
     */
    private Dialog dialog;
    private ControlListener listener;
    /**
     * The same file is the recording target, the playback source and the file measured by
     * getDuration.
     */
    private File file;
    private MediaRecorder recorder = null;
    private MediaPlayer player = null;

    public PdfExporter(Activity activity) {
        this.activity = activity;
        this.self = this;
    }

    // ================= DIALOG =================

    private Dialog createDialog() {
        Dialog dialog = new Dialog(activity);
        // requestWindowFeature has to come before setContentView, or Android throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_audio);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
        }

        TextView txtTitle = dialog.findViewById(R.id.dlg_title);
        txtTitle.setText(R.string.voice_annotation);

        ImageView imgIcon =  dialog.findViewById(R.id.dlg_icon);
        imgIcon.setImageResource(R.drawable.ic_audio);

        Chronometer chrono =  dialog.findViewById(R.id.chrono);
        View line_text_number =  dialog.findViewById(R.id.line_text_number);
        line_text_number.setVisibility(View.GONE);


        ImageButton btnClose =  dialog.findViewById(R.id.btn_close_dlg);
        // The record lambda captures the chronometer so it can be made visible. The close lambda
        // captures the local dialog.
        btnClose.setOnClickListener(v -> dismissDialog(dialog, v));

        ImageButton btnRecord =  dialog.findViewById(R.id.btn_record);
        btnRecord.setOnClickListener(v -> onRecordClick(chrono, v));

        ImageButton btnStopRecord =  dialog.findViewById(R.id.btn_stop_recording);
        btnStopRecord.setOnClickListener(v -> onStopRecordClick(v));

        ImageButton btnPlay =  dialog.findViewById(R.id.btn_play);
        btnPlay.setOnClickListener(v -> onPlayClick(v));

        ImageButton btnStopPlay =  dialog.findViewById(R.id.btn_stop);
        btnStopPlay.setOnClickListener(v -> onStopClick(v));

        // Because the dialog is reused, each showing resets the timer text left over from the last
        // session.
        dialog.setOnShowListener(di -> resetTimer(chrono, di));

        return dialog;
    }

    /**
     * The listener receives the file whether or not a recording was made during this showing.
     */
    private void dismissDialog(Dialog dialog, View v) {
        dialog.dismiss();
        if (listener != null) {
            listener.onRecordingSaved(self.file);
        }
    }

    /**
     * While recording, close and play are disabled and only stop-recording stays active. Going
     * idle restores those buttons, resets the timer text and shows the file length in whole
     * seconds. For example, a 42700 ms clip shows "42 s" because of integer division.
     */
    private void updateButtons(boolean isRecording) {
        TextView txtDuration =  dialog.findViewById(R.id.txt_duration);
        Chronometer chrono =  dialog.findViewById(R.id.chrono);

        ImageButton closeButton =  dialog.findViewById(R.id.btn_close_dlg);
        ImageButton recordButton =  dialog.findViewById(R.id.btn_record);
        ImageButton stopRecordingButton =  dialog.findViewById(R.id.btn_stop_recording);
        ImageButton playButton =  dialog.findViewById(R.id.btn_play);

        if (isRecording)
        {
            ImageButtonHelper.setEnabledWithAlpha(closeButton, false);
            ImageButtonHelper.setEnabledWithAlpha(playButton, false);
            ImageButtonHelper.applyState(recordButton, false, false);
            ImageButtonHelper.applyState(stopRecordingButton, true, true);

            // Setting the base to the current time makes the chronometer count from zero.
            chrono.setBase(SystemClock.elapsedRealtime());
            chrono.setOnChronometerTickListener(createTickListener());
            chrono.start();
        }
        else
        {
            ImageButtonHelper.setEnabledWithAlpha(closeButton, true);
            ImageButtonHelper.setEnabledWithAlpha(playButton, true);
            ImageButtonHelper.applyState(recordButton, true, true);
            ImageButtonHelper.applyState(stopRecordingButton, false, false);

            chrono.stop();
            // stop() leaves the last tick's text in place, so it is overwritten here.
            chrono.setText("00/60s");

            txtDuration.setText(self.getDuration() / 1000 + " s");
        }


    }

    // ================= START RECORDING =================

    private void startRecording() {
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setOutputFile(file.getAbsolutePath());
        recorder.setMaxDuration(60000);   // 1 minute (in milliseconds)
        // When the 60000 ms limit is reached, the recorder reports through this listener, and
        // recording stops.
        recorder.setOnInfoListener((mr, what, extra) -> { onRecordInfo(mr, what, extra); });

        // The audio encoder must be set after setOutputFormat and before prepare.
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        try
        {
            recorder.prepare();
            // The UI switches just before start so the timer begins with the recording. If prepare
            // throws, this line is skipped and the catch puts the dialog in its idle state.
            updateButtons(true);
            recorder.start();
        }
        catch (IOException e)
        {
            updateButtons(false);
            Log.e("Audio", "prepare() failed");
        }
    }

    /**
     * Stops on every info event the recorder sends, without checking what or extra.
     */
    private void onRecordInfo(MediaRecorder recorder, int what, int extra) {
        stopRecording();
    }

    private void stopRecording() {
        // Because recorder is set to null below, a second call does nothing.
        if (recorder != null)
        {
            try {
                // stop() throws a RuntimeException when no valid data was captured, such as when
                // stopped right after start. The recorder is still released afterwards.
                recorder.stop();
            } catch (RuntimeException e) {
                Log.e("Audio", "stop() failed");
            }
            recorder.release();
            recorder = null;
            updateButtons(false);
        }
    }

    // ================= PLAYBACK =================

    private void setPlaybackUi(boolean isPlaying) {
        Chronometer chrono =  dialog.findViewById(R.id.chrono);
        ImageButton closeButton =  dialog.findViewById(R.id.btn_close_dlg);
        ImageButton recordButton =  dialog.findViewById(R.id.btn_record);
        ImageButton playButton =  dialog.findViewById(R.id.btn_play);
        ImageButton stopButton =  dialog.findViewById(R.id.btn_stop);

        if (isPlaying) {
            ImageButtonHelper.setEnabledWithAlpha(closeButton, false);
            ImageButtonHelper.setEnabledWithAlpha(recordButton, false);
            ImageButtonHelper.applyState(playButton, false, false);
            ImageButtonHelper.applyState(stopButton, true, true);

            chrono.setBase(SystemClock.elapsedRealtime());
            chrono.setOnChronometerTickListener(createTickListener());
            chrono.start();
        } else {
            ImageButtonHelper.setEnabledWithAlpha(closeButton, true);
            ImageButtonHelper.setEnabledWithAlpha(recordButton, true);
            ImageButtonHelper.applyState(playButton, true, true);
            ImageButtonHelper.applyState(stopButton, false, false);
            chrono.stop();
            chrono.setText("00/60s");
        }
    }

    private void onPlaybackComplete(MediaPlayer player) {
        player.release();
        // Clears the field only if it still refers to the player that just finished.
        if (this.player == player) {
            this.player = null;
        }
        setPlaybackUi(false);
    }

    private void startPlayback() {
        player = new MediaPlayer();

        try {
            player.setDataSource(file.getAbsolutePath());
            // prepare() is synchronous and returns once the file is ready to play.
            player.prepare();
            // When playback finishes, the buttons come back and the player is released.
            player.setOnCompletionListener(p -> onPlaybackComplete(p));
            setPlaybackUi(true);
            player.start();
        } catch (IOException e) {
            Log.e("Audio", "prepare() failed");
        }

    }


    /**
     * Opens a separate MediaPlayer only to read the length in milliseconds and releases it right
     * away. It returns 0 if the file cannot be prepared. On success, the player field is null
     * afterwards.
     */
    private int getDuration() {
        try {
            player = new MediaPlayer();
            player.setDataSource(file.getAbsolutePath());
            player.prepare();
            int duration = player.getDuration();
            player.release();
            player = null;
            return duration;
        } catch (IOException e) {
            Log.e("Audio", "prepare() failed");
        }
        return 0;
    }

    private void stopPlayback() {
        // release() alone ends playback. The UI is reset only when a player existed.
        if (player != null) {
            player.release();
            player = null;
            setPlaybackUi(false);
        }
    }

    // ================= TIMER =================

    private Chronometer.OnChronometerTickListener createTickListener()
    {
        // A method reference to the static updateTimer fits the tick listener's single method.
        return PdfExporter::updateTimer;
    }

    // Shows the elapsed seconds as "ss/60s" instead of the chronometer's "mm:ss"
    private static void updateTimer(Chronometer chrono)
    {
        // The default chronometer text is "MM:SS", so characters 0 to 1 are minutes and 3 to 4 are
        // seconds. For example, "00:42" becomes "42/60s" and "01:00" becomes "60/60s". Past one
        // minute, "01:05" would show "05/60s".
        CharSequence beginning = chrono.getText().subSequence(0, 2);
        CharSequence end = chrono.getText().subSequence(3, 5);

        chrono.setText( beginning.equals("01") && end.equals("00") ? "60/60s" : end + "/60s");
    }

    /**
     * The DialogInterface parameter exists only to match the shape of OnShowListener.
     */
    private static void resetTimer(Chronometer chrono, DialogInterface di) {
        chrono.setText("00/60s");
    }

    // Own click listener
    private void onRecordClick(Chronometer chrono, View v) {
        // Nothing in this code hides the chronometer again, so it stays visible once recording has
        // been used.
        chrono.setVisibility(View.VISIBLE);
        self.startRecording();

    }

    private void onStopRecordClick(View v) {
        self.stopRecording();

    }

    private void onPlayClick(View v) {
        self.startPlayback();
    }

    private void onStopClick(View v) {
        self.stopPlayback();
    }


    /**
     * The listener is optional. With null, dismissing the dialog just closes it.
     */
    public void setListener(ControlListener listener) {
        this.listener = listener;
    }

    public void setFile(File file) {
        this.file = file;
    }

    // ================= SHOW DIALOG =================

    public void show(String objectName) {
        // The dialog is built once, so views keep their state between calls. The object name and
        // duration are refreshed on each call.
        if (dialog == null) {
            dialog = createDialog();
        }

        Chronometer chrono =  dialog.findViewById(R.id.chrono);
        TextView txtDuration =  dialog.findViewById(R.id.txt_duration);

        ImageButton playButton =  dialog.findViewById(R.id.btn_play);

        TextView txtObjectName =  dialog.findViewById(R.id.txt_object_name);
        txtObjectName.setText(objectName);


        // Play is enabled only when the file already exists. For example, a 59999 ms file shows
        // "59 s". Without a file, the duration text is cleared.
        boolean hasAudio = file.exists();
        if (hasAudio) {

            txtDuration.setText(self.getDuration() / 1000 + " s");
        }
        else
        {
            txtDuration.setText("");
            chrono.setBase(SystemClock.elapsedRealtime());
        }
        ImageButtonHelper.setEnabledWithAlpha(playButton,hasAudio);


        dialog.show();
    }
}
