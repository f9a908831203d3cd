/*
 * Tests cover choosing a sound: Activity_DialogSoundType either returns a type itself or hands off
 * to a per-type picker, and each picker returns id, type, uri, volume and length extras. setUp
 * registers FakeMediaStore under the "media" authority, so the music and album lists read its
 * rows, and makes media playable. Two tests follow the music stream volume. Previewing raises it
 * to the maximum, and leaving a picker by back or by stopping it restores the earlier level about
 * two seconds later.
 */
package com.solvinex.android.sleepnowtrial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Gallery;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SoundChoiceTest {

    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        TestSupport.playableMedia(3600000);
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
    }

    /**
     * Builds the extras every picker starts from: the phase, the sound type as its ordinal, the
     * current id and a volume of 60.
     */
    private static Intent phase(int phase, Media.SoundType type, long id) {
        return new Intent().putExtra("phase", phase).putExtra("type", type.ordinal()).putExtra("id", id).putExtra("volume", 60);
    }

    @Test
    public void eachTypeIsReturnedWithItsExtras() {
        Activity_DialogSoundType dialog = Robolectric.buildActivity(Activity_DialogSoundType.class, phase(1, Media.SoundType.MUSIC, 12)).setup().get();
        // Silence needs no further picker, so the dialog returns RESULT_OK with the type at once.
        TestSupport.click(dialog.findViewById(R.id.silence));
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        assertEquals(Media.SoundType.SILENCE.ordinal(), shadowOf(dialog).getResultIntent().getIntExtra("type", -1));

        dialog = Robolectric.buildActivity(Activity_DialogSoundType.class, phase(1, Media.SoundType.MUSIC, 12)).setup().get();
        TestSupport.click(dialog.findViewById(R.id.music));
        // The same dialog can start several pickers. The music one gets the current id 12 with
        // init true, and the album one gets id -1 and init false.
        Intent picker = shadowOf(dialog).getNextStartedActivity();
        assertEquals(Activity_ListMediaMusic.class.getName(), picker.getComponent().getClassName());
        assertEquals(12, picker.getLongExtra("id", 0));
        assertTrue(picker.getBooleanExtra("init", false));
        TestSupport.click(dialog.findViewById(R.id.album));
        Intent album = shadowOf(dialog).getNextStartedActivity();
        assertEquals(-1, album.getLongExtra("id", 0));
        assertFalse(album.getBooleanExtra("init", true));

        Intent chosen = new Intent().putExtra("id", 12L).putExtra("type", Media.SoundType.MUSIC.ordinal()).putExtra("uri", "u").putExtra("volume", 70).putExtra("length", 200);
        // When the picker's result comes back OK, the dialog finishes and passes on the picker's
        // extras, here volume 70 rather than the 60 it started with.
        shadowOf(dialog).receiveResult(picker, Activity.RESULT_OK, chosen);
        assertTrue(dialog.isFinishing());
        assertEquals(70, shadowOf(dialog).getResultIntent().getIntExtra("volume", 0));
    }

    @Test
    public void internalPickerPreselectsAndRefusesSoundsNotDownloaded() {
        Activity_DialogSoundPicker picker = Robolectric.buildActivity(Activity_DialogSoundPicker.class,
                phase(1, Media.SoundType.INTERNAL, 2).putExtra("init", true)).setup().get();
        // Idling lets the gallery settle on the preselected position 2, whose name is shown below
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        Gallery gallery = picker.findViewById(R.id.gallery);
        assertEquals(2, gallery.getSelectedItemPosition());
        String[] names = mContext.getResources().getStringArray(R.array.sounds);
        assertEquals(names[2], ((TextView) picker.findViewById(R.id.text)).getText().toString());

        // Position 5 shows the download message instead of a name. Pressing ok then still returns
        // the last accepted choice, id 2.
        gallery.setSelection(5);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(mContext.getString(R.string.msg_available_download), ((TextView) picker.findViewById(R.id.text)).getText().toString());
        TestSupport.click(picker.findViewById(R.id.ok));
        assertEquals(2, shadowOf(picker).getResultIntent().getLongExtra("id", -1));
        assertEquals(Media.SoundType.INTERNAL.ordinal(), shadowOf(picker).getResultIntent().getIntExtra("type", -1));
    }

    @Test
    public void theLastTappedTrackComesBackWithItsUriAndLength() {
        Activity_ListMediaMusic list = Robolectric.buildActivity(Activity_ListMediaMusic.class, phase(1, Media.SoundType.MUSIC, -1)).setup().get();
        // FakeMediaStore gives three tracks. After two taps, confirm returns only the second
        // tapped track, id 12, with its content uri and length 3600, which is the 3600000 given to
        // playableMedia divided by 1000. The volume stays at the 60 it started with.
        assertEquals(3, list.getListAdapter().getCount());
        list.getListView().performItemClick(null, 0, list.getListAdapter().getItemId(0));
        list.getListView().performItemClick(null, 1, list.getListAdapter().getItemId(1));
        TestSupport.click(list.findViewById(R.id.buttonConfirm));
        Intent result = shadowOf(list).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals(12, result.getLongExtra("id", -1));
        assertEquals(Media.SoundType.MUSIC.ordinal(), result.getIntExtra("type", -1));
        assertEquals("content://media/external/audio/media/12", result.getStringExtra("uri"));
        assertEquals(3600, result.getIntExtra("length", 0));
        assertEquals(60, result.getIntExtra("volume", 0));
    }

    @Test
    public void anAlbumComesBackWithItsId() {
        Activity_ListMediaAlbum album = Robolectric.buildActivity(Activity_ListMediaAlbum.class,
                phase(1, Media.SoundType.ALBUM, 7).putExtra("init", true)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // One album group whose first child has id 7, the preselected id. Clicking that child and
        // confirming returns id 7 with type ALBUM.
        assertEquals(1, album.getExpandableListAdapter().getGroupCount());
        assertEquals(7, album.getExpandableListAdapter().getChildId(0, 0));
        album.onChildClick(album.getExpandableListView(), null, 0, 0, 7);
        TestSupport.click(album.findViewById(R.id.buttonConfirm));
        assertEquals(Activity.RESULT_OK, shadowOf(album).getResultCode());
        assertEquals(7, shadowOf(album).getResultIntent().getLongExtra("id", -1));
        assertEquals(Media.SoundType.ALBUM.ordinal(), shadowOf(album).getResultIntent().getIntExtra("type", -1));
    }

    @Test
    public void backCancelsAndLeavesTheStreamVolume() {
        AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Volume 3 stands for the user's level. Tapping a track to preview it raises the stream to
        // the maximum.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        Activity_ListMedia list = Robolectric.buildActivity(Activity_ListMedia.class, phase(1, Media.SoundType.ARTIST, -1)).setup().get();
        Activity_ListMediaMusic music = Robolectric.buildActivity(Activity_ListMediaMusic.class, phase(1, Media.SoundType.MUSIC, -1)).setup().get();
        music.getListView().performItemClick(null, 0, music.getListAdapter().getItemId(0));
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), am.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Back from each picker returns RESULT_CANCELED. Two seconds later the stream is back at
        // 3, and the same holds after an album preview.
        music.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(music).getResultCode());
        list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        Activity_ListMediaAlbum album = Robolectric.buildActivity(Activity_ListMediaAlbum.class, phase(1, Media.SoundType.ALBUM, -1)).setup().get();
        album.onChildClick(album.getExpandableListView(), null, 0, 0, 7);
        album.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(album).getResultCode());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void leavingAPickerByHomePutsASilentStreamBack() {
        AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Starting from 0, the internal picker raises the volume to the maximum once shown.
        // Stopping it puts 0 back after two seconds, resuming raises it again, and back restores
        // 0.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        ActivityController<Activity_DialogSoundPicker> picker = Robolectric.buildActivity(Activity_DialogSoundPicker.class, phase(1, Media.SoundType.INTERNAL, 1)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(max, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        picker.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        picker.restart().start().resume();
        assertEquals(max, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        picker.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, am.getStreamVolume(AudioManager.STREAM_MUSIC));

        // The album picker raises the volume when a child is clicked and restores 0 once stopped.
        ActivityController<Activity_ListMediaAlbum> album = Robolectric.buildActivity(Activity_ListMediaAlbum.class, phase(1, Media.SoundType.ALBUM, -1)).setup();
        album.get().onChildClick(album.get().getExpandableListView(), null, 0, 0, 7);
        assertEquals(max, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        album.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
