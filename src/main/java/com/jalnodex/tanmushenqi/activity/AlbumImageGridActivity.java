/*
 * Lets the user pick one local image or video from MediaStore and returns its path and id to the
 * caller. The "local_ispic" extra chooses images (the default) or videos. Loading refills picList,
 * the same list the PicAdapter was built on. Tapping a cell returns local_path, local_id and
 * local_ispic with RESULT_OK. While the screen is resumed, a broadcast receiver reloads the list
 * on media mount and scanner events.
 */
package com.jalnodex.tanmushenqi.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.jalnodex.tanmushenqi.R;
import com.jalnodex.tanmushenqi.adapter.PicAdapter;
import com.jalnodex.tanmushenqi.bean.PicInfo;
import com.hjq.toast.ToastUtils;

import java.io.File;
import java.util.ArrayList;

@SuppressLint({"ShowToast", "NewApi"})
public class AlbumImageGridActivity extends BaseActivity {
    // True loads images and false loads videos; the value is also sent back in the result.
    private boolean isPicture;

    private GridView gridView;

    // The adapter holds this same list, so the loaders clear and refill it in place rather than
    // replacing it.
    private ArrayList<PicInfo> picList = new ArrayList<PicInfo>();
    private PicAdapter adapter;

    // Non-null only between onResume, which registers it, and onPause, which unregisters it and
    // nulls it.
    private BroadcastReceiver mediaReceiver = null;

    private void findById() {
        toolbar_title.setText(R.string.recorder_local_pictrue);
        toolbar_iv_left.setVisibility(View.VISIBLE);

        gridView = (GridView) findViewById(R.id.multifile_gridview);

        adapter = new PicAdapter(AlbumImageGridActivity.this, picList);
        gridView.setAdapter(adapter);
    }

    // Clears the list first, so a null cursor or a query exception shows a toast and leaves the
    // grid empty. Rows come newest-modified first.
    private void loadImages() {
        picList.clear();
        Cursor cursor = null;
        try {
            ContentResolver contentResolver = getContentResolver();
            cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null,
                    MediaStore.Images.Media.DATE_MODIFIED + " desc ");
            if (cursor == null) {
                ToastUtils.show(R.string.recorder_not_found_pictures);
                return;
            }
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            ToastUtils.show(R.string.recorder_not_found_pictures);
            return;
        }
        // moveToFirst is false for an empty result, which leaves the list empty with no toast.
        if (cursor.moveToFirst()) {
            do {
                int id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE));
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));

                // Rows whose DATA path is empty, missing on disk, or a directory are skipped. For
                // example, a deleted photo still indexed in MediaStore does not appear.
                if (TextUtils.isEmpty(path) || !new File(path).exists() || new File(path).isDirectory())
                    continue;
                // false marks an image, and images carry a duration of 0.
                PicInfo pi = new PicInfo(false, id, path, size, 0);
                picList.add(pi);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    // Same flow as loadImages against the video table. The Images.Media column constants used here
    // resolve to shared MediaColumns names, which video rows also have.
    private void loadVideos() {
        picList.clear();
        Cursor cursor = null;
        try {
            ContentResolver contentResolver = getContentResolver();
            cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null,
                    MediaStore.Images.Media.DATE_MODIFIED + " desc ");
            if (cursor == null) {
                ToastUtils.show(R.string.recorder_not_found_pictures);
                return;
            }
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            ToastUtils.show(R.string.recorder_not_found_pictures);
            return;
        }

        if (cursor.moveToFirst()) {
            do {
                int id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE));
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                int duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                // The size stays a long, so files over 2 GB keep their real value.
                long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));

                // Every video row is added without the path check, with true marking a video and
                // carrying its duration.
                PicInfo pi = new PicInfo(true, id, path, size, duration);
                picList.add(pi);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    private void setItemClickListener() {
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Reads from the adapter's current list, which after a receiver reload is the
                // refreshed picList.
                PicInfo info = adapter.getItems().get(position);
                Intent data = new Intent();
                data.putExtra("local_path", info.getLocalPath());
                data.putExtra("local_id", info.getID());
                data.putExtra("local_ispic", isPicture);
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_gridview);
        isPicture = getIntent().getBooleanExtra("local_ispic", true);

        if (isPicture) {
            // Loading happens before findById, so the adapter is created over an already filled
            // list and needs no notify.
            loadImages();
        } else {
            loadVideos();
        }

        findById();
        setItemClickListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        int count = picList.size();
        // Clears and notifies only when the list holds items, then drops the references.
        if (gridView != null && picList != null && count > 0) {
            picList.clear();
            adapter.notifyDataSetChanged();
            gridView = null;
            picList = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mediaReceiver != null) {
            unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter(
                Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        // These media broadcasts carry a file: data URI. An IntentFilter with no scheme matches
        // only intents without data, so this line is needed for the receiver to fire.
        intentFilter.addDataScheme("file");
        // A new receiver is created on each resume, matching the unregister in onPause.
        mediaReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    if (isPicture) {
                        loadImages();
                    } else {
                        loadVideos();
                    }
                    // Passes the same list reference back to the adapter; setItems then notifies
                    // so the grid redraws.
                    adapter.setItems(picList);
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.show(R.string.recorder_not_found_pictures);
                }
            }
        };
        registerReceiver(mediaReceiver, intentFilter);
    }


}
