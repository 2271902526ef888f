/*
 * Handles a track info result for one AudioItem: drops dialog 3 and the loading dialog and fills
 * the owner's fields, taking artist, album and year from the result or leaving them empty when it
 * is null. Title and description come from the item, the Shoutcast text is emptied, and dialog 2
 * is shown last.
 */
package com.miritix.amakyedede;

final class TrackInfoCallback implements TrackInfoListener {
  private final Audio543164 owner;
  private final AudioItem item;
  
  TrackInfoCallback(Audio543164 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    owner.removeDialog(3);
    Audio543164.dismissLoadingDialog(owner);
    owner.trackInfoTitle = item.title;
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    }
    else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Audio543164.refreshTrackInfoFields(owner);
    owner.trackInfoShowing = true;
    Audio543164.clearTrackInfo(owner);
    owner.showDialog(2);
  }
}
