/*
 * Keeps tracks and a current index, and moves that index. previous, advance and the private
 * shuffle change currentIndex, where -1 means no track; setCurrentIndex keeps any other value
 * inside the list. PlaylistExpander collects tracks from parallel resource arrays, fetching and
 * parsing each podcast feed in place, and build copies them with its settings into a new Playlist.
 * PlaylistLoader writes a Playlist as JSON into the app's private files and reads it back,
 * restoring the index last. Both helpers keep a volatile state so another thread can cancel them,
 * and a cancel is never overwritten.
 */
package net.calsazo.ShaikhAlzainMp3;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, and the repeat and shuffle modes that decide
 * which track follows. A podcast playlist is expanded from its RSS feed by a PlaylistExpander and
 * kept between starts as JSON by a PlaylistLoader.
 */
public class Playlist {

    /**
     * Saved by name and read back with valueOf, so a saved name that is no longer a constant makes
     * loading throw IllegalArgumentException.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum TriggerMode { MANUAL }

    /**
     * Only TRACK_ENDED lets ONE_TRACK hold the current track; MANUAL moves on and may wrap.
     */
    public enum AdvanceReason {
        /** The user asked for the next track. */
        MANUAL,
        /** The current track played to its end. */
        TRACK_ENDED
    }

    /**
     * The value of a track type resource entry whose file is a podcast feed to expand.
     */
    public static final String TRACK_TYPE_PODCAST = "podcast";
    /**
     * The value of a track type resource entry whose file is a live stream.
     */
    public static final String TRACK_TYPE_LIVE = "live";

    /**
     * Shared by all playlists and created lazily by ensureLoaded, which is synchronized so two
     * threads cannot each create one.
     */
    private static Random random;

