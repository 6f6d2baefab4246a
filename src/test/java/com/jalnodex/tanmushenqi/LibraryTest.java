/*
 * Drives the app's library through its own views and checks both the rows shown and the folders
 * written to disk. Each test starts the main screen through openSettings, which builds the
 * activity once and keeps it. It changes settings with clicks and synthesised touches on list
 * rows, then saves through save(), which waits for the success toast. It then opens the library
 * popup through openLibrary, which first closes the settings popup if it shows. Local media is fed
 * in by answering the album activity's result with the file's path. Every helper that acts on a
 * view idles the main looper afterwards so posted work runs before the next step.
 */
package com.jalnodex.tanmushenqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnodex.tanmushenqi.activity.MarqueeActivity;
import com.jalnodex.tanmushenqi.adapter.ColorTagAdapter;
import com.jalnodex.tanmushenqi.application.AppConfig;
import com.jalnodex.tanmushenqi.recorder.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

/**
 * Issue 6: setups saved through the settings popup's save button, listed, applied and deleted in
 * the library popup.
 */
public class LibraryTest extends AppTest {

    /**
     * Granted before a local pick, and denied in one test to check that saving then refuses.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Set by the first openSettings and kept for the rest of the test; openLibrary and the
     * assertions read views from it.
     */
    private MarqueeActivity activity;

    @Before
    public void phoneMedia() {
        MediaProvider.install(); // deleting a folder also clears its MediaStore rows
    }

    @Test
    public void colourSetupIsSavedAndListed() {
        // a long word in Chinese: its info file takes more than one read
        String word = String.join("", Collections.nCopies(300, "前方高能"));
        // Stored before the activity starts, so the marquee and the saved setup take the word from
        // the preferences.
        prefs().edit().putString("marquee_word", word).commit();
        openSettings();
        tap(R.id.bg_color_list, 3); // #00FFFF
        save();

        ListView list = openLibrary();
        assertEquals(1, list.getCount());
        View row = list.getChildAt(0);
        assertEquals(word, text(row, R.id.tvTitle));
        // The folder name carries the save time after the prefix, e.g. library_123 gives 123,
        // which the row must show formatted.
        long time = Long.parseLong(folders()[0].getName().substring("library_".length()));
        assertEquals(DateUtils.formatTimestamp(time), text(row, R.id.tvTime));
        assertEquals(Color.CYAN, ((ColorDrawable) row.findViewById(R.id.ivPic).getBackground()).getColor());
        assertEquals(View.GONE, row.findViewById(R.id.ivVideoMark).getVisibility());
    }

