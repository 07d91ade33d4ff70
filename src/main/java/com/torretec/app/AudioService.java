package com.torretec.app;

/** The player's hooks for the playlist manager; no playback is written here. */
final class AudioService {

    /** The playlist the player plays next. */
    static volatile Playlist nextPlaylist;

    /**
     * Both hooks only record the playlist. nextPlaylist is volatile because a worker thread writes
     * it.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        nextPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        nextPlaylist = playlist;
    }
}
