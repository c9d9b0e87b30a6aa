/*
 * Routes download callbacks for one audio item back to its owner, keeping the error message only
 * for two specific error codes.
 */
package com.mivorio.dev455392.app986883;

final class Audio545310_DownloadListener implements Downloader.ResultListener
{
  final Audio545310 owner;
  final AudioItem item;

  Audio545310_DownloadListener(Audio545310 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onResult(DownloadResult result)
  {
    // Download listener for one AudioItem. Results are handed to the owner's handleDownloadResult.
    Audio545310.handleDownloadResult(this.owner, this.item, result);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Codes -3 and -1 set the owner's downloadError; every other code is ignored.
    if (code == -3 || code == -1)
    {
      this.owner.downloadError = message;
    }

  }
}
