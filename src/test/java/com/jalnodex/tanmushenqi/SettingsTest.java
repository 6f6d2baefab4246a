/*
 * Tests the main screen's settings popup: marquee speed, size, colour, flashing and direction, the
 * two colour lists, the server's video list, and the local pictures and videos added through the
 * album screen. MediaProvider is installed before each test, ahead of any media the test adds with
 * MediaProvider.add. Helpers tap views by id, or by child position in a HorizontalListView with
 * real touch events sent to the root view, and then idle so that posted work runs. Checks read the
 * stored preferences and the main screen's views; after a second startMain, they check which
 * settings came back. For the album round trip, openAlbum keeps the start request in albumRequest
 * and pick uses it to send the album's result back.
 */
package com.jalnodex.tanmushenqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.jalnodex.tanmushenqi.activity.AlbumImageGridActivity;
import com.jalnodex.tanmushenqi.activity.MarqueeActivity;
import com.jalnodex.tanmushenqi.adapter.ColorTagAdapter;
import com.jalnodex.tanmushenqi.application.AppConfig;
import com.jalnodex.tanmushenqi.bean.VideoLocalInfo;
import com.jalnodex.tanmushenqi.recorder.UiUtils;
import com.jalnodex.tanmushenqi.view.HorizontalListView;
import com.jalnodex.tanmushenqi.view.RoundProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Issue 5: the settings popup, the backgrounds (server videos, local pictures and videos) and the
 * album screen.
 */
public class SettingsTest extends AppTest {

    /**
     * Set by openAlbum and read by pick to send the album's result back for the same request; null
     * when the last openAlbum started nothing.
     */
    private ShadowActivity.IntentForResult albumRequest;

    @Before
    public void media() {
        // Runs before every test, ahead of any media the test registers.
        MediaProvider.install();
    }

    private static void click(int id) {
        find(id).performClick();
        // Idles 100 ms after the click so work the click posted has run before the next check.
        Host.idle(100);
    }

    /** A finger on the list's item at position: a tap, or held for a long press. */
    private static void touch(int listId, int position, boolean hold) {
        // position is a child index, so it counts only items that have been laid out, not adapter
        // positions.
        View item = ((HorizontalListView) find(listId)).getChildAt(position);
        int[] at = new int[2];
        item.getLocationInWindow(at);
        // Centre of the item in window coordinates, because the events go to the root view and are
        // hit-tested down to the item.
        float x = at[0] + item.getWidth() / 2f;
        float y = at[1] + item.getHeight() / 2f;
        View window = item.getRootView();
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // A hold lasts the system long-press timeout plus 100 ms, so the long click fires before
        // the finger lifts; a tap lifts after 50 ms.
        Host.idle(hold ? ViewConfiguration.getLongPressTimeout() + 100 : 50);
        // The same down time with a later event time, so the up ends the gesture begun above.
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        Host.idle(100);
    }

    private static int count(int listId) {
        // Counts adapter entries, which in the local list include the add tile.
        return ((HorizontalListView) find(listId)).getAdapter().getCount();
    }

    private static void openSettings(Activity main) {
        main.findViewById(R.id.layout_setting).performClick();
        // 300 ms lets the popup show before its views are looked up.
        Host.idle(300);
    }

    private int pref(String key) {
        // -1 marks a missing key, which is distinct from every stored speed and from the 0 of
        // pause.
        return prefs().getInt(key, -1);
    }

    private static int background(Activity main) {
        // Assumes the background is a ColorDrawable; any other drawable makes the cast fail.
        return ((ColorDrawable) main.findViewById(R.id.layout_bg).getBackground()).getColor();
    }

