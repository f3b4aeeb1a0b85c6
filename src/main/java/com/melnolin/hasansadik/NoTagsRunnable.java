/*
 * Runnable that shows the track-info dialog on the owning Audio573048 using only the AudioItem's
 * title and description, with artist, album, year and shoutcast left blank. It clears the pending
 * task references, resets the scroll position, removes dialog 3 and shows dialog 2.
 */
package com.melnolin.hasansadik;

final class NoTagsRunnable implements Runnable {
        final Audio573048 owner;
        final AudioItem trackItem;

        NoTagsRunnable(Audio573048 activity, AudioItem item) {
        	owner = activity;
            trackItem = item;
        }

        @Override
		public final void run() {
            owner.removeDialog(3);
            
            owner.trackInfoTask = null;

            owner.gettingTrackInfo = null;
            
            owner.trackInfoTitle = trackItem.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = trackItem.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            
            owner.showDialog(2);
        }
    }
