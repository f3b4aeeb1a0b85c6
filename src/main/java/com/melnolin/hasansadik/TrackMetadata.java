/*
 * Immutable holder for listener counts, status, bitrate and a stream title. empty() hands back one
 * shared instance whose numbers are all zero and whose title is empty, so calling it never
 * allocates.
 */
package com.melnolin.hasansadik;

final class TrackMetadata
{
  private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

  final int currentListeners;
  final int status;
  final int peakListeners;
  final int maxListeners;
  final int uniqueListeners;
  final int bitrate;
  /**
   * Private and read through getStreamTitle(), unlike the numeric fields, which callers read
   * directly.
   */
  private final String streamTitle;

  TrackMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
      int uniqueListeners, int bitrate, String streamTitle)
  {
    this.currentListeners = currentListeners;
    this.status = status;
    this.peakListeners = peakListeners;
    this.maxListeners = maxListeners;
    this.uniqueListeners = uniqueListeners;
    this.bitrate = bitrate;
    this.streamTitle = streamTitle;
  }

  static TrackMetadata empty()
  {
    return EMPTY;
  }

  String getStreamTitle()
  {
    return streamTitle;
  }
}
