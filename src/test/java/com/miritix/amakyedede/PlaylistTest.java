/*
 * Checks Playlist and AudioItem directly: how the resource arrays become a fixed list, how the
 * current index moves under each repeat and shuffle mode, how copies compare, and how an item
 * survives a Parcel. fixedList builds the shared four-item list, which PlaylistManagerTest also
 * uses.
 */
package com.miritix.amakyedede;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a list with the given id from Audio543164's four arrays, which hold two asset clips,
     * a remote track and a live stream.
     */
    static Playlist fixedList(Application app, String id) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.playlistId = id;
        return expander.loadResources(app, R.array.Audio543164_track_files, R.array.Audio543164_track_titles,
                R.array.Audio543164_track_descriptions, R.array.Audio543164_track_types).build();
    }

    @Test
    public void theArraysGiveAFixedListOfEachKindAndAnExpandableFeed() {
        // Audio543164's arrays give a fixed list, while Audio543184's describe a feed that is
        // still to be expanded.
        assertFalse(Playlist.isExpandable(app, R.array.Audio543164_track_types, R.array.Audio543164_track_files));
        assertTrue(Playlist.isExpandable(app, R.array.Audio543184_track_types, R.array.Audio543184_track_files));

        Playlist playlist = fixedList(app, "Audio543164/playlist_0");
        assertEquals(4, playlist.getCount());
        assertEquals("Audio543164", playlist.folder);
        assertTrue(playlist.getItem(0).isAsset() && playlist.getItem(1).isAsset());
        AudioItem remote = playlist.getItem(2);
        assertTrue(remote.isCacheable() && remote.hasShareableUrl() && !remote.trackType.isLiveStream());
        AudioItem live = playlist.getItem(3);
        assertTrue(live.trackType.isLiveStream() && !live.isCacheable() && !live.isAsset());
        // An index past the last item gives null rather than an exception.
        assertNull(playlist.getItem(4));
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = fixedList(app, "Audio543164/playlist_0");
        playlist.setCurrentIndex(3);
        // With repeat OFF, finishing the last track stops there and the index stays at 3.
        assertFalse(playlist.moveToNext(Playlist.AdvanceReason.COMPLETED));
        assertEquals(3, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the track when it completes, but a manual skip past the end is still
        // refused.
        assertTrue(playlist.moveToNext(Playlist.AdvanceReason.COMPLETED));
        assertEquals(3, playlist.getCurrentIndex());
        assertFalse(playlist.moveToNext(Playlist.AdvanceReason.MANUAL));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps in both directions: 3 goes to 0, and previous from 0 goes back to 3.
        assertTrue(playlist.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.moveToPrevious());
        assertEquals(3, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        assertFalse(playlist.moveToPrevious());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceAndKeepsTheItemsInOrder() {
        Playlist playlist = fixedList(app, "Audio543164/playlist_0");
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling from index 2 must still lead through all four tracks, each exactly once,
        // before moveToNext returns false.
        playlist.setCurrentIndex(2);
        playlist.shuffle();
        Set<Integer> visited = new HashSet<>();
        visited.add(playlist.getCurrentIndex());
        while (playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
            assertTrue(visited.add(playlist.getCurrentIndex()));
        }
        assertEquals(4, visited.size());
        // The shuffle changes only the play order; the items keep their positions.
        assertEquals("Placeholder tone 1", playlist.getItem(0).title);
        assertEquals("Live radio", playlist.getItem(3).title);
    }

    @Test
    public void copiesOfAPlaylistAreTheSamePlaylistByTheirId() {
        Playlist playlist = fixedList(app, "Audio543164/playlist_0");
        Playlist copy = fixedList(app, "Audio543164/playlist_0");
        assertTrue(playlist.isSamePlaylist(copy) && playlist.isSameAs(copy));
        // Two builds from the same id match as the same playlist but are not identical.
        assertFalse(playlist.isIdentical(copy));
        copy.setCurrentIndex(1);
        // Moving the copy's current index is enough to make isSameAs fail.
        assertFalse(playlist.isSameAs(copy));
        assertFalse(playlist.isSamePlaylist(fixedList(app, "Audio543184/playlist_1")));
        assertFalse(playlist.isSamePlaylist(null));
        assertEquals(2, copy.indexOf(playlist.getItem(2)));
        // Item 3, the live stream, is found in the copy by its URL.
        assertEquals(3, copy.indexOfUri("http://radio.example.com/live"));
    }

    @Test
    public void anItemSurvivesAParcelAndTheEmptyItemMatchesNothing() {
        AudioItem item = fixedList(app, "Audio543164/playlist_0").getItem(2);
        item.artist = "Band";
        item.year = "2024";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The parcel must be rewound before reading back what was just written to it.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(AudioItem.areSame(item, copy));
        assertEquals("Band", copy.artist);
        assertEquals("2024", copy.year);
        assertEquals(item.description, copy.description);
        // An empty item never matches another empty item, and null never matches an item.
        assertFalse(AudioItem.empty().isSameItem(AudioItem.empty()));
        assertFalse(AudioItem.areSame(null, item));
    }
}
