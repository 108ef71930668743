package com.galberia.wizkidnyimbozotempya;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, title and metadata, and its tracks in order.
 */
final class Playlist {
    final String id;
    final String title;
    String description;
    String coverArt;
    String artist;
    String genre;
    String language;
    String album;
    final List<AudioItem> tracks = new ArrayList<AudioItem>();

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads and writes a playlist file in the app's private files: one JSON object holding the
     * time it was saved, the playlist's fields and its tracks.
     */
    static final class PlaylistLoader {
        enum State { STARTED, RUNNING, FINISHED, CANCELLED, FAILED }

        /**
         * A manager sets CANCELLED from another thread; the loader then stops.
         */
        volatile State state = State.STARTED;
        /**
         * When the opened file was saved, in milliseconds since the epoch.
         */
        long timestamp;
        private final Playlist playlist;
        private JSONObject json;

        PlaylistLoader() {
            this(null);
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isStarted() {
            return state == State.STARTED;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean isFailed() {
            return state == State.FAILED;
        }

        /**
         * Opens the file and reads its header. A missing file throws FileNotFoundException, one
         * that cannot be read or parsed IOException.
         */
        void open(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            try {
                json = AudioCacheLoader.read(context, filename);
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }

        /**
         * Reads the playlist of the opened file; null when cancelled or not opened.
         */
        Playlist readPlaylist(Context context) throws IOException {
            if (json == null || isCancelled()) {
                return null;
            }
            state = State.RUNNING;
            try {
                Playlist read = new Playlist(json.getString("id"), json.optString("title"));
                read.description = json.optString("description", null);
                read.coverArt = json.optString("coverArt", null);
                read.artist = json.optString("artist", null);
                read.genre = json.optString("genre", null);
                read.language = json.optString("language", null);
                read.album = json.optString("album", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    if (isCancelled()) {
                        return null;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    read.tracks.add(new AudioItem(track.optString("path"), track.optString("title"),
                            track.optString("description"), track.optString("trackType")));
                }
                finish();
                return read;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }

        /**
         * Writes the playlist given at construction, stamped with the time of saving.
         */
        void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            OutputStream out = null;
            try {
                JSONObject file = new JSONObject()
                        .put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("description", playlist.description)
                        .put("coverArt", playlist.coverArt)
                        .put("artist", playlist.artist)
                        .put("genre", playlist.genre)
                        .put("language", playlist.language)
                        .put("album", playlist.album);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("path", item.path).put("title", item.title)
                            .put("description", item.description).put("trackType", item.trackType));
                }
                file.put("tracks", tracks);
                out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                out.write(file.toString().getBytes("UTF-8"));
                finish();
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        }

        private void finish() {
            if (!isCancelled()) {
                state = State.FINISHED;
            }
        }
    }

    /**
     * Builds a new playlist with the given id and title, the metadata set on its fields, and one
     * track for each index of the arrays passed to addTracks.
     */
    static final class PlaylistExpander {
        private final Playlist expanded;
        String description;
        String coverArt;
        String artist;
        String genre;
        String language;
        String album;
        private volatile PlaylistLoader.State state = PlaylistLoader.State.STARTED;

        PlaylistExpander(String id, String title) {
            expanded = new Playlist(id, title);
        }

        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (!isCancelled()) {
                state = PlaylistLoader.State.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                expanded.tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), at(types, i)));
            }
            return this;
        }

        private static String at(String[] values, int index) {
            return index < values.length ? values[index] : "";
        }

        /**
         * The new playlist, or null once cancelled.
         */
        Playlist build() {
            if (isCancelled()) {
                return null;
            }
            expanded.description = description;
            expanded.coverArt = coverArt;
            expanded.artist = artist;
            expanded.genre = genre;
            expanded.language = language;
            expanded.album = album;
            state = PlaylistLoader.State.FINISHED;
            return expanded;
        }

        void cancel() {
            state = PlaylistLoader.State.CANCELLED;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        boolean isStarted() {
            return state == PlaylistLoader.State.STARTED;
        }

        boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }
    }
}