    private void answer(int message, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails if the latest dialog has already been dismissed, so the step that raises it must
        // have run just before.
        assertTrue(dialog.isShowing());
        assertEquals(string(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        Host.idle(100);
    }

    /** The add tile, then a row of its menu: the album screen it opens, or null. */
    private AlbumImageGridActivity openAlbum(Activity main, int row) {
        // Tile 0 opens the add menu only while no entries come before the add tile, as in the
        // tests that call this.
        touch(R.id.local_list, 0, false);
        click(row);
        albumRequest = shadowOf(main).getNextStartedActivityForResult();
        // Null when the row started nothing, which is what happens while the storage permissions
        // are missing.
        if (albumRequest == null) {
            return null;
        }
        // 101 is the album's request code; the album is then built from that same intent, so the
        // extras of the chosen row reach it.
        assertEquals(101, albumRequest.requestCode);
        assertEquals(AlbumImageGridActivity.class.getName(), albumRequest.intent.getComponent().getClassName());
        AlbumImageGridActivity album = Robolectric.buildActivity(AlbumImageGridActivity.class, albumRequest.intent).setup().get();
        Host.idle(100);
        return album;
    }

    /** Taps the album's item; its answer goes back to the main screen. */
    private void pick(Activity main, AlbumImageGridActivity album, int position) {
        // The item's position is passed as both the position and the id.
        grid(album).performItemClick(grid(album).getChildAt(position), position, position);
        // A pick finishes the album at once; its result code and intent are then handed to the
        // main screen, as Android does on return.
        assertTrue(album.isFinishing());
        shadowOf(main).receiveResult(albumRequest.intent, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
        Host.idle(100);
    }

    private static GridView grid(Activity album) {
        return album.findViewById(R.id.multifile_gridview);
    }

    @Test
    public void settingsApplyLiveAndComeBackAfterRestart() {
        MarqueeActivity main = startMain(true);
        TextView text = main.findViewById(R.id.text_marquee);
        View scroll = main.findViewById(R.id.scroll_view);
        // The starting text size, used as the base for the size checks.
        float size = text.getTextSize();
        openSettings(main);

        // Each speed control stores its own value under marquee_speed: slow 15, the value button
        // 20, fast 50.
        click(R.id.speed_slow);
        assertEquals(15, pref("marquee_speed"));
        click(R.id.speed_value);
        assertEquals(20, pref("marquee_speed"));
        click(R.id.speed_fast);
        assertEquals(50, pref("marquee_speed"));
        // Pause stores 0, and the translation then stays within half a pixel over 300 ms.
        click(R.id.pause);
        assertEquals(0, pref("marquee_speed"));
        float x = text.getTranslationX();
        Host.idle(300);
        assertEquals(x, text.getTranslationX(), 0.5f);
        click(R.id.size_down);
        // Size down gives 170/220 of the starting size, so for example 22 px becomes 17 px; after
        // the restart it shows as 0.8x.
        assertEquals(size * 170 / 220, text.getTextSize(), 1f);
        // Tapping pause again resumes at the last non-zero speed, fast's 50, and the text starts
        // moving again.
        click(R.id.pause);
        assertEquals(50, pref("marquee_speed"));
        assertTrue(Host.waitFor(() -> text.getTranslationX() != x));

        // Swatch 3 of the text colour list is red, which colourSwatchesShowTheirOwnColours also
        // checks by pixel.
        touch(R.id.color_list, 3, false);
        assertEquals(Color.RED, text.getCurrentTextColor());
        click(R.id.marquee_flash);
        // With flashing on, the text colour changes; the wait ends once it shows the colour of
        // swatch 0.
        assertTrue(Host.waitFor(() -> text.getCurrentTextColor() == Color.parseColor("#99FE02")));
        // Still rotated by 90 degrees at this point; the right direction sets the rotation to 0.
        assertEquals(90f, scroll.getRotation(), 0f);
        click(R.id.direction_right);
        assertEquals(0f, scroll.getRotation(), 0f);
        // Background swatch 5 is yellow and is applied at once as the layout's colour.
        touch(R.id.bg_color_list, 5, false);
        assertEquals(Color.YELLOW, background(main));
        click(R.id.close_marquee);

        // the next start shows all of it again
        MarqueeActivity again = startMain(true);
        assertEquals(size * 170 / 220, ((TextView) again.findViewById(R.id.text_marquee)).getTextSize(), 1f);
        assertEquals(0f, again.findViewById(R.id.scroll_view).getRotation(), 0f);
        assertEquals(Color.YELLOW, background(again));
        openSettings(again);
        // The restarted popup marks the stored choices: speed 50 is shown as 2.0x with the fast
        // button selected, and the size as 0.8x.
        assertEquals("2.0x", ((TextView) find(R.id.speed_value)).getText().toString());
        assertTrue(find(R.id.speed_fast).isSelected());
        assertEquals("0.8x", ((TextView) find(R.id.size_value)).getText().toString());
        assertTrue(find(R.id.marquee_flash).isSelected());
        assertTrue(find(R.id.direction_right).isSelected());
        // Selected positions are read from the ColorTagAdapter and match the swatches tapped
        // before the restart.
        assertEquals(3, selected(R.id.color_list));
        assertEquals(5, selected(R.id.bg_color_list));
    }

    @Test
    public void colourSwatchesShowTheirOwnColours() {
        openSettings(startMain(true));
        HorizontalListView colours = find(R.id.color_list);
        // centre draws the laid-out child into a bitmap and reads its middle pixel, so this checks
        // the colour actually drawn, not a stored value.
        assertEquals(Color.parseColor("#99FE02"), centre(colours.getChildAt(0)));
        assertEquals(Color.WHITE, centre(colours.getChildAt(1)));
        assertEquals(Color.RED, centre(colours.getChildAt(3)));
        assertEquals(Color.BLACK, centre(((HorizontalListView) find(R.id.bg_color_list)).getChildAt(0)));
    }

    @Test
    public void serverVideosPlayOrAreDownloadedWithProgressFirst() throws Exception {
        // the phone decodes any video it is given
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Copy-on-write, so the waits below can read the list while players are still being added.
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        // Records the shadow of every MediaPlayer created from here on.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        MarqueeActivity main = startMain(true);
        openSettings(main);
        // Four entries once the server's video list has loaded.
        assertTrue(Host.waitFor(() -> count(R.id.video_list) == 4));

        // VID 1, the default, is chosen again after a background colour
        touch(R.id.bg_color_list, 1, false);
        // A background colour stores type 0; tapping video 0 then stores type 1 with vid 1.
        assertEquals(0, pref("marquee_bg_type"));
        touch(R.id.video_list, 0, false);
        assertEquals(1, pref("marquee_bg_type"));
        assertEquals(1, pref("marquee_video_vid"));
        VideoView video = main.findViewById(R.id.video_view);
        assertEquals(View.VISIBLE, video.getVisibility());
        // The surface callbacks are invoked by hand so the VideoView opens its player; the wait
        // expects the first player to be started with R.raw.video_dream as its source.
        surfaceCreated(video);
        assertTrue(Host.waitFor(() -> !players.isEmpty() && players.get(0).getSourceResId() == R.raw.video_dream
                && players.get(0).getState() == ShadowMediaPlayer.State.STARTED));

        // the second one is downloaded first, its row showing the progress
        HorizontalListView list = find(R.id.video_list);
        List<Integer> progress = new ArrayList<>();
        // On each data change, row 1 is rendered again and, while its progress overlay shows, the
        // bar's value is recorded.
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // A fresh view from the adapter rather than the laid-out child, so it reflects the
                // data at the moment of the change.
                View row = list.getAdapter().getView(1, null, list);
                if (row.findViewById(R.id.flProgress).getVisibility() == View.VISIBLE) {
                    progress.add(((RoundProgressBar) row.findViewById(R.id.pbProgress)).getProgress());
                }
            }
        });
        touch(R.id.video_list, 1, false);
        answer(R.string.alert_download_bg, DialogInterface.BUTTON_POSITIVE);
        // The expected path comes from the same UiUtils.buildFileName, given vid 2 and the video's
        // url.
        File file = new File(AppConfig.videoDir, UiUtils.buildFileName(2, "http://api.example/files/video_stars.mp4"));
        // The VIP mark on row 1 going away is the sign that the download has finished.
        assertTrue(Host.waitFor(() -> list.getChildAt(1).findViewById(R.id.ivVip).getVisibility() == View.GONE));
        // The saved file has the same length as the served one, so it was not cut short.
        assertEquals(new File("stubs/server/files/video_stars.mp4").length(), file.length());
        assertFalse(progress.isEmpty());
        // The last recorded progress is 1000, the bar's value at completion.
        assertEquals(1000, (int) progress.get(progress.size() - 1));

        touch(R.id.video_list, 1, false);
        assertEquals(2, pref("marquee_video_vid"));
        assertEquals(file.getPath(), prefs().getString("marquee_video_path", null));
        // The download dialog is kept here so that, after the restart, assertSame can prove no new
        // dialog was shown.
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        click(R.id.close_marquee);

        // after a restart it is chosen without asking again
        MarqueeActivity again = startMain(true);
        openSettings(again);
        assertTrue(Host.waitFor(() -> count(R.id.video_list) == 4));
        // Video 0 first, so the stored vid is 1 before the tap on video 1 sets it back to 2.
        touch(R.id.video_list, 0, false);
        touch(R.id.video_list, 1, false);
        assertEquals(2, pref("marquee_video_vid"));
        assertEquals(file.getPath(), prefs().getString("marquee_video_path", null));
        assertSame(asked, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void localPictureComesFromTheAlbumIsShownThenDeletedByLongPress() throws Exception {
        String recent = picture("recent.png", Color.BLUE);
        // The fourth number orders the album, the larger coming first; the fifth is a length in
        // milliseconds, as 90500 shows as 01:30 in the video test.
        MediaProvider.add(MediaProvider.images, 7, picture("old.png", Color.RED), 100, 0);
        MediaProvider.add(MediaProvider.images, 8, recent, 300, 0);
        // Id 9 points at a file that is never written, so the album must leave it out.
        MediaProvider.add(MediaProvider.images, 9, app.getCacheDir() + "/gone.png", 500, 0);
        MarqueeActivity main = startMain(true);
        openSettings(main);

        // the album opens once the storage permissions are granted; newest first, no missing file
        assertNull(openAlbum(main, R.id.ac_menu_pic));
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AlbumImageGridActivity album = openAlbum(main, R.id.ac_menu_pic);
        // Two items once the missing file is left out, so position 0 is recent.png, with id 8.
        assertEquals(2, grid(album).getAdapter().getCount());
        pick(main, album, 0);

        // The picked picture plus the add tile.
        assertEquals(2, count(R.id.local_list));
        // Type 3 marks a local picture; the media id is stored as the vid and its path as
        // marquee_pic_path.
        assertEquals(3, pref("marquee_bg_type"));
        assertEquals(8, pref("marquee_video_vid"));
        assertEquals(recent, prefs().getString("marquee_pic_path", null));
        ImageView bg = main.findViewById(R.id.img_bg);
        assertEquals(View.VISIBLE, bg.getVisibility());
        // Glide loads asynchronously; a blue corner pixel proves that the picked file, and not the
        // red one, is shown.
        assertTrue(Host.waitFor(() -> bg.getDrawable() instanceof GlideBitmapDrawable
                && ((GlideBitmapDrawable) bg.getDrawable()).getBitmap().getPixel(0, 0) == Color.BLUE));

        // Long press on the new entry, which now sits at position 0.
        touch(R.id.local_list, 0, true);
        answer(R.string.alert_delete_long_press, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, count(R.id.local_list));
        // Deleting the current background falls back to type 0 with the black first colour, hides
        // the image and drops the path from the stored list's JSON.
        assertEquals(0, pref("marquee_bg_type"));
        assertEquals(Color.BLACK, background(main));
        assertEquals(View.GONE, bg.getVisibility());
        assertFalse(prefs().getString("json_video_local", "").contains(recent));
        // the add tile is no entry: a long press does not offer to delete it
        touch(R.id.local_list, 0, true);
        // The latest dialog is still the dismissed delete dialog, so its not showing means no new
        // dialog was opened.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(1, count(R.id.local_list));
    }

    @Test
    public void localVideoComesFromTheAlbumInVideoMode() throws Exception {
        String first = video("first.mp4");
        MediaProvider.add(MediaProvider.videos, 21, first, 100, 90500);
        MediaProvider.add(MediaProvider.videos, 22, video("later.mp4"), 200, 5000);
        // Granted before start, so the first openAlbum already reaches the album.
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MarqueeActivity main = startMain(true);
        openSettings(main);
        AlbumImageGridActivity album = openAlbum(main, R.id.ac_menu_video);
        // newest first, with their lengths
        assertEquals(2, grid(album).getAdapter().getCount());
        // 90500 ms is shown as 01:30, with the half second dropped.
        assertEquals("01:30", ((TextView) grid(album).getChildAt(1).findViewById(R.id.tvDuration)).getText().toString());
        pick(main, album, 1);

        // Type 2 marks a local video; its media id 21 and its path are stored.
        assertEquals(2, pref("marquee_bg_type"));
        assertEquals(21, pref("marquee_video_vid"));
        assertEquals(first, prefs().getString("marquee_video_path", null));
        assertEquals(View.VISIBLE, main.findViewById(R.id.video_view).getVisibility());
    }

    @Test
    public void tappingAnItemWhoseFileIsGoneOffersToDeleteIt() throws Exception {
        String kept = picture("kept.png", Color.GREEN);
        String gone = app.getCacheDir() + "/gone.png";
        // the background of an earlier run, its file deleted since
        prefs().edit().putString("json_video_local", JSON.toJSONString(Arrays.asList(new VideoLocalInfo(true, 5, false, gone),
                        new VideoLocalInfo(true, 6, false, kept), new VideoLocalInfo(false, 0, true, ""))))
                .putInt("marquee_bg_type", 3).putInt("marquee_video_vid", 5).putString("marquee_pic_path", gone).commit();
        MarqueeActivity main = startMain(true);
        openSettings(main);

        touch(R.id.local_list, 0, false);
        // Negative keeps the entry, so there are still three tiles.
        answer(R.string.alert_delete_nofile, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, count(R.id.local_list));
        touch(R.id.local_list, 0, false);
        answer(R.string.alert_delete_nofile, DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, count(R.id.local_list));
        assertFalse(prefs().getString("json_video_local", "").contains(gone));
        // it was the background: the first background colour takes its place
        assertEquals(0, pref("marquee_bg_type"));
        assertEquals(Color.BLACK, background(main));

        // The kept picture has moved to position 0 and, because its file exists, it is applied at
        // once.
        touch(R.id.local_list, 0, false);
        assertEquals(3, pref("marquee_bg_type"));
        assertEquals(kept, prefs().getString("marquee_pic_path", null));
    }

    private String video(String name) throws Exception {
        File file = new File(app.getCacheDir(), name);
        // Files.copy fails if the target already exists, so each name can be used only once per
        // test.
        Files.copy(new File("stubs/server/files/video_stars.mp4").toPath(), file.toPath());
        return file.getPath();
    }

    private String picture(String name, int color) throws Exception {
        File file = new File(app.getCacheDir(), name);
        // An 8x8 bitmap filled with one colour, so any pixel read back tells which picture is
        // shown.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the colour comes back exactly.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** The phone makes the video view's surface once it shows. */
    private static void surfaceCreated(VideoView video) {
        // Calls every callback registered on the shadow's fake holder.
        for (SurfaceHolder.Callback callback : shadowOf(video).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(video.getHolder());
        }
    }

    private static int centre(View view) {
        // The view must be laid out, because a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    private static int selected(int listId) {
        // Read from the adapter, which keeps the selection, rather than from the child views.
        return ((ColorTagAdapter) ((HorizontalListView) find(listId)).getAdapter()).getSelectedPosition();
    }
}
