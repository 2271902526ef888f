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
  public void onItemError(String rawHtml, int errorCode) {
    // Only codes -3 and -1 keep the raw HTML; other errors are dropped.
    if (errorCode == ShoutcastStatusFetcher.ERROR_NOT_STATUS
        || errorCode == ShoutcastStatusFetcher.ERROR_UNREADABLE) {
      owner.lastBadHtml = rawHtml;
    }
  }
}
