/*
 * Wraps a MediaPlayer with a single optional command: SEEK_TO is reported as supported only when
 * built with canSeek true, and seekTo passes the position straight to the player.
 */
package com.melnolin.hasansadik;

import android.media.MediaPlayer;

class MediaControls {
    enum Command {
        SEEK_TO
    }

    private final MediaPlayer player;
    private final boolean canSeek;

    MediaControls(MediaPlayer player, boolean canSeek) {
        this.player = player;
        this.canSeek = canSeek;
    }

    boolean isCommandSupported(Command command) {
        return command == Command.SEEK_TO && canSeek;
    }

    void seekTo(int position) {
        player.seekTo(position);
    }
}
