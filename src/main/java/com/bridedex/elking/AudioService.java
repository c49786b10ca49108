/*
 * Both methods replace the same static field, so whichever load or expansion reports last decides
 * the playlist.
 */
package com.bridedex.elking;

/**
 * The playlist that the player holds, handed over by the playlist manager. Only this hand-over of
 * the player is part of this project.
 */
public class AudioService {

  /**
   * The field is volatile because PlaylistManager writes it from its worker thread.
   */
  static volatile Playlist playlist;

  static void onPlaylistLoaded(Playlist playlist) {
    AudioService.playlist = playlist;
  }

  static void onPlaylistExpanded(Playlist playlist) {
    AudioService.playlist = playlist;
  }
}
