package com.melnolin.hasansadik;

final class Audio573048$18 implements Runnable {
        final Audio573048 owner;
        final AudioItem trackItem;

        Audio573048$18(Audio573048 audio573048, AudioItem audioItem) {
        	owner = audio573048;
            trackItem = audioItem;
        }

        @Override
		public final void run() {
            owner.removeDialog(3);
            
            Audio573048.access$5300(owner);

            Audio573048.access$5500(owner);
            
            owner.trackInfoTitle = trackItem.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = trackItem.description;
            Audio573048.access$5100(owner);
            owner.showingTrackInfo = true;
            
            owner.showDialog(2);
        }
    }
