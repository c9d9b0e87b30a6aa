/*
 * Does the same steps as the info-loaded listener for an item with no track info: the item's title
 * and description are kept, and artist, album, year and comment become empty strings.
 */
package com.mivorio.dev455392.app986883;

final class Audio545303_NoInfoRunnable implements Runnable
{
  final Audio545303 owner;
  final AudioItem item;

  Audio545303_NoInfoRunnable(Audio545303 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.cancelProgressTimer();
    this.owner.infoTitle = this.item.title;
    this.owner.infoArtist = "";
    this.owner.infoAlbum = "";
    this.owner.infoYear = "";
    this.owner.infoComment = "";
    this.owner.infoDescription = this.item.description;
    // Called only after all info fields are reset, and before the view update and dialog 2.
    this.owner.setMetaAndAlbumDataOnService();
    this.owner.showingTrackInfo = true;
    this.owner.updateItemView();
    this.owner.showDialog(2);
  }
}
