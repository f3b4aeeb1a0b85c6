/*
 * Gives TagReadingTask an asset as its source: the retriever reads only the asset's byte range,
 * from getStartOffset for getLength bytes, inside the descriptor's file, and close releases the
 * descriptor when reading is done.
 */
package com.melnolin.hasansadik;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

final class AssetTrackInfoTask extends TagReadingTask<AssetFileDescriptor>
{
  AssetTrackInfoTask(TrackInfoCallback callback, Runnable noTags)
  {
    super(callback, noTags);
  }

  @Override
  void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd)
  {
    retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
  }

  @Override
  void close(AssetFileDescriptor afd) throws IOException
  {
    afd.close();
  }
}
