/*
 * Forwards download callbacks for one audio item to its owning screen, passing successful results
 * with the item to a static handler and recording the message for some failures.
 */
package com.mivorio.dev455392.app986883;

/**
 * Download listener for one AudioItem. Results are handed to the owner's handleDownloadResult.
 */
final class Audio545303_DownloadListener implements Downloader.ResultListener
{
  final Audio545303 owner;
  final AudioItem item;

  Audio545303_DownloadListener(Audio545303 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onResult(DownloadResult result)
  {
    Audio545303.handleDownloadResult(this.owner, this.item, result);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 store the message in the owner's downloadError; any other code leaves
    // that field as it was.
    if (code == -3 || code == -1)
    {
      this.owner.downloadError = message;
    }

  }
}
