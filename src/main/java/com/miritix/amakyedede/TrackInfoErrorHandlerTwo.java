/*
 * Audio543184 version of TrackInfoErrorHandler: drops dialog 3 and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.miritix.amakyedede;

import android.widget.Toast;

final class TrackInfoErrorHandlerTwo implements Runnable {
  private final Audio543184 owner;
  
  TrackInfoErrorHandlerTwo(Audio543184 owner) {
    this.owner = owner;
  }
  
  @Override
  public void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
