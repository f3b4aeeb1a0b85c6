/*
 * Single-method listener that is handed a TrackInfo value.
 */
package com.melnolin.hasansadik;

interface TrackInfoCallback
{
  void onTrackInfo(TrackInfo trackInfo);
}
