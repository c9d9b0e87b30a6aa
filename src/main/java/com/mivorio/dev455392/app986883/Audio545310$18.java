package com.mivorio.dev455392.app986883;

final class Audio545310$18 implements Runnable
{
  final Audio545310 owner;
  final AudioItem item;

  Audio545310$18(Audio545310 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  public final void run()
  {
    // Fallback that shows only the item's title and description and blanks every other info field
    // before dialog 2 opens.
    this.owner.removeDialog(3);
    Audio545310.access$4500(this.owner);
    this.owner.infoTitle = this.item.title;
    this.owner.infoArtist = "";
    this.owner.infoAlbum = "";
    this.owner.infoYear = "";
    this.owner.infoComment = "";
    this.owner.infoDescription = this.item.description;
    Audio545310.access$4300(this.owner);
    this.owner.showingTrackInfo = true;
    Audio545310.access$4700(this.owner);
    this.owner.showDialog(2);
  }
}