    public String id;
    public String title;
    public String author;
    public String imageUrl;
    public String category;
    public String description;
    /**
     * The asset folder that the playlist's asset tracks are in.
     */
    public String folder;
    /**
     * The screen that shows one track of the playlist, by full class name and by simple name.
     */
    public String activityClassName = "";
    public String activityName = "";
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Not written by PlaylistLoader, so a loaded playlist starts Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Play order is list order; in this code only PlaylistExpander.build and fromJson fill it.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track; setCurrentIndex never stores an index outside the list.
     */
    private int currentIndex = -1;

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Makes sure the random source that shuffling draws from exists.
     */
    public static synchronized void ensureLoaded() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when one of the track types marks a podcast feed, whose tracks are only known once the
     * feed has been fetched. The files array must be as long as the types array.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        // Bounded by the shorter array, so a podcast type beyond the last file is ignored.
        // Example: types {live, podcast} with one file gives false.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TRACK_TYPE_PODCAST.equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Null for an index outside the list.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list leaves no track current (-1).
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check makes isCurrentIndex(-1) false even when no track is current.
        return currentIndex != -1 && currentIndex == index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Equality is AudioItem.isSameItem, and the first match wins.
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Items without a uri are skipped, and a null argument never matches, giving -1.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the track before the current one. The first track goes to the last only with
     * ALL_TRACKS; a shuffled list draws another track.
     *
     * @return false when there is no track to move to
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // Shuffle ignores the repeat mode and always finds a track.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            return shuffle();
        }
        // With three tracks: index 2 goes to 1, and index 0 goes to 2 with ALL_TRACKS. With OFF it
        // returns false and the index stays 0. No current track (-1) starts from the last.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (currentIndex == -1 || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves to the track that follows the current one. At the end of a track, ONE_TRACK stays on
     * it; after the last track the list starts again only with ALL_TRACKS (a manual move also
     * wraps with ONE_TRACK); a shuffled list draws another track.
     *
     * @return false when there is no track to move to, which ends playback
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Returning true without moving replays the same track; with no current track it falls
        // through so one gets chosen.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            return shuffle();
        }
        // With three tracks, index 2 wraps to 0 under ALL_TRACKS; under OFF it returns false and
        // stays at 2. An index of -1 moves to 0.
        if (currentIndex < items.size() - 1) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS
                || (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.MANUAL)) {
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Draws uniformly among all tracks except the current one; callers have already ruled out an
     * empty list.
     */
    private boolean shuffle() {
        ensureLoaded();
        // Needed because with one track and index 0 the loop below could never draw a different
        // index.
        if (items.size() == 1) {
            currentIndex = 0;
            return true;
        }
        int next;
        do {
            next = random.nextInt(items.size());
        } while (next == currentIndex);
        currentIndex = next;
        return true;
    }

    /**
     * The same playlist by id, though possibly another copy of it.
     */
    public boolean isSamePlaylist(Playlist other) {
        // A null id never matches, even against another playlist whose id is also null.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The very same object.
     */
    public boolean isSameAs(Playlist other) {
        return this == other;
    }

    /**
     * Reads and writes a playlist as JSON in the app's files. The manager's thread runs it while
     * another thread may set state to CANCELLED.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile so a CANCELLED set by another thread is seen by the thread running load or
         * save.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the playlist was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        /**
         * Set by the constructor for saving, and replaced only by a successful load.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * CANCELLED is sticky: a cancel during the work is not replaced by FINISHED or FAILED.
         */
        private void finish(LoaderState end) {
            if (state != LoaderState.CANCELLED) {
                state = end;
            }
        }

        /**
         * @throws java.io.FileNotFoundException when no playlist was saved under filename
         * @throws IOException when the file cannot be read as a playlist
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before starting returns at once, without an exception and with
            // the playlist unchanged.
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            try {
                String text;
                // Reads from the app's private files directory; a missing file throws
                // FileNotFoundException, which becomes FAILED below.
                try (InputStream in = context.openFileInput(filename)) {
                    text = readAll(in);
                }
                // A cancel during the read returns without parsing, so the playlist stays as it
                // was.
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(text);
                // getLong throws JSONException when timestamp is absent, so such a file fails as
                // unreadable.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                finish(LoaderState.FINISHED);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException("Unreadable playlist " + filename, e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        /**
         * The playlist that was loaded or is to be saved.
         */
        public Playlist getPlaylist(Context context) {
            // Null when the loader was made without a playlist and no load has succeeded.
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                // The same value goes into the file, so a later load restores it into timestamp.
                timestamp = System.currentTimeMillis();
                JSONObject json = toJson(playlist);
                json.put("timestamp", timestamp);
                // MODE_PRIVATE replaces any file already saved under that name.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                finish(LoaderState.FINISHED);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException("Cannot write playlist " + filename, e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        /**
         * JSONObject.put with a null value removes the key, so null fields are left out, and
         * fromJson's optString defaults turn them back into null.
         */
        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("author", playlist.author);
            json.put("imageUrl", playlist.imageUrl);
            json.put("category", playlist.category);
            json.put("description", playlist.description);
            json.put("folder", playlist.folder);
            json.put("activityClassName", playlist.activityClassName);
            json.put("activityName", playlist.activityName);
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            // Stored as is; fromJson restores it through setCurrentIndex.
            json.put("currentIndex", playlist.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject entry = new JSONObject();
                entry.put("title", item.title);
                entry.put("uri", item.uri);
                entry.put("description", item.description);
                entry.put("date", item.date);
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("author", item.author);
                entry.put("duration", item.duration);
                // The source must be non-null, since its name is taken.
                entry.put("source", item.source.name());
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // id is required (getString throws when it is absent), while title may be missing.
            Playlist playlist = new Playlist(json.getString("id"), json.optString("title", null));
            playlist.author = json.optString("author", null);
            playlist.imageUrl = json.optString("imageUrl", null);
            playlist.category = json.optString("category", null);
            playlist.description = json.optString("description", null);
            playlist.folder = json.optString("folder", null);
            playlist.activityClassName = json.optString("activityClassName", "");
            playlist.activityName = json.optString("activityName", "");
            // A name that is not a constant makes valueOf throw IllegalArgumentException, which
            // load passes on unwrapped.
            playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            // A file without an items array fails to load.
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject entry = items.getJSONObject(i);
                // Each entry must have a uri; one entry without it fails the whole load.
                AudioItem item = new AudioItem(entry.optString("title", null), entry.getString("uri"));
                item.description = entry.optString("description", null);
                item.date = entry.optString("date", null);
                item.artist = entry.optString("artist", null);
                item.album = entry.optString("album", null);
                item.author = entry.optString("author", null);
                // optInt gives 0 when duration is absent.
                item.duration = entry.optInt("duration");
                item.source = AudioItem.Source.valueOf(entry.optString("source", AudioItem.Source.FILE.name()));
                playlist.items.add(item);
            }
            // Done after the items are added, so the range check sees the restored list; an index
            // beyond it becomes -1.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }
    }

    /**
     * Builds a playlist from parallel arrays of track files, titles, descriptions and types. A
     * track whose type is TRACK_TYPE_PODCAST is a feed: it is fetched over HTTP and each of its
     * items with an enclosure becomes an episode. Another thread may cancel the work.
     */
    public static class PlaylistExpander {

        private enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public String id;
        public String title;
        public String author;
        public String imageUrl;
        public String category;
        public String description;
        /**
         * The asset folder of the playlist's asset tracks; also its id when none is given.
         */
        public String resourcePath;
        /**
         * Not copied into the playlist by build.
         */
        public TriggerMode triggerMode = TriggerMode.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Full class name of the screen that shows one track.
         */
        public String episodeClass;

        /**
         * Collects tracks over every addTracks call in file order, with a feed's episodes placed
         * where the feed stood.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so cancel from another thread is seen by the loop in addTracks and by
         * parseFeed.
         */
        private volatile State state = State.PENDING;
        /**
         * The feed connection open right now, so cancel can break a blocked read; null between
         * feeds.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * An expander for the playlist of a screen, titled like the screen.
         */
        public PlaylistExpander(Context context) {
            // For a non-Activity context, title, like id, stays null; build then uses resourcePath
            // as the id.
            if (context instanceof Activity) {
                CharSequence activityTitle = ((Activity) context).getTitle();
                title = activityTitle != null ? activityTitle.toString() : null;
            }
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void cancel() {
            // State is set before the disconnect, so a read that fails because of it already sees
            // CANCELLED.
            state = State.CANCELLED;
            // Copied to a local because readFeed may clear the field between the check and the
            // call.
            HttpURLConnection open = connection;
            if (open != null) {
                open.disconnect();
            }
        }

        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int trackTypesResId) {
            Resources res = context.getResources();
            // The four arrays are used in parallel by index, and the files array decides how many
            // tracks there are.
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only a fresh expander starts. After FAILED, CANCELLED or FINISHED, which build sets,
            // the loop below adds nothing.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            // Stops at the next track once a feed fails or the work is cancelled.
            for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                // A missing type makes the entry a plain track.
                String type = i < trackTypes.length ? trackTypes[i] : "";
                if (TRACK_TYPE_PODCAST.equals(type)) {
                    try {
                        readFeed(files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                        // A cancel that caused the failure stays CANCELLED.
                        if (state != State.CANCELLED) {
                            state = State.FAILED;
                        }
                    } catch (RuntimeException e) {
                        // cancel() disconnects the connection under the reading thread
                        if (state != State.CANCELLED) {
                            // Only a cancelled run swallows it; otherwise it reaches the caller of
                            // addTracks.
                            throw e;
                        }
                    }
                } else {
                    // A missing title becomes an empty string, and a missing description becomes
                    // null.
                    AudioItem item = new AudioItem(i < titles.length ? titles[i] : "", files[i]);
                    item.description = i < descriptions.length ? descriptions[i] : null;
                    // Other types keep AudioItem's default source.
                    if (TRACK_TYPE_LIVE.equals(type)) {
                        item.source = AudioItem.Source.LIVE_STREAM;
                    }
                    items.add(item);
                }
            }
            return this;
        }

        /**
         * @return the playlist, or null when a feed could not be read or the work was cancelled
         */
        public Playlist build() {
            if (state == State.FAILED || state == State.CANCELLED) {
                return null;
            }
            // Marking FINISHED makes later addTracks calls add nothing.
            state = State.FINISHED;
            Playlist playlist = new Playlist(id != null ? id : resourcePath, title);
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.category = category;
            playlist.description = description;
            playlist.folder = resourcePath;
            if (episodeClass != null) {
                playlist.activityClassName = episodeClass;
                // The text after the last dot, or the whole name when there is none, since
                // lastIndexOf gives -1. Example: a.b.EpisodeActivity gives EpisodeActivity.
                playlist.activityName = episodeClass.substring(episodeClass.lastIndexOf('.') + 1);
            }
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // The new playlist starts with no current track.
            playlist.items.addAll(items);
            return playlist;
        }

        private void readFeed(String address) throws IOException, XmlPullParserException {
            HttpURLConnection open = (HttpURLConnection) new URL(address).openConnection();
            // Published before connecting, so cancel can also break a connect that hangs.
            connection = open;
            try {
                // getResponseCode connects; any answer other than 200, such as 404, fails the
                // feed.
                if (open.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Feed " + address + " answered " + open.getResponseCode());
                }
                String feed;
                try (InputStream in = open.getInputStream()) {
                    feed = readAll(in);
                }
                parseFeed(feed);
            } finally {
                // Cleared first, so a cancel that comes after this finds no connection to close.
                connection = null;
                open.disconnect();
            }
        }

        /**
         * Episodes are kept in a local list and added only when the whole document is read and its
         * root is rss; a cancel returns before adding, so no partial feed is kept.
         */
        private void parseFeed(String feed) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            // Without namespace processing, prefixed names come back whole, such as itunes:image,
            // which is what the branches below compare against.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new java.io.StringReader(feed));
            boolean rss = false;
            AudioItem item = null;
            List<AudioItem> episodes = new ArrayList<>();
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (state == State.CANCELLED) {
                    return;
                }
                // Checked before the start-tag branches; an item without an enclosure url is
                // dropped.
                if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                    if (item != null && item.uri != null) {
                        episodes.add(item);
                    }
                    item = null;
                }
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if ("rss".equals(name)) {
                    rss = true;
                } else if ("item".equals(name)) {
                    item = new AudioItem(null, null);
                } else if ("enclosure".equals(name) && item != null) {
                    item.uri = parser.getAttributeValue(null, "url");
                } else if ("itunes:image".equals(name) && item == null && imageUrl == null) {
                    imageUrl = parser.getAttributeValue(null, "href");
                } else if ("itunes:category".equals(name) && item == null && category == null) {
                    category = parser.getAttributeValue(null, "text");
                } else if (item != null) {
                    readItemField(parser, name, item);
                } else if ("title".equals(name) && parser.getDepth() == 3 && (title == null || title.isEmpty())) {
                    title = parser.nextText().trim();
                } else if ("description".equals(name) && parser.getDepth() == 3 && description == null) {
                    description = parser.nextText().trim();
                } else if (("itunes:author".equals(name) || "author".equals(name)) && author == null) {
                    author = parser.nextText().trim();
                } else if ("category".equals(name) && category == null) {
                    category = parser.nextText().trim();
                }
            }
            // Checked only after the whole document, so a non-RSS document fails the feed with
            // nothing added.
            if (!rss) {
                throw new IOException("Not an RSS feed");
            }
            items.addAll(episodes);
        }

        /**
         * nextText leaves the parser on the element's end tag, and it throws
         * XmlPullParserException when the element holds child elements.
         */
        private static void readItemField(XmlPullParser parser, String name, AudioItem item)
                throws IOException, XmlPullParserException {
            switch (name) {
                case "title":
                    item.title = parser.nextText().trim();
                    break;
                case "description":
                    item.description = parser.nextText().trim();
                    break;
                case "pubDate":
                    item.date = parser.nextText().trim();
                    break;
                case "itunes:author":
                case "author":
                    item.author = parser.nextText().trim();
                    break;
                case "itunes:duration":
                    item.duration = parseDuration(parser.nextText().trim());
                    break;
                default:
                    break;
            }
        }

        /**
         * Seconds from "SS", "MM:SS" or "HH:MM:SS"; 0 when unreadable.
         */
        static int parseDuration(String text) {
            // Each part shifts the total by 60, so "1:02:03" gives 1, then 62, then 3723. Parts
            // are not held to 59: "1:75" gives 135.
            int seconds = 0;
            try {
                for (String part : text.split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                // An empty or non-numeric part, as in "" or "1:xx", gives 0.
                return 0;
            }
            return seconds;
        }
    }

    /**
     * Reads to the end and decodes once, so a multibyte UTF-8 character split across two reads is
     * still joined; the caller closes the stream.
     */
    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
