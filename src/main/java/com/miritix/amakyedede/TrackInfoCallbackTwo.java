/*
 * Same as TrackInfoCallback for Audio543184, marking showingTrackInfo: drops dialog 3 and the
 * loading dialog, fills artist, album and year from the result or empty ones on null, takes title
 * and description from the item, empties the Shoutcast text, then shows dialog 2.
 */
package com.miritix.amakyedede;

final class TrackInfoCallbackTwo implements TrackInfoListener {
  private final Audio543184 owner;
  private final AudioItem item;
  
  TrackInfoCallbackTwo(Audio543184 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public void onTrackInfo(TrackInfo trackInfo) {
    owner.removeDialog(3);
    Audio543184.dismissLoadingDialog(owner);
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
    Audio543184.refreshTrackInfoFields(owner);
    owner.showingTrackInfo = true;
    Audio543184.clearTrackInfo(owner);
    owner.showDialog(2);
  }
}
