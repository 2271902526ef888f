package com.miritix.amakyedede;

/**
 * Forwards status fetch results for one item to the owner.
 */
final class PlayerListenerAdapterTwo implements ShoutcastStatusFetcher.PlaylistListener {
  final Audio543184 owner;
  final AudioItem item;
  
  PlayerListenerAdapterTwo(Audio543184 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public void onItemResult(ShoutcastStatus shoutcastStatus) {
    owner.showTrackInfo(item, shoutcastStatus);
  }
  
  @Override
  public void onItemError(String streamUri, int errorCode) {
    // An unreadable page or one without a status line marks the stream; an HTTP error,
    // which may pass, does not.
    if (errorCode == ShoutcastStatusFetcher.ERROR_NOT_STATUS
        || errorCode == ShoutcastStatusFetcher.ERROR_UNREADABLE) {
      owner.lastFailedStreamUri = streamUri;
    }
  }
}
