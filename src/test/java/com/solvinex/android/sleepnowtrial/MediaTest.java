/*
 * Robolectric tests of how Media plays playlists and missing files, and of its labels and volume
 * keys, against FakeMediaStore registered under the media authority. setUp prepares playable media
 * through TestSupport.playableMedia and registers the provider. media builds each Media with the
 * same sound details and records its end callback into mEnded; the playlist test also records the
 * positions Media saves into mSaved.
 */
package com.solvinex.android.sleepnowtrial;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    private Context mContext;
    private final List<Integer> mSaved = new ArrayList<>();
    private final List<Integer> mEnded = new ArrayList<>();

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        TestSupport.playableMedia(3600000);
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
    }

    private Media media(long id, Media.SoundType type) {
        Media m = new Media(mContext, 2);
        // Every Media here plays in phase 1 with the given sound id and type. The volume test
        // shows that the resulting starting volume goes to 55 after one key step up.
        m.setSoundDetail(-1, DbAdapter.Phase.PHASE_1, id, type, "", false, 50, true);
        m.setEndOfMediaCallback(mEnded::add);
        return m;
    }

    @Test
    public void aPlaylistSwitchesTracksAndRemembersWhereItStopped() {
        Media m = media(7, Media.SoundType.ALBUM);
        // The test expects the index saved at stop to be 2 after one changeTrack(1).
        m.setMemory(1, 0, (index, pos) -> mSaved.add(index));
        m.start(0, 0, false);
        assertTrue(m.isPlaylist() && m.isSwitchable());
        // Album 7 resolves through FakeMediaStore to its three tracks.
        assertEquals(3, m.getCntTracks());
        assertTrue(m.changeTrack(1));
        m.stop(0, 0, false, true);
        assertEquals(List.of(2), mSaved);
        assertEquals(List.of(2), mEnded);
        assertFalse(m.isPlaying());
        // Once the Media is stopped, the track can no longer be changed.
        assertFalse(m.changeTrack(1));
    }

    @Test
    public void aMissingSoundFileLeavesThePhaseSilentButTimed() {
        // Sound 5 has no file: start shows the no-media toast, yet the Media still counts as
        // playing, and stopping reports its end as usual.
        Media m = media(5, Media.SoundType.INTERNAL);
        m.start(0, 0, false);
        assertEquals(mContext.getString(R.string.text_no_media), ShadowToast.getTextOfLatestToast());
        assertTrue(m.isPlaying());
        m.stop(0, 0, false, false);
        assertEquals(List.of(2), mEnded);
    }

    @Test
    public void anEmptyPlaylistPlaysNothing() {
        // Album 99 has no tracks in FakeMediaStore, so there is nothing to switch and the track
        // count is 0.
        Media m = media(99, Media.SoundType.ALBUM);
        m.start(0, 0, false);
        assertEquals(mContext.getString(R.string.text_no_media), ShadowToast.getTextOfLatestToast());
        assertFalse(m.isSwitchable());
        assertEquals(0, m.getCntTracks());
    }

    @Test
    public void labelsFindTheSoundOrNothing() {
        // Track 12 is "Song 2". Id 40 is not in the store and gives an empty label, as does
        // internal sound 4 against the sounds array.
        assertEquals("Song 2", Media.getSoundLabel(mContext, 12, Media.SoundType.MUSIC, "", 0, true));
        assertEquals("", Media.getSoundLabel(mContext, 40, Media.SoundType.MUSIC, "", 0, true));
        assertEquals(mContext.getResources().getStringArray(R.array.sounds)[1], Media.getSoundLabel(mContext, 1, Media.SoundType.INTERNAL, "", 0, true));
        assertEquals("", Media.getSoundLabel(mContext, 4, Media.SoundType.INTERNAL, "", 0, true));
        // The description joins the music label, the title and the given 200 seconds written as
        // 3:20.
        assertEquals(mContext.getString(R.string.text_music) + ": Song 2 (3:20)",
                Media.getSoundVisualDescription(mContext, 12, Media.SoundType.MUSIC, "", 200));
    }

    @Test
    public void volumeKeysStepTheVolumeWithinItsRange() {
        Media m = media(0, Media.SoundType.INTERNAL);
        m.start(0, 0, false);
        m.adjustVolumeFromKeys(1);
        assertEquals(55, m.getVolume());
        // Thirty steps down would go far below zero; the volume stops at 0.
        for (int i = 0; i < 30; i++) {
            m.adjustVolumeFromKeys(-1);
        }
        assertEquals(0, m.getVolume());
    }
}
