/*
 * Popup listing the saved libraries. Their names are kept as a JSON string array in shared
 * preferences, and each name is a folder under AppConfig.libraryDir holding an info file. Each
 * showAtLocation reloads the list from disk. Tapping a row passes its LibraryInfo to the listener.
 * The delete button asks for confirmation, then notifies the listener, removes the row, deletes
 * the folder and rewrites the stored array. Row positions are used as indexes into both the
 * adapter and the stored array, so the two must stay in the same order.
 */
package com.jalnodex.tanmushenqi.view.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.alibaba.fastjson.JSON;
import com.jalnodex.tanmushenqi.R;
import com.jalnodex.tanmushenqi.adapter.LibraryAdapter;
import com.jalnodex.tanmushenqi.adapter.base.BaseListAdapter;
import com.jalnodex.tanmushenqi.application.AppConfig;
import com.jalnodex.tanmushenqi.bean.LibraryInfo;
import com.jalnodex.tanmushenqi.recorder.FileUtils;
import com.jalnodex.tanmushenqi.recorder.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LibraryListPopup extends BasePopup {
    private ImageView closeButton;

    private ListView libraryList;

    private LibraryAdapter adapter;

    private List<LibraryInfo> libraries;

    private ShareMenuPopup optionsPopup;

    private LibraryActionListener listener;

    /**
     * Position of the row last tapped or chosen for deletion; -1 until then.
     */
    private int selectedIndex = -1;
    protected SharedPreferences prefs;

    public LibraryListPopup(Context activity, LibraryActionListener listener) {
        super((Activity) activity, R.layout.library_list_popup_layout);
        // prefs must be set before anything reads the stored library names.
        prefs = this.activity.getSharedPreferences("xml_marquee", Context.MODE_PRIVATE);

        this.listener = listener;

        initViews();
        initListeners();
    }

    private void initViews() {
        closeButton = (ImageView) contentView.findViewById(R.id.popup_right_close);
        libraryList = (ListView) contentView.findViewById(R.id.library_list_view);
        // libraries is still null here; rows appear only once loadLibraries runs from
        // showAtLocation.
        adapter = new LibraryAdapter(activity, libraries);
        libraryList.setAdapter(adapter);
    }

    private void loadLibraries() {
        String libJsonString = this.prefs.getString("json_library_list", "");
        List<String> libList = JSON.parseArray(libJsonString, String.class);
        // A missing or unparsable stored value yields an empty list, so the adapter is cleared.
        if (libList == null || libList.size() == 0) {
            libraries = new ArrayList<LibraryInfo>();
        } else {
            libraries = new ArrayList<LibraryInfo>();
            for (String current : libList) {
                // Each name maps to the folder libraryDir + name, whose info file is parsed into
                // LibraryInfo. One entry is added per name in stored order, which keeps adapter
                // positions equal to array indexes.
                String infoJson = FileUtils.readFile(AppConfig.libraryDir + current + "/" + AppConfig.infoFileName);
                LibraryInfo info = JSON.parseObject(infoJson, LibraryInfo.class);
                // A name whose info file is gone still gets a plain row in the first background
                // colour, so positions keep matching the stored array and the row can be deleted.
                if (info == null) {
                    info = new LibraryInfo();
                    info.setBgColor(MarqueeSettingsDialog.BG_COLORS[0]);
                }
                // 3: local picture, 2: local video, 1: downloaded video
                int type = 0;
                // A picture wins over a video, which wins over a positive video id. Example:
                // localPic "a.jpg" with localVedio also set gives type 3, and only localPic is
                // rewritten, to libraryDir + name + "/a.jpg".
                if (!TextUtils.isEmpty(info.getLocalPic())) {
                    type = 3;
                } else if (!TextUtils.isEmpty(info.getLocalVedio())) {
                    type = 2;
                } else if (info.getVedioID() > 0) {
                    type = 1;
                }
                info.setBgType(type);

                if (!TextUtils.isEmpty(info.getLocalThumbnail())) {
                    info.setLocalThumbnail(AppConfig.libraryDir + current + "/" + info.getLocalThumbnail());
                }

                if (type == 3) {
                    info.setLocalPic(AppConfig.libraryDir + current + "/" + info.getLocalPic());
                } else if (type == 2) {
                    info.setLocalVedio(AppConfig.libraryDir + current + "/" + info.getLocalVedio());
                } else if (type == 1) {
                    // Type 1 has no file inside the library folder; its path is built under
                    // AppConfig.videoDir from the video id and download URL.
                    info.setLocalVedio(AppConfig.videoDir + UiUtils.buildFileName(info.getVedioID(), info.getDownloadUrl()));
                }

                libraries.add(info);
            }
        }

        adapter.setItems(libraries);
        adapter.notifyDataSetInvalidated();
    }

    private void initListeners() {
        // A tap above the panel closes the popup.
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int top = contentView.findViewById(R.id.right_content)
                        .getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < top) {
                        // A finger lifted above the panel's top acts like the close button and
                        // dismisses the popup.
                        closeButton.performClick();
                    }
                }
                return true;
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LibraryListPopup.this.dismiss();
            }
        });
        libraryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedIndex = position;
                if (listener != null) {
                    // Reads the item from the adapter's current list at the tapped position.
                    listener.onSelect(adapter.getItems().get(selectedIndex));
                }
            }
        });
        adapter.setOnItemChildClickListener(R.id.library_list_item_delete_button, new BaseListAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(View parentView, View childView, Integer position, Object data) {
                selectedIndex = position;
                showDeleteDialog();
            }
        });
        // The first option row passes the selected item to the listener. Any dismissal clears the
        // adapter's highlighted row.
        optionsPopup = new ShareMenuPopup(activity, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                optionsPopup.dismiss();
                int viewId = v.getId();
                if (viewId == R.id.share_menu_first_layout && listener != null) {
                    listener.onSelect(adapter.getItems().get(selectedIndex));
                }
            }
        });
        optionsPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                adapter.setSelectedPosition(-1);
            }
        });

    }

    private void showDeleteDialog() {
        AlertDialog.Builder builder = UiUtils.createAlertDialog(activity);
        // Order matters: the listener gets the item before the adapter drops it, and the same
        // selectedIndex then removes the folder and the entry from the re-read stored array.
        builder.setMessage(R.string.confirm_remove_marquee).setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onDelete(adapter.getItems().get(selectedIndex));
                }
                adapter.removeItem(selectedIndex);
                List<String> libList = JSON.parseArray(prefs.getString("json_library_list", ""), String.class);
                if (libList == null) {
                    libList = new ArrayList<>();
                }
                File libDir = new File(AppConfig.libraryDir + libList.get(selectedIndex));
                FileUtils.deleteFile(libDir, activity);
                libList.remove(selectedIndex);
                // commit writes synchronously, so the next loadLibraries sees the shortened list.
                prefs.edit().putString("json_library_list", JSON.toJSONString(libList)).commit();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        // Reloads after the window is shown, so deletions or new libraries saved since the last
        // show appear.
        loadLibraries();
    }

    public void onViewClick(View view) {
    }

    /**
     * Callbacks to the popup's owner: onSelect for a tapped row or the first option row, onDelete
     * after the user confirms and before the item is removed.
     */
    public interface LibraryActionListener {
        void onSelect(LibraryInfo info);

        void onDelete(LibraryInfo info);
    }

}
