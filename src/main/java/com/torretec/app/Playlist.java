/*
 * Holds a playlist's metadata and tracks, with two ways to produce one. PlaylistLoader reads a
 * playlist from a JSON file in app-private storage and writes one back; its public volatile state
 * can be set to CANCELLED from another thread. PlaylistExpander builds a playlist from parallel
 * arrays. Both check for cancellation between steps and move to FINISHED only when not cancelled,
 * so finishing never overwrites a cancel. Making a Playlist from either one copies the track list
 * into a new list, but the Track objects are shared.
 */
package com.torretec.app;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class Playlist {

    public String id, title, description, imageName, author, category;
    public final List<Track> tracks = new ArrayList<>();

    public static class Track {
        public String file, title, description, type;
    }

    /** Makes the playlist the loader read. */
    public Playlist(PlaylistLoader loader, Context context) {
        this(loader.playlist.id, loader.playlist.title, loader.playlist.description,
                loader.playlist.imageName, loader.playlist.author, loader.playlist.category);
        tracks.addAll(loader.playlist.tracks);
    }

    private Playlist(String id, String title, String description, String imageName, String author, String category) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.imageName = imageName;
        this.author = author;
        this.category = category;
    }

    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED set from another thread is seen by load's checks.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in ms since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String filename) throws IOException {
            // Only PENDING moves to RUNNING. A loader that is already CANCELLED stays cancelled,
            // so load reads the file and then returns without parsing.
            if (state == LoaderState.PENDING) {
                state = LoaderState.RUNNING;
            }
            StringBuilder text = new StringBuilder();
            Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8");
            try {
                char[] buffer = new char[4096];
                // Reads the whole file into memory before parsing. An IOException while opening or
                // reading propagates and leaves state at RUNNING.
                for (int n; (n = reader.read(buffer)) != -1; ) {
                    text.append(buffer, 0, n);
                }
            } finally {
                reader.close();
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                // The id is required: getString throws when it is missing, which ends in FAILED.
                // The other fields fall back to "" through optString.
                Playlist read = new Playlist(json.getString("id"), json.optString("title"),
                        json.optString("description"), json.optString("imageName"),
                        json.optString("author"), json.optString("category"));
                JSONArray array = json.optJSONArray("tracks");
                // A missing tracks array yields a playlist with no tracks rather than a failure.
                for (int i = 0; array != null && i < array.length(); i++) {
                    // Checked before each track so a cancel stops parsing; the loader's previous
                    // playlist and timestamp stay as they were, since both are assigned only after
                    // the loop.
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject item = array.getJSONObject(i);
                    Track track = new Track();
                    track.file = item.optString("file");
                    track.title = item.optString("title");
                    track.description = item.optString("description");
                    track.type = item.optString("type");
                    read.tracks.add(track);
                }
                // A missing timestamp reads as 0.
                timestamp = json.optLong("timestamp");
                playlist = read;
                if (!isCancelled()) {
                    state = LoaderState.FINISHED;
                }
            } catch (JSONException e) {
                if (!isCancelled()) {
                    state = LoaderState.FAILED;
                }
            }
        }

        /**
         * Needs a playlist, whether set by the constructor or by a successful load. The timestamp
         * written is the time of saving, not the loader's timestamp field.
         */
        public void save(Context context, String filename) throws IOException {
            String text;
            try {
                JSONArray array = new JSONArray();
                for (Track track : playlist.tracks) {
                    array.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                text = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("imageName", playlist.imageName)
                        .put("author", playlist.author).put("category", playlist.category)
                        .put("tracks", array).toString();
            } catch (JSONException e) {
                // Wrapped because IOException is the only checked exception that save declares.
                throw new IOException(e);
            }
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }
    }

    public static class PlaylistExpander {
        public enum ExpanderState { PENDING, RUNNING, FINISHED, CANCELLED }

        /**
         * id and title are fixed when the expander is created; the other metadata fields are
         * public and can be set before build.
         */
        private final String id, title;
        private final List<Track> tracks = new ArrayList<>();
        public String description, imageName, author, category;
        public volatile ExpanderState state = ExpanderState.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * The arrays run in parallel by index. files sets the track count, and a shorter titles,
         * descriptions or trackTypes array gives "" for the missing entries: three files with one
         * title give titles t0, "", "".
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == ExpanderState.PENDING) {
                state = ExpanderState.RUNNING;
            }
            // Every call appends to the same list, so calling expand twice adds both sets of
            // tracks.
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return this;
                }
                Track track = new Track();
                track.file = files[i];
                track.title = i < titles.length ? titles[i] : "";
                track.description = i < descriptions.length ? descriptions[i] : "";
                track.type = i < trackTypes.length ? trackTypes[i] : "";
                tracks.add(track);
            }
            if (!isCancelled()) {
                state = ExpanderState.FINISHED;
            }
            return this;
        }

        /**
         * Can be called in any state, including after a cancel, and returns the tracks added so
         * far.
         */
        public Playlist build() {
            Playlist playlist = new Playlist(id, title, description, imageName, author, category);
            playlist.tracks.addAll(tracks);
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