    @Test
    public void serverVideoSetupIsSavedWithItsCoverAsThumbnail() throws Exception {
        openSettings(); // the first run's background is server video 1
        AdapterView<?> videos = find(R.id.video_list);
        // The list is filled by a network call on a real thread, so the test waits up to ten
        // seconds of real time for its first entry before saving.
        assertTrue(Host.waitFor(() -> videos.getAdapter().getCount() > 0));
        save();

        View row = openLibrary().getChildAt(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.ivVideoMark).getVisibility());
        assertThumbnail(row, decode(new File("stubs/server/files/cover_dream.png"))); // VID 1's cover
    }

    @Test
    public void localVideoSetupIsCopiedWithAFrameAsThumbnail() throws Exception {
        grant(STORAGE);
        File video = media("clip.mp4");
        // Only a few header bytes; the frame comes from the shadow below, not from decoding this
        // file.
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // the frame the phone's decoder takes (Robolectric's getFrameAtTime() asks for time 1);
        // the image loader opens the file by descriptor, which here names the clip
        Bitmap frame = bitmap(40, 30, Color.RED);
        DataSource.setFileDescriptorTransform((fd, offset) -> video.getPath());
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 1, frame);
        openSettings();
        chooseLocal(video, false);
        save();

        File folder = folders()[0];
        // The saved setup holds a byte-for-byte copy of the clip under its own name.
        assertTrue(Arrays.equals(Files.readAllBytes(video.toPath()), Files.readAllBytes(new File(folder, "clip.mp4").toPath())));
        View row = openLibrary().getChildAt(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.ivVideoMark).getVisibility());
        assertThumbnail(row, frame);
    }

    @Test
    public void localPictureSetupIsCopiedAndListed() throws Exception {
        grant(STORAGE);
        File picture = picture("beach.png");
        openSettings();
        chooseLocal(picture, true);
        save();

        assertTrue(Arrays.equals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(new File(folders()[0], "beach.png").toPath())));
        View row = openLibrary().getChildAt(0);
        assertEquals(View.GONE, row.findViewById(R.id.ivVideoMark).getVisibility());
        assertThumbnail(row, decode(picture));
    }

    @Test
    public void applyingASetupSetsTheMarqueeAndTheSettings() {
        openSettings();
        click(R.id.speed_fast);
        click(R.id.size_up);
        tap(R.id.color_list, 3); // #FF0000
        click(R.id.marquee_flash);
        click(R.id.direction_right);
        tap(R.id.bg_color_list, 1); // #6600FF
        save();
        // everything back, and a new word
        click(R.id.speed_value);
        click(R.id.size_value);
        tap(R.id.color_list, 0);
        click(R.id.marquee_flash);
        click(R.id.direction_left);
        tap(R.id.bg_color_list, 0);
        save();
        click(R.id.close_marquee);
        EditText input = activity.findViewById(R.id.edit_input);
        input.setText("Other");
        // Sending from the input changes the word, so the check at the end shows the setup's word
        // coming back.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);

        // the second setup, then the first
        ListView list = openLibrary();
        // Row 0 is the oldest folder (see the delete test), so row 1 is the second save; applying
        // it and then row 0 shows a later apply overwriting every setting.
        list.performItemClick(list.getChildAt(1), 1, 0);
        Host.idle(100);
        list = openLibrary();
        list.performItemClick(list.getChildAt(0), 0, 0);
        Host.idle(100);
        // Applying a setup closes the library popup.
        assertNull(find(R.id.library_list_view));
        TextView marquee = activity.findViewById(R.id.text_marquee);
        assertEquals(string(R.string.default_word), marquee.getText().toString());
        // The doubled size from the first setup is expected at 240 sp, within half a pixel.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 240, app.getResources().getDisplayMetrics()), marquee.getTextSize(), 0.5f);
        assertEquals(Color.RED, marquee.getCurrentTextColor());
        assertEquals(0f, activity.findViewById(R.id.scroll_view).getRotation(), 0f); // landscape
        assertEquals(Color.rgb(0x66, 0, 0xFF), ((ColorDrawable) activity.findViewById(R.id.layout_bg).getBackground()).getColor());
        // With flashing on, the text colour changes over time, so the test waits until it shows
        // this colour.
        assertTrue(Host.waitFor(() -> marquee.getCurrentTextColor() == Color.rgb(0x99, 0xFE, 0x02))); // flashing
        // Distance covered at the applied fast speed, compared after a restart below.
        float applied = moved(marquee);

        openSettings();
        assertEquals("2.0x", text(find(R.id.speed_value)));
        assertEquals("2.0x", text(find(R.id.size_value)));
        assertTrue(find(R.id.marquee_flash).isSelected());
        assertTrue(find(R.id.direction_right).isSelected());
        // The selected colour tags match the taps at positions 3 and 1 before the first save.
        assertEquals(3, ((ColorTagAdapter) ((AdapterView<?>) find(R.id.color_list)).getAdapter()).getSelectedPosition());
        assertEquals(1, ((ColorTagAdapter) ((AdapterView<?>) find(R.id.bg_color_list)).getAdapter()).getSelectedPosition());
        // the same speed after a restart moves the text as far
        activity.finish();
        // startMain builds a new activity that reads the saved preferences, so an equal distance
        // shows the speed was stored, not only shown.
        assertEquals(moved(startMain(true).findViewById(R.id.text_marquee)), applied, 0.5f);
    }

    @Test
    public void deletingASetupAfterTheConfirmRemovesItsFolderAndRow() {
        openSettings();
        tap(R.id.bg_color_list, 2); // #99FE02
        save();
        tap(R.id.bg_color_list, 3); // #00FFFF
        save();
        // Folder names sort by save time, so this is the 99FE02 setup shown in row 0.
        File first = folders()[0];

        ListView list = openLibrary();
        list.getChildAt(0).findViewById(R.id.library_list_item_delete_button).performClick();
        // Cancelling the confirm leaves both rows.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, list.getCount());
        list.getChildAt(0).findViewById(R.id.library_list_item_delete_button).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, list.getCount());
        assertFalse(first.exists());

        // Closing and reopening builds the list again from what is left on disk.
        click(R.id.popup_right_close);
        list = openLibrary();
        assertEquals(1, list.getCount());
        assertEquals(Color.CYAN, ((ColorDrawable) list.getChildAt(0).findViewById(R.id.ivPic).getBackground()).getColor());
    }

    @Test
    public void deletingAPictureSetupDropsTheSettingsEntryOnlyWhenItsCopyIsInUse() throws Exception {
        grant(STORAGE);
        File picture = picture("beach.png");
        openSettings();
        chooseLocal(picture, true);
        save();
        // Two setups from the same album picture, each with its own copy.
        save();
        // the picture in use is the album's, not the first setup's copy
        deleteSetup(0);
        openSettings();
        AdapterView<?> local = find(R.id.local_list);
        // The album picture plus the add entry that chooseLocal taps last.
        assertEquals(2, local.getAdapter().getCount());
        // the album's picture goes; applying the second setup puts its copy in use
        touch(local, 0, true);
        answer(AlertDialog.BUTTON_POSITIVE);
        click(R.id.close_marquee);
        ListView list = openLibrary();
        list.performItemClick(list.getChildAt(0), 0, 0);
        Host.idle(100);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.img_bg).getVisibility());
        // The applied copy now stands in the album picture's place in the local list.
        assertEquals(2, local.getAdapter().getCount());

        deleteSetup(0);
        // Only the add entry is left, and the background picture is hidden.
        assertEquals(1, local.getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.img_bg).getVisibility());
    }

    @Test
    public void aSetupWhoseFolderIsGoneIsListedAndCanBeDeleted() {
        openSettings();
        tap(R.id.bg_color_list, 2); // #99FE02
        save();
        tap(R.id.bg_color_list, 3); // #00FFFF
        save();
        File gone = folders()[0];
        // The folder is emptied first because File.delete removes only empty directories.
        for (File file : gone.listFiles()) {
            file.delete();
        }
        gone.delete();

        // Row 0 names the missing folder; its delete must still remove the row.
        deleteSetup(0);
        ListView list = openLibrary();
        assertEquals(1, list.getCount());
        assertEquals(Color.CYAN, ((ColorDrawable) list.getChildAt(0).findViewById(R.id.ivPic).getBackground()).getColor());
    }

    @Test
    public void deletingThePictureInUseSavesTheColourInItsPlace() throws Exception {
        grant(STORAGE);
        File picture = picture("beach.png");
        openSettings();
        chooseLocal(picture, true);
        // A long press on the picture's entry, then confirming, deletes it before the save.
        touch(find(R.id.local_list), 0, true);
        answer(AlertDialog.BUTTON_POSITIVE);
        save();

        // No copy is made and the row shows black, the colour saved in the picture's place.
        assertFalse(new File(folders()[0], "beach.png").exists());
        View row = openLibrary().getChildAt(0);
        assertEquals(Color.BLACK, ((ColorDrawable) row.findViewById(R.id.ivPic).getBackground()).getColor());
    }

    @Test
    public void serverSetupIsNotSavedWhenTheListLacksItsVideo() {
        // Background type 1 with a video id the server's list does not contain.
        prefs().edit().putInt("marquee_bg_type", 1).putInt("marquee_video_vid", 99).commit();
        openSettings();
        AdapterView<?> videos = find(R.id.video_list);
        assertTrue(Host.waitFor(() -> videos.getAdapter().getCount() > 0));
        // Clicked directly rather than through save(), since no success toast is expected.
        click(R.id.save_library);
        assertEquals(0, openLibrary().getCount());
    }

    @Test
    public void localSetupIsNotSavedWithoutStoragePermissionOrAThumbnail() throws Exception {
        grant(STORAGE);
        File picture = picture("beach.png");
        File video = media("clip.mp4"); // no frame can be taken from it
        Files.write(video.toPath(), new byte[]{1, 2, 3});
        openSettings();
        chooseLocal(picture, true);
        // Denied after the pick, so the save button must open no dialog at all.
        shadowOf(app).denyPermissions(STORAGE);
        click(R.id.save_library);
        assertNull(ShadowDialog.getLatestDialog());

        grant(STORAGE);
        chooseLocal(video, false);
        click(R.id.save_library);
        // With permission back, the video save shows a progress dialog that closes without adding
        // a row, because no frame can be taken from the clip.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(Host.waitFor(() -> !progress.isShowing()));
        assertEquals(0, openLibrary().getCount());
    }

    /**
     * How far the text moves left in 300 ms.
     */
    private static float moved(TextView marquee) {
        float x = marquee.getTranslationX();
        Host.idle(300);
        // Translation falls as the text moves left, so start minus end is positive for leftward
        // motion.
        return x - marquee.getTranslationX();
    }

    private void openSettings() {
        if (activity == null) {
            activity = startMain(true);
        }
        // Opens the settings popup; the idle lets it show before find looks for its views.
        activity.findViewById(R.id.layout_setting).performClick();
        Host.idle(300);
    }

    private void chooseLocal(File file, boolean pic) {
        AdapterView<?> local = find(R.id.local_list);
        touch(local, local.getAdapter().getCount() - 1, false); // the add entry
        click(pic ? R.id.ac_menu_pic : R.id.ac_menu_video);
        // The album the app started for a result is answered with the file's path, an id and
        // whether it is a picture, as extras.
        Intent album = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(album, Activity.RESULT_OK, new Intent()
                .putExtra("local_path", file.getPath()).putExtra("local_id", 7).putExtra("local_ispic", pic));
        Host.idle(300);
    }

    private void save() {
        // Cleared so a toast left by an earlier save cannot satisfy the wait.
        ShadowToast.reset();
        click(R.id.save_library);
        assertTrue(Host.waitFor(() -> string(R.string.alert_save_success).equals(lastToast())));
    }

    private ListView openLibrary() {
        // The library button is reached only after the settings popup is closed, if it shows.
        if (find(R.id.close_marquee) != null) {
            click(R.id.close_marquee);
        }
        activity.findViewById(R.id.btn_library).performClick();
        Host.idle(300);
        return find(R.id.library_list_view);
    }

    private void deleteSetup(int row) {
        ListView list = openLibrary();
        list.getChildAt(row).findViewById(R.id.library_list_item_delete_button).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        click(R.id.popup_right_close);
    }

    private static void answer(int button) {
        // The latest alert dialog is the confirm the preceding click just opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Host.idle(300);
    }

    private static void click(int id) {
        ((View) find(id)).performClick();
        Host.idle(300);
    }

    private static void tap(int listId, int position) {
        touch(find(listId), position, false);
    }

    /**
     * A finger on the list's row at position: a tap, or held for a long press.
     */
    private static void touch(View list, int position, boolean longPress) {
        // getChildAt counts visible children, so position equals the adapter position only while
        // the list is scrolled to its top.
        View child = ((AdapterView<?>) list).getChildAt(position);
        float x = child.getLeft() + child.getWidth() / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        // Both events share the down time, as one gesture needs.
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Held 800 ms the press passes the system's long-press timeout; 50 ms stays a tap.
        Host.idle(longPress ? 800 : 50);
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        Host.idle(300);
    }

    private static File[] folders() {
        File[] folders = new File(AppConfig.libraryDir).listFiles();
        // listFiles gives no order; names share the prefix and carry times of equal digit count,
        // so name order is save order.
        Arrays.sort(folders);
        return folders;
    }

    /**
     * The row shows the expected picture, cropped to the row: near enough for a JPEG, its colours.
     */
    private static void assertThumbnail(View row, Bitmap expected) {
        ImageView pic = row.findViewById(R.id.ivPic);
        assertTrue(Host.waitFor(() -> pic.getDrawable() instanceof BitmapDrawable));
        Bitmap shown = ((BitmapDrawable) pic.getDrawable()).getBitmap();
        // Shifts 0, 8 and 16 pick the blue, green and red bytes of each ARGB pixel; alpha is left
        // out.
        for (int shift = 0; shift < 24; shift += 8) {
            // Means must agree within 6 per channel, allowing for scaling and JPEG loss; a solid
            // blue picture gives 255, 0 and 0 for the three shifts.
            assertEquals(mean(expected, shift), mean(shown, shift), 6);
        }
    }

    private static double mean(Bitmap bitmap, int shift) {
        double sum = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                // Shift then mask keeps one byte, e.g. Color.RED 0xFFFF0000 >> 16 & 0xFF gives
                // 255.
                sum += (bitmap.getPixel(x, y) >> shift) & 0xFF;
            }
        }
        // Dividing by width and height gives the mean over all pixels.
        return sum / bitmap.getWidth() / bitmap.getHeight();
    }

    private static Bitmap decode(File file) throws Exception {
        byte[] data = Files.readAllBytes(file.toPath());
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    private static File media(String name) {
        // DCIM under external storage, created if absent, where the chosen files are written.
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
        file.getParentFile().mkdirs();
        return file;
    }

    private static File picture(String name) throws Exception {
        File file = media(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A solid blue 50 by 20 PNG, so the expected channel means are exact.
            bitmap(50, 20, Color.BLUE).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static Bitmap bitmap(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static String text(View row, int id) {
        return text(row.findViewById(id));
    }
}
