/*
 * Fills the owner's track-info fields when info for one item arrives, then refreshes the item view
 * and shows dialog 2. Title and description always come from the item; artist, album and year come
 * from the loaded info, or become empty strings when it is null.
 */
package com.mivorio.dev455392.app986883;

final class Audio545303_InfoLoadedListener implements InfoListener
{
  final Audio545303 owner;
  final AudioItem item;

  Audio545303_InfoLoadedListener(Audio545303 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onInfoLoaded(TrackInfo info)
  {
    // Dialog 3 is removed and the progress timer cancelled before any field changes.
    this.owner.removeDialog(3);
    this.owner.cancelProgressTimer();
    this.owner.infoTitle = this.item.title;
    if (info != null)
    {
      this.owner.infoArtist = info.artist;
      this.owner.infoAlbum = info.album;
      this.owner.infoYear = info.year;
    } else
    {
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoYear = "";
    }

    this.owner.infoComment = "";
    this.owner.infoDescription = this.item.description;
    // Called only after every info field, comment included, is set, so it reads the new values.
    this.owner.setMetaAndAlbumDataOnService();
    this.owner.showingTrackInfo = true;
    this.owner.updateItemView();
    this.owner.showDialog(2);
  }
}
