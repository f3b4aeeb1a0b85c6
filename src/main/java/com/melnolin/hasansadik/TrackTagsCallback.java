/*
 * Callback that copies the received tags into the owning Audio573048's track-info fields, taking
 * the title and description from the AudioItem. It clears the pending task references, resets the
 * scroll position, removes dialog 3 and shows dialog 2.
 */
package com.melnolin.hasansadik;

final class TrackTagsCallback implements TrackInfoCallback {
        final Audio573048 owner;
        final AudioItem trackItem;

        TrackTagsCallback(Audio573048 activity, AudioItem item) {
        	owner = activity;
            trackItem = item;
        }

        @Override
		public final void onTrackInfo(TrackInfo trackInfo) {
            owner.removeDialog(3);

            owner.trackInfoTask = null;

            owner.trackInfoTitle = trackItem.title;
            // A null trackInfo leaves artist, album and year blank, as NoTagsRunnable does, so the
            // dialog still opens with the item's own title and description.
            if (trackInfo!=null) {
                owner.trackInfoArtist = trackInfo.artist;
                owner.trackInfoAlbum = trackInfo.album;
                owner.trackInfoYear = trackInfo.year;
            }else{
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";

            owner.trackInfoDescription = trackItem.description;
            
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;

            owner.gettingTrackInfo = null;
            
            owner.showDialog(2);
        }
    }
