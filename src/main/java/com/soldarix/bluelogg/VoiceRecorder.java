/*
 * Records microphone audio as AMR-NB in a 3GP file at outputPath and plays that file back,
 * reporting each start and stop to the RecordingListener. The listener and output path must be set
 * before recording or playing. The recorder and player fields hold the active session, and each
 * stop method releases and nulls its field, calling the listener only if a session existed.
 */
package com.soldarix.bluelogg;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class VoiceRecorder {
  private final int maxDuration = 60000; // 1 minute
  private RecordingListener listener;
  private String outputPath = "";
  private MediaRecorder recorder = null;
  private MediaPlayer player = null;

  public void setListener(RecordingListener listener) {
    this.listener = listener;
  }

  /**
   * Object "Pump 1" and test "7" give object_Pump_1_test-7_annotation.3gp inside baseFolder.
   */
  public void setOutputFor(File baseFolder, String objectName, String testNumber) {
    String baseName = "object_" + AppUtils.toFileName(objectName)
            + "_test-" + testNumber + "_annotation.3gp";
    File outputFile = new File(baseFolder, baseName);
    outputPath = outputFile.toString();
  }

  public void setOutputPath(String path) {
    this.outputPath = path;
  }

  public boolean hasRecording() {
    return new File(outputPath).exists();
  }

  public String getOutputPath() {
    return outputPath;
  }

  public void startRecording() {
    recorder = new MediaRecorder();
    recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
    recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
    recorder.setOutputFile(outputPath);
    recorder.setMaxDuration(maxDuration);
    // Any info event, including reaching the 60-second limit, ends the recording through
    // stopRecording.
    recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
      @Override
      public void onInfo(MediaRecorder mr, int what, int extra) {
        stopRecording();
      }
    });
    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
    try {
      recorder.prepare();
    } catch (IOException e) {
      Log.e("AudioRecordTest", "prepare() failed");
      recorder.release();
      recorder = null;
      return;
    }
    // A listener must be set before recording, or this throws; start runs only when prepare
    // succeeded.
    listener.onRecordingChanged(true);
    recorder.start();
  }

  public void stopRecording() {
    if (recorder != null) {
      try {
        // stop throws a RuntimeException when no valid audio was captured, such as right after
        // start; the recorder is released either way.
        recorder.stop();
      } catch (RuntimeException e) {
        Log.e("AudioRecordTest", "stop() failed");
      }
      recorder.release();
      recorder = null;
      listener.onRecordingChanged(false);
    }
  }

  public void startPlayback() {
    player = new MediaPlayer();
    try {
      player.setDataSource(outputPath);
      player.prepare();
      player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
          mediaPlayer.release();
          // The field is cleared only if no newer player has replaced the finished one.
          if (player == mediaPlayer) {
            player = null;
          }
          listener.onPlaybackChanged(false);
        }
      });
      listener.onPlaybackChanged(true);
      player.start();
    } catch (IOException e) {
      Log.e("AudioRecordTest", "prepare() failed");
    }
  }

  public int getDuration() {
    try {
      // Reuses the player field and leaves it null afterwards; a file that fails to prepare gives
      // 0.
      player = new MediaPlayer();
      player.setDataSource(outputPath);
      player.prepare();
      int duration = player.getDuration();
      player.release();
      player = null;
      return duration;
    } catch (IOException e) {
      Log.e("AudioRecordTest", "prepare() failed");
      return 0;
    }
  }

  public void stopPlayback() {
    if (player != null) {
      player.release();
      player = null;
      listener.onPlaybackChanged(false);
    }
  }
}
