/*
 * Holds the artist, album and year tags taken from a MediaMetadataRetriever. read() returns null
 * instead of an instance when all three tags are absent, so callers must check for null.
 */
package com.melnolin.hasansadik;

import android.media.MediaMetadataRetriever;

final class TrackInfo
{
  final String artist;
  final String album;
  final String year;

  private TrackInfo(String artist, String album, String year)
  {
    this.artist = artist;
    this.album = album;
    this.year = year;
  }

  // Null when the retriever finds none of the three tags.
  static TrackInfo read(MediaMetadataRetriever retriever)
  {
    String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
    String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
    String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);

    // One present tag is enough to build an instance, and the tags that are missing stay null in
    // its fields.
    if (artist == null && album == null && year == null)
    {
      return null;
    }

    return new TrackInfo(artist, album, year);
  }
}
