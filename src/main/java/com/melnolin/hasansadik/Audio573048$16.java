package com.melnolin.hasansadik;

final class Audio573048$16 implements MetadataFetchTask.Listener {
    final Audio573048 owner;
    final AudioItem trackItem;

    Audio573048$16(Audio573048 audio573048, AudioItem audioItem) {
    	owner = audio573048;
        trackItem = audioItem;
    }

    @Override
	public final void onMetadataFetched(TrackMetadata trackMetadata) {
        Audio573048.access$3300(owner, trackItem, trackMetadata);
    }

    @Override
	public final void onFetchFailed(String str, int i) {
        if (i == -3 || i == -1) owner.lastBadHtml = str;
    }
}
