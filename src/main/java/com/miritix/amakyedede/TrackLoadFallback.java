/*
 * Runnable that shows an item with no fetched details: drops dialog 3 and the loading dialog, then
 * fills title and description from the item and leaves artist, album, year and Shoutcast text
 * empty before showing dialog 2. Unlike TrackInfoCallback, clearTrackInfo runs before the fields
 * are set.
 */
package com.miritix.amakyedede;

final class TrackLoadFallback implements Runnable {
  private final Audio543164 owner;
  private final AudioItem item;
  
  TrackLoadFallback(Audio543164 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void run() {
    owner.removeDialog(3);
    Audio543164.dismissLoadingDialog(owner);
    Audio543164.clearTrackInfo(owner);
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Audio543164.refreshTrackInfoFields(owner);
    owner.trackInfoShowing = true;
    owner.showDialog(2);
  }
}
