/*
 * Audio543184 version of TrackLoadFallback: drops dialog 3 and the loading dialog, runs
 * clearTrackInfo first, fills title and description from the item with other fields empty, sets
 * showingTrackInfo and shows dialog 2.
 */
package com.miritix.amakyedede;

final class TrackLoadFallbackTwo implements Runnable {
  private final Audio543184 owner;
  private final AudioItem item;
  
  TrackLoadFallbackTwo(Audio543184 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public void run() {
    owner.removeDialog(3);
    Audio543184.dismissLoadingDialog(owner);
    Audio543184.clearTrackInfo(owner);
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Audio543184.refreshTrackInfoFields(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
