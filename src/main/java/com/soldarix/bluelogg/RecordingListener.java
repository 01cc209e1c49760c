/*
 * VoiceRecorder calls this callback when recording or playback starts or stops.
 */
package com.soldarix.bluelogg;

public interface RecordingListener {
  void onRecordingChanged(boolean recording);

  void onPlaybackChanged(boolean playing);
}
