package com.bridedex.elking;

/**
 * The player's side of the playlist manager: the playlist that the player holds.
 */
public class AudioService {

  static volatile Playlist playlist;

  static void onPlaylistLoaded(Playlist playlist) {
    AudioService.playlist = playlist;
  }

  static void onPlaylistExpanded(Playlist playlist) {
    AudioService.playlist = playlist;
  }
}
