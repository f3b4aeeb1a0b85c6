/*
 * Subclasses supply setDataSource and, optionally, close for their kind of source. doInBackground
 * reads a TrackInfo from the first parameter in the background, and onPostExecute passes it to the
 * callback or runs noTags.
 */
package com.melnolin.hasansadik;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

// Reads a sound's tags with MediaMetadataRetriever; runs noTags when it has none.
abstract class TagReadingTask<Params> extends TrackInfoTask<Params, TrackInfo>
{
  private final TrackInfoCallback callback;
  private final Runnable noTags;

  TagReadingTask(TrackInfoCallback callback, Runnable noTags)
  {
    this.callback = callback;
    this.noTags = noTags;
  }

  /**
   * A RuntimeException thrown here counts as having no tags.
   */
  abstract void setDataSource(MediaMetadataRetriever retriever, Params source);

  /**
   * Does nothing by default; it runs after the retriever is released, so subclasses can free their
   * source there.
   */
  void close(Params source) throws IOException
  {
  }

  @Override
  protected TrackInfo doInBackground(Params... params)
  {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();

    try
    {
      setDataSource(retriever, params[0]);
      return TrackInfo.read(retriever);
    }
    catch (RuntimeException e)
    {
      return null;
    }
    finally
    {
      try
      {
        // Release runs before close, and an IOException from close is ignored.
        retriever.release();
        close(params[0]);
      }
      catch (IOException e)
      {
      }
    }
  }

  @Override
  protected void onPostExecute(TrackInfo trackInfo)
  {
    // A null result, as after a RuntimeException, runs noTags instead of the callback.
    if (trackInfo != null)
    {
      callback.onTrackInfo(trackInfo);
    }
    else
    {
      noTags.run();
    }
  }
}
