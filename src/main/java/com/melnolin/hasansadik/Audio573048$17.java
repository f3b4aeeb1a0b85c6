package com.melnolin.hasansadik;

final class Audio573048$17 implements TrackInfoCallback {
        final Audio573048 owner;
        final AudioItem trackItem;

        Audio573048$17(Audio573048 audio573048, AudioItem audioItem) {
        	owner = audio573048;
            trackItem = audioItem;
        }

        @Override
		public final void onTrackInfo(TrackInfo trackInfo) {
            owner.removeDialog(3);

            Audio573048.access$5300(owner);

            owner.trackInfoTitle = trackItem.title;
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
            
            Audio573048.access$5100(owner);
            owner.showingTrackInfo = true;

            Audio573048.access$5500(owner);
            
            owner.showDialog(2);
        }
    }
