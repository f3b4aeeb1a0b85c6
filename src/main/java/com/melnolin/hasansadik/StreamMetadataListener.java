/*
 * Routes a metadata fetch for one stream item to the activity: fetched metadata is shown as the
 * item's track info, and a failure code of -1 or -3 stores the stream URL in lastBadHtml. The
 * fetch task calls both methods on a failure.
 */
package com.melnolin.hasansadik;

final class StreamMetadataListener implements MetadataFetchTask.Listener {
    final Audio573048 owner;
    final AudioItem trackItem;

    StreamMetadataListener(Audio573048 activity, AudioItem item) {
    	owner = activity;
        trackItem = item;
    }

    @Override
	public final void onMetadataFetched(TrackMetadata trackMetadata) {
        owner.showTrackInfo(trackItem, trackMetadata);
    }

    @Override
	public final void onFetchFailed(String url, int code) {
        if (code == -3 || code == -1) owner.lastBadHtml = url;
    }
}
