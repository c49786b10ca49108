/*
 * Holds a playlist's values and its ordered tracks, plus two helpers that produce a playlist on a
 * worker thread. PlaylistFile writes and reads a simple binary layout with Data streams. Its
 * progress is kept in a volatile state that another thread may set to CANCELLED. PlaylistExpander
 * fills a new playlist from arrays and builds it, with the same kind of cancel state. The private
 * constructor limits empty playlists to these helpers, and the public one copies a loaded file's
 * playlist.
 */
package com.bridedex.elking;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id and name, its settings and its tracks. PlaylistFile saves and loads one as an
 * app file; PlaylistExpander builds one from parallel arrays of track data.
 */
public class Playlist {

  public String id;

  public String name;

  public int options;

  public int style;

  public byte flags;

  public String extras;

  public final List<Track> tracks = new ArrayList<Track>();

  /**
   * One entry of a playlist.
   */
  public static class Track {

    public final String file;

    public final String title;

    public final String description;

    public final String trackType;

    public Track(String file, String title, String description, String trackType) {
      this.file = file;
      this.title = title;
      this.description = description;
      this.trackType = trackType;
    }
  }

  private Playlist() {
  }

  /**
   * Builds the playlist that a loaded file holds; the given flags are added to the file's.
   */
  public Playlist(PlaylistFile file, Context context, byte flags) {
    Playlist source = file.playlist;
    this.id = source.id;
    this.name = source.name;
    this.options = source.options;
    this.style = source.style;
    // Example: file flags 0x01 combined with an argument of 0x04 give 0x05. PlaylistManager passes
    // 0, which keeps the file's flags as they are.
    this.flags = (byte) (source.flags | flags);
    this.extras = source.extras;
    // A new list is filled with the same Track objects, which have only final fields.
    this.tracks.addAll(source.tracks);
  }

  /**
   * A playlist as an app file: the header, the playlist's values, the track count, then each
   * track. The file's timestamp is the time it was written.
   */
  public static class PlaylistFile {

    public enum FileState {
      PENDING, RUNNING, FINISHED, FAILED, CANCELLED
    }

    /**
     * save writes the header with writeBytes, which keeps the low byte of each char; load reads it
     * back as 8 US-ASCII bytes.
     */
    private static final String HEADER = "PLAYLIST";

    /**
     * The state is volatile because PlaylistManager sets CANCELLED from the main thread in
     * onStartCommand and onDestroy while the worker thread reads it.
     */
    public volatile FileState state = FileState.PENDING;

    public long timestamp;

    private Playlist playlist;

    public PlaylistFile() {
    }

    public PlaylistFile(Playlist playlist) {
      this.playlist = playlist;
    }

    public boolean isCancelled() {
      return state == FileState.CANCELLED;
    }

    public void save(Context context, String filename) throws IOException {
      // save never checks for a cancel; it either runs to the end or throws.
      state = FileState.RUNNING;
      DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
          context.openFileOutput(filename, Context.MODE_PRIVATE)));
      try {
        out.writeBytes(HEADER);
        writeString(out, playlist.id);
        writeString(out, playlist.name);
        out.writeInt(playlist.options);
        out.writeInt(playlist.style);
        out.writeByte(playlist.flags);
        writeString(out, playlist.extras);
        out.writeInt(playlist.tracks.size());
        for (Track track : playlist.tracks) {
          writeString(out, track.file);
          writeString(out, track.title);
          writeString(out, track.description);
          writeString(out, track.trackType);
        }
      } finally {
        out.close();
      }
      timestamp = context.getFileStreamPath(filename).lastModified();
      state = FileState.FINISHED;
    }

    /**
     * Throws FileNotFoundException when there is no such file. Content that isn't a playlist ends
     * in FAILED; a cancel stops the load between tracks.
     */
    public void load(Context context, String filename) throws IOException {
      DataInputStream in = new DataInputStream(new BufferedInputStream(
          context.openFileInput(filename)));
      try {
        // A cancel set before the load began is kept, not overwritten with RUNNING.
        if (!isCancelled()) {
          state = FileState.RUNNING;
        }
        // The timestamp is taken before any content is read, and PlaylistManager compares it with
        // its own clock for the staleness check.
        timestamp = context.getFileStreamPath(filename).lastModified();
        byte[] header = new byte[HEADER.length()];
        try {
          // A file shorter than the 8-byte header ends here with FAILED. A file that is cut short
          // after the header instead throws EOFException from the reads below, and that exception
          // reaches the caller.
          in.readFully(header);
        } catch (EOFException e) {
          state = FileState.FAILED;
          return;
        }
        if (!HEADER.equals(new String(header, "US-ASCII"))) {
          state = FileState.FAILED;
          return;
        }
        playlist = new Playlist();
        playlist.id = readString(in);
        playlist.name = readString(in);
        playlist.options = in.readInt();
        playlist.style = in.readInt();
        playlist.flags = in.readByte();
        playlist.extras = readString(in);
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
          // A cancel keeps the tracks read so far and the CANCELLED state; FINISHED is not set.
          if (isCancelled()) {
            return;
          }
          playlist.tracks.add(new Track(readString(in), readString(in), readString(in),
              readString(in)));
        }
        if (!isCancelled()) {
          state = FileState.FINISHED;
        }
      } finally {
        in.close();
      }
    }

    private static void writeString(DataOutputStream out, String value) throws IOException {
      // A leading boolean marks null, so a null string and an empty string come back from a round
      // trip as different values.
      out.writeBoolean(value != null);
      if (value != null) {
        // writeUTF writes modified UTF-8 with a two-byte length and throws UTFDataFormatException
        // for text longer than 65535 encoded bytes.
        out.writeUTF(value);
      }
    }

    private static String readString(DataInputStream in) throws IOException {
      return in.readBoolean() ? in.readUTF() : null;
    }
  }

  /**
   * Builds a playlist with the given id and name from parallel arrays of track data.
   */
  public static class PlaylistExpander {

    public enum ExpanderState {
      PENDING, RUNNING, CANCELLED
    }

    public volatile ExpanderState state = ExpanderState.PENDING;

    public int options;

    public int style;

    public byte flags;

    public String extras;

    /**
     * The playlist is created empty with the private constructor, and build returns this same
     * object each time, not a copy.
     */
    private final Playlist playlist = new Playlist();

    public PlaylistExpander(String id, String name) {
      playlist.id = id;
      playlist.name = name;
    }

    /**
     * Adds one track per entry of the arrays; a cancel stops it between tracks.
     */
    public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
        String[] trackTypes) {
      if (!isCancelled()) {
        state = ExpanderState.RUNNING;
      }
      // The loop runs over files.length, so the other arrays must be at least that long or an
      // ArrayIndexOutOfBoundsException is thrown. A cancel that is already set adds nothing.
      for (int i = 0; i < files.length && !isCancelled(); i++) {
        playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
      }
      // After a full pass the state stays RUNNING, since the enum has no finished value.
      return this;
    }

    /**
     * The settings are copied at build time, so they must be set before build is called.
     */
    public Playlist build() {
      playlist.options = options;
      playlist.style = style;
      playlist.flags = flags;
      playlist.extras = extras;
      return playlist;
    }

    public void cancel() {
      state = ExpanderState.CANCELLED;
    }

    public boolean isCancelled() {
      return state == ExpanderState.CANCELLED;
    }
  }
}
