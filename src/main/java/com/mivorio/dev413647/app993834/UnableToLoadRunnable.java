package com.mivorio.dev413647.app993834;

import android.widget.Toast;

/**
 * Posted when the track info could not be fetched.
 */
final class UnableToLoadRunnable implements Runnable
{
  final private Audio551450 audio;

  UnableToLoadRunnable(final Audio551450 audio)
  {
    this.audio = audio;
  }

  @Override
  public void run()
  {
    // Dialog 3 is removed before the failure is reported, as on the other track info paths.
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
