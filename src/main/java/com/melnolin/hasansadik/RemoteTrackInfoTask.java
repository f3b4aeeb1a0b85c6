/*
 * Reads the tags of a remote sound by passing its URL, with an empty header map, to
 * MediaMetadataRetriever; everything else comes from TagReadingTask.
 */
package com.melnolin.hasansadik;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

final class RemoteTrackInfoTask extends TagReadingTask<String>
{
  RemoteTrackInfoTask(TrackInfoCallback callback, Runnable noTags)
  {
    super(callback, noTags);
  }

  @Override
  void setDataSource(MediaMetadataRetriever retriever, String url)
  {
    retriever.setDataSource(url, new HashMap<String, String>());
  }
}
