/*
 * Checks AudioCacheMap against a temporary folder that each test installs as the static cache
 * directory. It covers how entry keys and bare names resolve to absolute paths, how unique file
 * names avoid both files on disk and names already given to entries, and how merging and the size
 * limit behave. Each test builds its own maps, so only the static directory is shared between
 * them.
 */
package com.miritix.amakyedede;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private static final String A = "http://audio.example.com/a/track.mp3";
    private static final String B = "http://audio.example.com/b/track.mp3";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File dir;

    @Before
    public void setDirectory() {
        // TemporaryFolder gives every test a new empty root. Because setCacheDirectory is static,
        // it must be set again here, or a map would resolve names against the previous test's
        // folder.
        dir = folder.getRoot();
        AudioCacheMap.setCacheDirectory(dir);
    }

    @Test
    public void pathsResolveKeysAndBareFileNamesInTheCacheDirectory() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setFile(A, "track.mp3");
        assertEquals(new File(dir, "track.mp3").getAbsolutePath(), map.getFilePath(A));
        // The screens pass an entry's bare file name.
        assertEquals(new File(dir, "other.mp3").getAbsolutePath(), map.getFilePath("other.mp3"));
        // A key with no file set gives the empty string, not null.
        assertEquals("", map.getFilePath(B));
    }

    @Test
    public void uniqueNamesSkipFilesOnDiskAndOtherEntries() throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        assertTrue(new File(dir, "track.mp3").createNewFile());
        // With track.mp3 already on disk, the first free name is track-1.mp3, and A takes it.
        map.setFile(A, map.generateUniqueFilename(A));
        assertEquals("track-1.mp3", map.getFileName(A));
        // B's candidate skips track.mp3 on disk and track-1.mp3, which A holds but which does not
        // exist on disk, so B gets track-2.mp3.
        assertEquals("track-2.mp3", map.generateUniqueFilename(B));
    }

    @Test
    public void mergedEntriesWinAndTheOldestEntryGoesWithItsFileBeyondTheSize() throws Exception {
        List<String> deleted = new ArrayList<>();
        // A size of 1 means a second entry pushes out the oldest one. The listener records each
        // removal as "key isDeleted".
        AudioCacheMap map = new AudioCacheMap(1, (key, path, isDeleted) -> deleted.add(key + " " + isDeleted));
        map.setStatus(A, CacheItem.CacheStatus.ERROR);
        AudioCacheMap newer = new AudioCacheMap(1, null);
        newer.setStatus(A, CacheItem.CacheStatus.DOWNLOADED);
        // After the merge, A's status is the one from newer (DOWNLOADED), not the map's own ERROR.
        map.mergeWith(newer);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, map.getItemStatus(A));

        File file = new File(dir, "track.mp3");
        assertTrue(file.createNewFile());
        map.setFile(A, "track.mp3");
        // Adding B makes two entries against a limit of one, so A is evicted and its file is
        // deleted. The listener then sees A with isDeleted true, and only A.
        map.setStatus(B, CacheItem.CacheStatus.QUEUED);
        assertFalse(map.isInCache(A));
        assertFalse(file.exists());
        assertEquals("[" + A + " true]", deleted.toString());
    }
}
