/*
 * Builds and runs a popup for marquee settings: speed, text size, text colour, flashing, scroll
 * direction and the backdrop. The backdrop can be a background colour, a server video, or a local
 * video or picture. Each change goes at once to a MarqueeListener, and the dialog keeps the chosen
 * indices and source type so it can save the setup into a library folder on disk. The host calls
 * restoreState after creating the dialog to load the current setup, which also starts the server
 * video request. The local list is stored in SharedPreferences as JSON and always ends with one
 * trailing placeholder entry. Server downloads mark their rows through VideoDownloadListener and
 * append to a load record string that the next server list response reads back.
 */
package com.jalnodex.tanmushenqi.view.dialog;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.jalnodex.tanmushenqi.R;
import com.jalnodex.tanmushenqi.activity.AlbumImageGridActivity;
import com.jalnodex.tanmushenqi.adapter.ColorTagAdapter;
import com.jalnodex.tanmushenqi.adapter.VideoLocalAdapter;
import com.jalnodex.tanmushenqi.adapter.VideoServerAdapter;
import com.jalnodex.tanmushenqi.application.AppConfig;
import com.jalnodex.tanmushenqi.bean.LibraryInfo;
import com.jalnodex.tanmushenqi.bean.VideoLoadTagInfo;
import com.jalnodex.tanmushenqi.bean.VideoLocalInfo;
import com.jalnodex.tanmushenqi.bean.VideoServerInfo;
import com.jalnodex.tanmushenqi.openudid.OpenUdid;
import com.jalnodex.tanmushenqi.recorder.FileUtils;
import com.jalnodex.tanmushenqi.recorder.HttpCallback;
import com.jalnodex.tanmushenqi.recorder.HttpUtils;
import com.jalnodex.tanmushenqi.recorder.Permissions;
import com.jalnodex.tanmushenqi.recorder.StringDecoder;
import com.jalnodex.tanmushenqi.recorder.UiUtils;
import com.jalnodex.tanmushenqi.view.HorizontalListView;
import com.jalnodex.tanmushenqi.view.RoundProgressBar;
import com.hjq.toast.ToastUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Progress;
import com.lzy.okserver.OkDownload;
import com.lzy.okserver.download.DownloadListener;
import com.lzy.okserver.download.DownloadTask;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 滚动条设置弹框
 */
public class MarqueeSettingsDialog extends BasePopup {
    /**
     * Callbacks through which the host applies each setting as it changes; the dialog itself draws
     * no marquee and only tracks indices and selection state.
     */
    public interface MarqueeListener {
        /**
         * Called from dismiss when notifyOnDismiss is set; the confirm button dismisses first, so
         * this arrives before onClick.
         */
        void onDismissed();

        /**
         * Receives the confirm view after the dialog has already been dismissed.
         */
        void onClick(View view);

        /**
         * Receives a value from SPEED_VALUES, not an index: the default index 5 sends 20, and
         * pause sends 0.
         */
        void onSpeedChanged(int speed);

        /**
         * Receives a value from SIZE_VALUES: the default index 4 sends 220.
         */
        void onSizeChanged(int size);

        /**
         * Receives the COLORS string at the tapped position, exactly as stored in the array.
         */
        void onColorChanged(String color);

        /**
         * Receives the flag after it has been flipped, so true means flashing is now on.
         */
        void onFlashChanged(boolean isFlash);

        /**
         * True after the left button is tapped and false after the right one; a tap on the side
         * already chosen sends nothing.
         */
        void onDirectionChanged(boolean portrait);

        /**
         * Receives a BG_COLORS string; also fired with BG_COLORS[0] when the selected local entry
         * is deleted.
         */
        void onBgColorChanged(String color);

        /**
         * videoType is the source type: 1 for server, 2 for local video, 3 for local picture. A
         * server row with VID 1 can be chosen before it has loaded, so its path may then be the
         * empty string set by loadServerVideos.
         */
        void onVideoSelected(int videoType, int videoId, String videoPath);
    }

    /**
     * Parallel to speedLabels: the same index picks the label shown and the value sent, e.g. index
     * 7 shows "4.0x" and sends 80. Index 0 is the value that pause sends.
     */
    public static int[] SPEED_VALUES = new int[]{0, 2, 5, 10, 15, 20, 50, 80, 110, 140};
    /**
     * Parallel to sizeLabels (nine entries each), e.g. index 0 shows "0.1x" and sends 20.
     */
    public static int[] SIZE_VALUES = new int[]{20, 70, 120, 170, 220, 240, 260, 280, 300};
    /**
     * restoreState matches these with equals, so only an exact string from this array selects a
     * swatch.
     */
    public static String[] COLORS = new String[]{"#99FE02", "#FFFFFF", "#00FFFF", "#FF0000", "#FFFF00", "#FF33FF", "33FF66", "#3333FF", "#6600FF", "#000000"};
    /**
     * Index 0 is the save fallback when no background colour is stored, and it is reselected after
     * the selected local entry is deleted.
     */
    public static String[] BG_COLORS = new String[]{"#000000", "#6600FF", "#99FE02", "#00FFFF", "#FF0000", "#FFFF00", "FF33FF", "#33FF66", "#3333FF", "#FFFFFF"};

    /**
     * Gates the onDismissed callback in dismiss; it starts out true.
     */
    private boolean notifyOnDismiss = true;

    /**
     * Index 0 is "0", reached by stepping down or by pause; index 5, "1.0x", is the middle value
     * that the centre button and the highlight thresholds use.
     */
    private String[] speedLabels = new String[]{"0", "0.1x", "0.2x", "0.4x", "0.8x", "1.0x", "2.0x", "4.0x", "8.0x", "10.0x"};
    private String[] sizeLabels = new String[]{"0.1x", "0.2x", "0.4x", "0.8x", "1.0x", "2.0x", "4.0x", "8.0x", "10.0x"};

    /**
     * Index into SPEED_VALUES and speedLabels, kept between 0 and 9 by the step buttons; save
     * writes this index, not the speed value.
     */
    private int speedIndex = 5;
    /**
     * Index into SIZE_VALUES and sizeLabels, kept between 0 and 8; 4 is the middle value.
     */
    private int sizeIndex = 4;
    /**
     * Speed index stored when pause is turned on, so that turning pause off goes back to it.
     */
    private int savedSpeedIndex;

    private boolean flashOn;
    /**
     * True means portrait (the left button); save writes direction 0 for portrait and 1 for
     * landscape.
     */
    private boolean portrait;

    /**
     * Null until the server response is parsed; saving a server source with VID 1 reads the first
     * entry of this list.
     */
    private List<VideoServerInfo> serverVideos;
    /**
     * Local entries stored under json_video_local; the last entry is the placeholder that
     * addLocalVideo inserts in front of.
     */
    private List<VideoLocalInfo> localVideos;

    /**
     * Holds the task built by the most recent download confirmation; each new confirmation
     * replaces it.
     */
    private DownloadTask downloadTask;

    /**
     * The "xml_marquee" preference file: the local list, the library list, the download record,
     * and the paths and colours that saving reads back.
     */
    private SharedPreferences prefs;

    private ImageView closeView;
    private TextView speedSlowView;
    private TextView speedValueView;
    private TextView speedFastView;
    private TextView sizeDownView;
    private TextView sizeValueView;
    private TextView sizeUpView;
    private TextView flashView;
    private TextView portraitView;
    private TextView landscapeView;
    private TextView pauseView;
    private TextView confirmView;
    private TextView saveView;

    private HorizontalListView colorList;
    private HorizontalListView bgColorList;
    private HorizontalListView videoList;
    private HorizontalListView localList;

    private LinearLayout videoContainer;
    private LinearLayout localContainer;

    private ProgressDialog progressDialog;

    private MarqueeListener listener;

    /**
     * Needed before the trailing local entry is tapped, because the action menu is shown at this
     * view.
     */
    private View anchorView;
    private ActionMenuPopup actionMenu;

    private ColorTagAdapter colorAdapter;
    private ColorTagAdapter bgColorAdapter;
    private VideoServerAdapter videoAdapter;
    private VideoLocalAdapter localAdapter;

    /**
     * Position picked for deletion by a tap on a missing file or by a long press, and later read
     * by the confirm handlers.
     */
    private int pendingLocalIndex = 0;

    // 0 = background colour, 1 = server video, 2 = local video, 3 = local picture
    private int sourceType;
    /**
     * Server VID restored by restoreState, reselected once the asynchronous server list arrives.
     */
    private int selectedVid;

    /**
     * Order matters: prefs must exist before initViews reads json_video_local, and views must be
     * found before bindListeners attaches handlers to them.
     */
    public MarqueeSettingsDialog(Context context, MarqueeListener listener) {
        super((Activity) context, R.layout.popup_marquee_settings);
        prefs = activity.getSharedPreferences("xml_marquee", Context.MODE_PRIVATE);
        this.listener = listener;
        initViews();
        bindListeners();
    }

    /**
     * Looks up every control in the inherited contentView, connects the four horizontal lists to
     * their adapters and builds the action menu for adding local items.
     */
    private void initViews() {
        closeView = (ImageView) contentView.findViewById(R.id.close_marquee);
        speedSlowView = (TextView) contentView.findViewById(R.id.speed_slow);
        speedValueView = (TextView) contentView.findViewById(R.id.speed_value);
        speedFastView = (TextView) contentView.findViewById(R.id.speed_fast);
        sizeDownView = (TextView) contentView.findViewById(R.id.size_down);
        sizeValueView = (TextView) contentView.findViewById(R.id.size_value);
        sizeUpView = (TextView) contentView.findViewById(R.id.size_up);
        flashView = (TextView) contentView.findViewById(R.id.marquee_flash);
        portraitView = (TextView) contentView.findViewById(R.id.direction_left);
        landscapeView = (TextView) contentView.findViewById(R.id.direction_right);
        pauseView = (TextView) contentView.findViewById(R.id.pause);
        confirmView = (TextView) contentView.findViewById(R.id.complish);
        saveView = (TextView) contentView.findViewById(R.id.save_library);

        colorList = (HorizontalListView) contentView.findViewById(R.id.color_list);
        bgColorList = (HorizontalListView) contentView.findViewById(R.id.bg_color_list);
        videoList = (HorizontalListView) contentView.findViewById(R.id.video_list);
        localList = (HorizontalListView) contentView.findViewById(R.id.local_list);

        videoContainer = (LinearLayout) contentView.findViewById(R.id.server_container);
        localContainer = (LinearLayout) contentView.findViewById(R.id.local_container);

        // Both colour lists show the fixed arrays; their adapter positions match the COLORS and
        // BG_COLORS indices used in restoreState.
        colorAdapter = new ColorTagAdapter(activity, Arrays.asList(COLORS));
        colorList.setAdapter(colorAdapter);
        bgColorAdapter = new ColorTagAdapter(activity, Arrays.asList(BG_COLORS));
        bgColorList.setAdapter(bgColorAdapter);
        // serverVideos is still null here, so the server list starts with no items until
        // loadServerVideos calls setItems.
        videoAdapter = new VideoServerAdapter(activity, serverVideos);
        videoList.setAdapter(videoAdapter);
        videoContainer.setVisibility(View.VISIBLE);

        // A null or empty result from the stored JSON is replaced by a one-entry list holding only
        // the placeholder, so the list always has an entry to tap for adding.
        localVideos = JSON.parseArray(prefs.getString("json_video_local", ""), VideoLocalInfo.class);
        if (localVideos == null || localVideos.size() == 0) {
            localVideos = new ArrayList<>();
            localVideos.add(new VideoLocalInfo(false, 0, true, ""));
        }
        localAdapter = new VideoLocalAdapter(activity, localVideos);
        localList.setAdapter(localAdapter);
        localContainer.setVisibility(View.VISIBLE);

        // The menu closes itself before handling a tap; both items request the storage permissions
        // and then open the album grid, with local_ispic telling it whether to pick pictures or
        // videos.
        actionMenu = new ActionMenuPopup(activity, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionMenu.dismiss();
                switch (v.getId()) {
                    case R.id.ac_menu_video: {
                        Acp acp = Acp.getInstance(activity);
                        AcpOptions.Builder optionsBuilder = new AcpOptions.Builder();
                        optionsBuilder.setPermissions(Permissions.storagePermissions);
                        optionsBuilder.setRationalMsg(activity.getString(R.string.ac_rationale));
                        optionsBuilder.setDeniedMsg(activity.getString(R.string.ac_refuse));
                        // The onGranted callback starts the album screen with request code 101; the result
                        // goes back to the activity's onActivityResult, not to this dialog.
                        acp.request(optionsBuilder.build(), new AcpListener() {
                            @Override
                            public void onGranted() {
                                Intent intent = new Intent(activity, AlbumImageGridActivity.class);
                                intent.putExtra("local_ispic", false);
                                activity.startActivityForResult(intent, 101);
                            }

                            // The onDenied callback, which receives a list of permission strings, does
                            // nothing, and the menu is already closed.
                            @Override
                            public void onDenied(List<String> deniedPermissions) {
                            }
                        });
                        break;
                    }
                    // Same flow as the video item, but local_ispic is true.
                    case R.id.ac_menu_pic: {
                        Acp acp = Acp.getInstance(activity);
                        AcpOptions.Builder optionsBuilder = new AcpOptions.Builder();
                        optionsBuilder.setPermissions(Permissions.storagePermissions);
                        optionsBuilder.setRationalMsg(activity.getString(R.string.ac_rationale));
                        optionsBuilder.setDeniedMsg(activity.getString(R.string.ac_refuse));
                        acp.request(optionsBuilder.build(), new AcpListener() {
                            @Override
                            public void onGranted() {
                                Intent intent = new Intent(activity, AlbumImageGridActivity.class);
                                intent.putExtra("local_ispic", true);
                                activity.startActivityForResult(intent, 101);
                            }

                            @Override
                            public void onDenied(List<String> deniedPermissions) {
                            }
                        });
                        break;
                    }
                }
            }
        });
    }

    /**
     * Posts the common parameters plus a timestamp and a token to TMGetItem.ashx, then parses the
     * answer into serverVideos, marks which videos are already on disk, and reselects the restored
     * server video.
     */
    private void loadServerVideos() {
        long currentTimeMillis = new Date().getTime();
        Map<String, String> paramsMerged = HttpUtils.buildCommonParams(activity);
        // The same millisecond value goes into both the timestamp field and the token input.
        paramsMerged.put("timestamp", currentTimeMillis + "");
        // The token is made by StringDecoder.decodeParts from the timestamp string and the
        // OpenUdid value.
        paramsMerged.put("token", StringDecoder.decodeParts(currentTimeMillis + "", OpenUdid.getOpenUdid()));
        HttpUtils.post("TMGetItem.ashx", paramsMerged, new HttpCallback() {
            @Override
            public void onResult(String result) {
                try {
                    // The -999 default stays if the JSON cannot be parsed, so the block that marks
                    // and selects rows below is skipped.
                    int resultCode = -999;

                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // A response without a code field counts as 1, which passes the resultCode
                        // > 0 check.
                        resultCode = jsonObject.optInt("code", 1);
                        String resultStr = jsonObject.optString("result");
                        serverVideos = JSON.parseArray(resultStr, VideoServerInfo.class);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (resultCode > 0) {
                        // The record is one string of saved paths, each after a "|" (e.g.
                        // "|dir/a.mp4|dir/b.mp4"), written by VideoDownloadListener; a plain
                        // contains test finds a path in it.
                        String videoLoadRecord = prefs.getString("marquee_video_load_record", "");
                        for (VideoServerInfo serverVideo : serverVideos) {
                            // This must build the same path that confirmDownload gives as the
                            // download target, or a finished download would not be recognised
                            // here.
                            String videoPath = AppConfig.videoDir + UiUtils.buildFileName(serverVideo.getVID(), serverVideo.getVedio());
                            if (videoLoadRecord.contains(videoPath)) {
                                // Loaded rows get their local path, which the video list's click
                                // handler passes on to onVideoSelected.
                                serverVideo.setHasLoad(true);
                                serverVideo.setVideoPath(videoPath);
                            } else {
                                serverVideo.setHasLoad(false);
                                serverVideo.setVideoPath("");
                            }
                        }
                        // The adapter gets the rows after they are marked, so loaded state shows
                        // on first draw.
                        videoAdapter.setItems(serverVideos);
                        // Runs only if restoreState set source type 1; the row whose VID equals
                        // selectedVid is selected, and the other two lists are cleared.
                        if (sourceType == 1) {
                            bgColorAdapter.setSelectedPosition(-1);
                            localAdapter.setSelectedPosition(-1);
                            for (int i = 0; i < serverVideos.size(); i++) {
                                if (selectedVid == serverVideos.get(i).getVID()) {
                                    videoAdapter.setSelectedPosition(i);
                                    break;
                                }
                            }
                        }
                    }

                    // An empty or missing list hides the server section completely.
                    if (serverVideos == null || serverVideos.size() == 0) {
                        videoContainer.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Attaches every handler: the step buttons move indices within their arrays and report the
     * matching value, and the four lists share one selection rule. Choosing a background colour, a
     * server video or a local item clears the selection in the other two backdrop lists and sets
     * sourceType.
     */
    private void bindListeners() {
        // A touch released above the top of tv_motion_title closes the dialog, e.g. with that
        // title at y=400, releasing at y=120 triggers the close button.
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int motionTop = contentView.findViewById(R.id.tv_motion_title).getTop();
                int touchY = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (touchY < motionTop) {
                        closeView.performClick();
                    }
                }
                // Returning true consumes every touch on the content view, not only releases above
                // the title.
                return true;
            }
        });

        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The slow button is highlighted even when already at index 0, but then neither the label
        // nor the listener changes.
        speedSlowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                speedSlowView.setSelected(true);
                speedValueView.setSelected(false);
                speedFastView.setSelected(false);

                if (speedIndex <= 0) {
                    return;
                }
                speedIndex--;
                speedValueView.setText(speedLabels[speedIndex]);

                if (listener != null) {
                    listener.onSpeedChanged(SPEED_VALUES[speedIndex]);
                }
            }
        });

        // The centre button returns to index 5 and also clears the pause highlight; when already
        // at 5 it only updates the highlights.
        speedValueView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                speedSlowView.setSelected(false);
                speedValueView.setSelected(true);
                speedFastView.setSelected(false);
                pauseView.setSelected(false);

                if (speedIndex == 5) {
                    return;
                }
                speedIndex = 5;
                speedValueView.setText(speedLabels[speedIndex]);

                if (listener != null) {
                    listener.onSpeedChanged(SPEED_VALUES[speedIndex]);
                }
            }
        });

        // Stops at the last index, 9 ("10.0x", value 140); at that limit the click only updates
        // the highlights.
        speedFastView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                speedSlowView.setSelected(false);
                speedValueView.setSelected(false);
                speedFastView.setSelected(true);
                pauseView.setSelected(false);

                if (speedIndex >= speedLabels.length - 1) {
                    return;
                }
                speedIndex++;
                speedValueView.setText(speedLabels[speedIndex]);

                if (listener != null) {
                    listener.onSpeedChanged(SPEED_VALUES[speedIndex]);
                }
            }
        });

        // Steps down toward index 0 ("0.1x", value 20).
        sizeDownView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sizeDownView.setSelected(true);
                sizeValueView.setSelected(false);
                sizeUpView.setSelected(false);

                if (sizeIndex <= 0) {
                    return;
                }
                sizeIndex--;
                sizeValueView.setText(sizeLabels[sizeIndex]);

                if (listener != null) {
                    listener.onSizeChanged(SIZE_VALUES[sizeIndex]);
                }
            }
        });

        // Pause toggles between speed 0 and the speed saved when it was turned on; its own
        // selected state records which mode is active.
        pauseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning pause off restores savedSpeedIndex and highlights slow, centre or fast
                // by comparing it with 5.
                if (pauseView.isSelected()) {
                    pauseView.setSelected(false);
                    speedIndex = savedSpeedIndex;
                    if (speedIndex < 5) {
                        speedSlowView.setSelected(true);
                        speedValueView.setSelected(false);
                        speedFastView.setSelected(false);
                    } else if (speedIndex > 5) {
                        speedSlowView.setSelected(false);
                        speedValueView.setSelected(false);
                        speedFastView.setSelected(true);
                    } else {
                        speedSlowView.setSelected(false);
                        speedValueView.setSelected(true);
                        speedFastView.setSelected(false);
                    }
                } else {
                    // If the speed is already 0 there is nothing to pause: nothing is saved, pause
                    // stays unhighlighted and no callback fires.
                    if (speedIndex <= 0) {
                        return;
                    }
                    speedSlowView.setSelected(false);
                    speedValueView.setSelected(false);
                    speedFastView.setSelected(false);
                    pauseView.setSelected(true);
                    savedSpeedIndex = speedIndex;
                    speedIndex = 0;
                }
                // Example: at index 7, pause saves 7, shows "0" and sends 0; a second tap restores
                // 7, highlights fast, shows "4.0x" and sends 80.
                speedValueView.setText(speedLabels[speedIndex]);

                if (listener != null) {
                    listener.onSpeedChanged(SPEED_VALUES[speedIndex]);
                }
            }
        });

        // Returns size to index 4 ("1.0x", value 220); when already there only the highlights
        // change.
        sizeValueView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sizeDownView.setSelected(false);
                sizeValueView.setSelected(true);
                sizeUpView.setSelected(false);

                if (sizeIndex == 4) {
                    return;
                }
                sizeIndex = 4;
                sizeValueView.setText(sizeLabels[sizeIndex]);

                if (listener != null) {
                    listener.onSizeChanged(SIZE_VALUES[sizeIndex]);
                }
            }
        });

        // Stops at index 8 ("10.0x", value 300).
        sizeUpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sizeDownView.setSelected(false);
                sizeValueView.setSelected(false);
                sizeUpView.setSelected(true);

                if (sizeIndex >= sizeLabels.length - 1) {
                    return;
                }
                sizeIndex++;
                sizeValueView.setText(sizeLabels[sizeIndex]);

                if (listener != null) {
                    listener.onSizeChanged(SIZE_VALUES[sizeIndex]);
                }
            }
        });

        // Every tap flips the flag and reports it, so two taps send true and then false.
        flashView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flashOn = !flashOn;
                if (flashOn) {
                    flashView.setSelected(true);
                } else {
                    flashView.setSelected(false);
                }

                if (listener != null) {
                    listener.onFlashChanged(flashOn);
                }
            }
        });

        // Only a real change from landscape to portrait sets the state and calls the listener.
        portraitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (portrait) {
                    return;
                }
                portrait = true;
                portraitView.setSelected(true);
                landscapeView.setSelected(false);

                if (listener != null) {
                    listener.onDirectionChanged(portrait);
                }
            }
        });

        // Mirror of the portrait button: acts only when portrait is currently chosen.
        landscapeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!portrait) {
                    return;
                }
                portrait = false;
                portraitView.setSelected(false);
                landscapeView.setSelected(true);

                if (listener != null) {
                    listener.onDirectionChanged(portrait);
                }
            }
        });

        // Tapping the swatch already selected does nothing; the choice only goes to the listener,
        // since save reads the colour from prefs under marquee_color.
        colorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (colorAdapter.getSelectedPosition() == position) {
                    return;
                }
                colorAdapter.setSelectedPosition(position);
                if (listener != null) {
                    listener.onColorChanged(colorAdapter.getItems().get(position));
                }
            }
        });

        // Choosing a background colour clears both video lists; sourceType becomes 0 only when a
        // listener is attached.
        bgColorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (bgColorAdapter.getSelectedPosition() == position) {
                    return;
                }
                bgColorAdapter.setSelectedPosition(position);
                videoAdapter.setSelectedPosition(-1);
                localAdapter.setSelectedPosition(-1);
                if (listener != null) {
                    sourceType = 0;
                    listener.onBgColorChanged(bgColorAdapter.getItems().get(position));
                }
            }
        });

        // VID 1 and loaded rows are chosen at once; other rows ask to download, unless a download
        // is already marking them as loading.
        videoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (videoAdapter.getSelectedPosition() == position) {
                    return;
                }
                VideoServerInfo videoServerInfo = videoAdapter.getItems().get(position);
                // VID 1 needs no download here: its path may be empty, and save gets its thumbnail
                // from the row's picture address.
                if (videoServerInfo.getVID() == 1 || videoServerInfo.isHasLoad()) {
                    videoAdapter.setSelectedPosition(position);
                    localAdapter.setSelectedPosition(-1);
                    bgColorAdapter.setSelectedPosition(-1);
                    if (listener != null) {
                        sourceType = 1;
                        listener.onVideoSelected(sourceType, videoServerInfo.getVID(), videoServerInfo.getVideoPath());
                    }
                } else {
                    if (!videoServerInfo.isLoading()) {
                        confirmDownload(position);
                    }
                }
            }
        });

        // Checks in order: an entry whose file has gone offers deletion, tapping the selected
        // entry again does nothing, the placeholder opens the add menu, and any other entry
        // becomes the backdrop.
        localList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VideoLocalInfo videoLocalInfo = localAdapter.getItems().get(position);
                // The placeholder never counts as missing, whatever its path; a real entry whose
                // path no longer exists on disk is queued for deletion.
                if (!(videoLocalInfo.isAdd() || new File(videoLocalInfo.getVideoPath()).exists())) {
                    pendingLocalIndex = position;
                    confirmDeleteLocal();
                    return;
                }
                // The placeholder is exempt from the repeat check, so the add menu opens on every
                // tap.
                if ((!videoLocalInfo.isAdd() && localAdapter.getSelectedPosition() == position)) {
                    return;
                }
                if (videoLocalInfo.isAdd()) {
                    // anchorView comes from setAnchorView; the menu is placed at the bottom,
                    // centred horizontally.
                    actionMenu.showAtLocation(anchorView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                } else {
                    videoAdapter.setSelectedPosition(-1);
                    bgColorAdapter.setSelectedPosition(-1);
                    localAdapter.setSelectedPosition(position);
                    if (listener != null) {
                        // Pictures become source type 3 and videos 2; this is set only when a
                        // listener is attached.
                        if (videoLocalInfo.isPic()) {
                            sourceType = 3;
                        } else {
                            sourceType = 2;
                        }
                        listener.onVideoSelected(sourceType, videoLocalInfo.getVID(), videoLocalInfo.getVideoPath());
                    }
                }
            }
        });

        // A long press on an entry stores it and asks to delete; returning true keeps the normal
        // click from firing too. The placeholder is no entry and is never deleted.
        localList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (localAdapter.getItems().get(position).isAdd()) {
                    return false;
                }
                pendingLocalIndex = position;
                confirmDeleteLongPress();
                return true;
            }
        });

        // The dialog closes first, so onDismissed reaches the listener before onClick.
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });

        // Writes the current setup as a JSON info file in a new folder named library_<millis> and
        // appends that name to json_library_list; the colour and video sources add a thumbnail or
        // a copied media file.
        saveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final LibraryInfo libraryInfo = new LibraryInfo();
                // Portrait is stored as 0 and landscape as 1, the opposite of the boolean.
                libraryInfo.setDirection(portrait ? 0 : 1);
                // Speed and size are saved as indices into the arrays, not as the values sent to
                // the listener.
                libraryInfo.setSpeed(speedIndex);
                libraryInfo.setSize(sizeIndex);
                // The text colour, the old colour and the word come from prefs, with COLORS[0] and
                // the hello_everyone string as defaults.
                libraryInfo.setColor(prefs.getString("marquee_color", COLORS[0]));
                libraryInfo.setColorOld(prefs.getString("marquee_color_old", ""));
                libraryInfo.setIsFlash(flashOn ? 1 : 0);
                libraryInfo.setWord(prefs.getString("marquee_word", activity.getResources().getString(R.string.hello_everyone)));
                long time = System.currentTimeMillis();
                libraryInfo.setTime(time);
                // A null result from the stored list starts a new list; listJson is built now but
                // committed only after the files are written.
                List<String> libraryList = JSON.parseArray(prefs.getString("json_library_list", ""), String.class);
                if (libraryList == null) {
                    libraryList = new ArrayList<>();
                }
                // The same millisecond value names the folder and goes into the info's time, e.g.
                // 1700000000000 gives library_1700000000000.
                final String libName = "library_" + time;
                libraryList.add(libName);
                final String listJson = JSON.toJSONString(libraryList);
                final String dir = AppConfig.libraryDir + libName + "/";
                File dirFile = new File(dir);
                // The folder is created before the branches, so it exists even if a later step
                // stops before writing into it.
                if (!dirFile.exists()) {
                    dirFile.mkdirs();
                }
                // A colour backdrop needs no media file, so everything is written on the calling
                // thread and the toast shows at once.
                if (sourceType == 0) {
                    libraryInfo.setBgColor(prefs.getString("marquee_bg_color", BG_COLORS[0]));
                    FileUtils.writeFile(JSON.toJSONString(libraryInfo), dir + AppConfig.infoFileName);
                    prefs.edit().putString("json_library_list", listJson).commit();
                    ToastUtils.show(R.string.alert_save_success);
                } else if (sourceType == 1) {
                    // Without a selected server row (the list has not come, or no row has the
                    // stored VID) there is no address or cover to save, so nothing is saved.
                    if (videoAdapter.getSelectedPosition() < 0) {
                        return;
                    }
                    // The VID comes from prefs with 1 as default; the thumbnail file is named
                    // after it, e.g. 12.jpg.
                    final int vid = prefs.getInt("marquee_video_vid", 1);
                    final String thumbName = vid + ".jpg";
                    final String path;
                    // For VID 1 the image comes from the first server row's picture; for other
                    // VIDs from the stored video path.
                    if (vid == 1) {
                        path = serverVideos.get(0).getPic();
                    } else {
                        path = prefs.getString("marquee_video_path", "");
                    }
                    libraryInfo.setVedioID(vid);
                    // Reads the selected row of videoAdapter, which the check above makes sure of.
                    libraryInfo.setDownloadUrl(videoAdapter.getItems().get(videoAdapter.getSelectedPosition()).getVedio());
                    libraryInfo.setLocalThumbnail(thumbName);
                    progressDialog = UiUtils.showProgress(activity, R.string.alert_save, false);
                    // Loads the image at path as a bitmap; on a failed load only the progress
                    // dialog is closed, so no info file is written and the library list stays as
                    // it was.
                    Glide.with(activity).load(path).asBitmap().into(new SimpleTarget<Bitmap>() {

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            super.onLoadFailed(e, errorDrawable);
                            UiUtils.dismissDialog(progressDialog);
                        }

                        @Override
                        public void onResourceReady(final Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                            // Files are written off the UI thread in this order: thumbnail, info
                            // file, then the list commit, so the new name is listed only after its
                            // files are written; only the toast is posted back to the UI thread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    FileUtils.saveBitmap(bitmap, dir + thumbName);
                                    FileUtils.writeFile(JSON.toJSONString(libraryInfo), dir + AppConfig.infoFileName);
                                    prefs.edit().putString("json_library_list", listJson).commit();
                                    UiUtils.dismissDialog(progressDialog);
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ToastUtils.show(R.string.alert_save_success);
                                        }
                                    });
                                }
                            }).start();
                        }
                    });
                } else if (sourceType == 2) {
                    // The local video branch first asks for read and write storage permission; the
                    // onDenied callback does nothing, so a refusal saves nothing.
                    Acp acp = Acp.getInstance(activity);
                    AcpOptions.Builder optionsBuilder = new AcpOptions.Builder();
                    optionsBuilder.setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    acp.request(optionsBuilder.build(), new AcpListener() {
                        @Override
                        public void onGranted() {
                            String path = prefs.getString("marquee_video_path", "");
                            // The file name is the part after the last "/", and the thumbnail
                            // swaps the extension for .jpg: "dir/clip.mp4" gives "clip.mp4" and
                            // "clip.jpg", while a name with no dot keeps the full name as the
                            // thumbnail.
                            String fileName = path.substring(path.lastIndexOf("/") + 1);
                            String localThumbnail = fileName;
                            int index = fileName.lastIndexOf(".");
                            if (index >= 0) {
                                localThumbnail = fileName.substring(0, index) + ".jpg";
                            }
                            libraryInfo.setLocalThumbnail(localThumbnail);
                            libraryInfo.setLocalVedio(fileName);
                            // The stored local VID defaults to 0 here, unlike the server branch,
                            // which defaults to 1.
                            libraryInfo.setVedioID(prefs.getInt("marquee_video_vid", 0));
                            progressDialog = UiUtils.showProgress(activity, R.string.alert_save, false);
                            final String thumbCopy = localThumbnail;
                            final String videoPath = path;
                            final String videoName = fileName;
                            // Loads a bitmap from the video path for the thumbnail; only if that
                            // succeeds is the video copied into the library folder with the info
                            // file.
                            Glide.with(activity).load(path).asBitmap().into(new SimpleTarget<Bitmap>() {

                                @Override
                                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                    super.onLoadFailed(e, errorDrawable);
                                    UiUtils.dismissDialog(progressDialog);
                                }

                                @Override
                                public void onResourceReady(final Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            FileUtils.saveBitmap(bitmap, dir + thumbCopy);
                                            FileUtils.copyFile(videoPath, dir + videoName);
                                            FileUtils.writeFile(JSON.toJSONString(libraryInfo), dir + AppConfig.infoFileName);
                                            prefs.edit().putString("json_library_list", listJson).commit();
                                            UiUtils.dismissDialog(progressDialog);
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ToastUtils.show(R.string.alert_save_success);
                                                }
                                            });
                                        }
                                    }).start();
                                }
                            });
                        }

                        @Override
                        public void onDenied(List<String> deniedPermissions) {
                        }
                    });
                } else if (sourceType == 3) {
                    // Pictures need no bitmap decode: the file is copied under its own name, and
                    // the info file and list are written on a background thread.
                    Acp acp = Acp.getInstance(activity);
                    AcpOptions.Builder optionsBuilder = new AcpOptions.Builder();
                    optionsBuilder.setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    acp.request(optionsBuilder.build(), new AcpListener() {
                        @Override
                        public void onGranted() {
                            // The picture path comes from prefs under marquee_pic_path, and the
                            // copy keeps the name after the last "/".
                            final String picPath = prefs.getString("marquee_pic_path", "");
                            final String picName = picPath.substring(picPath.lastIndexOf("/") + 1);
                            libraryInfo.setLocalPic(picName);
                            libraryInfo.setVedioID(prefs.getInt("marquee_video_vid", 0));
                            progressDialog = UiUtils.showProgress(activity, R.string.alert_save, false);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    FileUtils.copyFile(picPath, dir + picName);
                                    FileUtils.writeFile(JSON.toJSONString(libraryInfo), dir + AppConfig.infoFileName);
                                    prefs.edit().putString("json_library_list", listJson).commit();
                                    UiUtils.dismissDialog(progressDialog);
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ToastUtils.show(R.string.alert_save_success);
                                        }
                                    });
                                }
                            }).start();
                        }

                        @Override
                        public void onDenied(List<String> deniedPermissions) {
                        }
                    });
                }
            }
        });
    }

    /**
     * Confirmation shown when a tapped local entry's file is gone; on confirm it removes
     * pendingLocalIndex, stores the remaining list and, if that position is the selected one,
     * falls back to the first background colour.
     */
    private void confirmDeleteLocal() {
        AlertDialog.Builder builder = UiUtils.createAlertDialog(activity);
        builder.setMessage(R.string.alert_delete_nofile)
                .setPositiveButton(R.string.alert_sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The item is removed first and the list stored at once, so the deletion
                        // holds even if the dialog is closed before anything else.
                        localAdapter.removeItem(pendingLocalIndex);
                        prefs.edit().putString("json_video_local", JSON.toJSONString(localAdapter.getItems())).commit();
                        if (pendingLocalIndex == localAdapter.getSelectedPosition()) {
                            localAdapter.setSelectedPosition(-1);
                            // Falling back to BG_COLORS[0] keeps a backdrop on screen once the
                            // shown local item is removed, and save then stores that colour.
                            bgColorAdapter.setSelectedPosition(0);
                            if (listener != null) {
                                sourceType = 0;
                                listener.onBgColorChanged(bgColorAdapter.getItems().get(0));
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Confirmation for a long press; on confirm it calls deleteSelectedLocal, which follows the
     * same steps as the missing-file case.
     */
    private void confirmDeleteLongPress() {
        AlertDialog.Builder builder = UiUtils.createAlertDialog(activity);
        builder.setMessage(R.string.alert_delete_long_press)
                .setPositiveButton(R.string.alert_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        deleteSelectedLocal();
                    }
                })
                .setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Asks whether to download the server video at position; on confirm it makes sure the video
     * folder exists and starts downloadTask to the same path that loadServerVideos checks in the
     * load record.
     */
    private void confirmDownload(final int position) {
        AlertDialog.Builder builder = UiUtils.createAlertDialog(activity);
        builder.setMessage(R.string.alert_download_bg)
                .setPositiveButton(R.string.alert_download, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        File dirFile = new File(AppConfig.videoDir);
                        if (!dirFile.exists()) {
                            dirFile.mkdirs();
                        }
                        VideoServerInfo videoServerInfo = videoAdapter.getItems().get(position);
                        String saveDir = AppConfig.videoDir;
                        String saveFileName = UiUtils.buildFileName(videoServerInfo.getVID(), videoServerInfo.getVedio());
                        // The tag carries the list position and the full target path, so the
                        // listener can update that row and record the path when done.
                        VideoLoadTagInfo tagInfo = new VideoLoadTagInfo(position, saveDir + saveFileName);
                        // A new task is built from the row's getVedio() address and replaces any
                        // earlier downloadTask; it receives saveFileName, saveDir and a
                        // VideoDownloadListener holding tagInfo.
                        downloadTask = OkDownload.request(videoServerInfo.getVedio(), OkGo.get(videoServerInfo.getVedio()));
                        downloadTask.fileName(saveFileName);
                        downloadTask.folder(saveDir);
                        downloadTask.save();
                        downloadTask.register(new VideoDownloadListener(tagInfo));
                        // The next call depends on whether the target file is already on disk:
                        // start when it is missing, restart when it is present.
                        if (!new File(saveDir, saveFileName).exists()) {
                            downloadTask.start();
                        } else {
                            downloadTask.restart();
                        }
                    }
                })
                .setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Removes the entry at pendingLocalIndex, so that position must be set by a tap or long press
     * first; the list is stored and the selection falls back to the first background colour if the
     * removed position was the selected one.
     */
    public void deleteSelectedLocal() {
        localAdapter.removeItem(pendingLocalIndex);
        prefs.edit().putString("json_video_local", JSON.toJSONString(localAdapter.getItems())).commit();
        if (pendingLocalIndex == localAdapter.getSelectedPosition()) {
            localAdapter.setSelectedPosition(-1);
            bgColorAdapter.setSelectedPosition(0);
            if (listener != null) {
                sourceType = 0;
                listener.onBgColorChanged(bgColorAdapter.getItems().get(0));
            }
        }
    }

    /**
     * Loads the host's current setup into the controls. Values are matched against the arrays; a
     * value with no match leaves the previous index or selection in place.
     */
    public void restoreState(final int speed, int size, String color, String bgColor, boolean isFlash, boolean portrait,
                             final int videoType, int videoId, String path) {
        // These are set before loadServerVideos so that its asynchronous response can reselect the
        // server row for source type 1.
        sourceType = videoType;
        selectedVid = videoId;

        loadServerVideos();

        selectSpeed(speed);

        // Example: size 170 matches index 3, shows "0.8x" and highlights the down button; a size
        // not in SIZE_VALUES keeps the current sizeIndex.
        for (int i = 0; i < SIZE_VALUES.length; i++) {
            if (SIZE_VALUES[i] == size) {
                sizeIndex = i;
                break;
            }
        }
        sizeValueView.setText(sizeLabels[sizeIndex]);
        if (sizeIndex < 4) {
            sizeDownView.setSelected(true);
            sizeValueView.setSelected(false);
            sizeUpView.setSelected(false);
        } else if (sizeIndex > 4) {
            sizeDownView.setSelected(false);
            sizeValueView.setSelected(false);
            sizeUpView.setSelected(true);
        } else {
            sizeDownView.setSelected(false);
            sizeValueView.setSelected(true);
            sizeUpView.setSelected(false);
        }

        // A colour string not found in COLORS leaves the colour adapter's selection unchanged.
        for (int i = 0; i < COLORS.length; i++) {
            if (COLORS[i].equals(color)) {
                colorAdapter.setSelectedPosition(i);
                break;
            }
        }

        flashOn = isFlash;
        if (flashOn) {
            flashView.setSelected(true);
        } else {
            flashView.setSelected(false);
        }

        this.portrait = portrait;
        if (portrait) {
            portraitView.setSelected(true);
            landscapeView.setSelected(false);
        } else {
            portraitView.setSelected(false);
            landscapeView.setSelected(true);
        }

        // Type 1 is not handled here; its selection is made when the server list arrives.
        if (videoType == 0) {
            videoAdapter.setSelectedPosition(-1);
            localAdapter.setSelectedPosition(-1);
            for (int i = 0; i < BG_COLORS.length; i++) {
                if (BG_COLORS[i].equals(bgColor)) {
                    bgColorAdapter.setSelectedPosition(i);
                    break;
                }
            }
        } else if (videoType == 2 || videoType == 3) {
            videoAdapter.setSelectedPosition(-1);
            bgColorAdapter.setSelectedPosition(-1);
            for (int i = 0; i < localVideos.size(); i++) {
                // The && binds first: a nonzero VID matching, or the path matching, selects the
                // entry, so a VID of 0 can only match by path.
                if (videoId != 0 && localVideos.get(i).getVID() == videoId
                        || localVideos.get(i).getVideoPath().equals(path)) {
                    localAdapter.setSelectedPosition(i);
                    break;
                }
            }
        }
    }

    /**
     * Handles a local item coming in from outside; it is a duplicate if its nonzero VID or its
     * path matches an existing entry, using the same rule as restoreState.
     */
    public void onLocalItemChosen(VideoLocalInfo videoLocalInfo) {
        boolean noExists = true;
        for (int i = 0; i < localVideos.size(); i++) {
            if ((videoLocalInfo.getVID() != 0 && localVideos.get(i).getVID() == videoLocalInfo.getVID())
                    || localVideos.get(i).getVideoPath().equals(videoLocalInfo.getVideoPath())) {
                noExists = false;
                // A duplicate is not added again; only its stored path is written to prefs as the
                // current picture or video path, and no selection or callback follows.
                if (videoLocalInfo.isPic()) {
                    prefs.edit().putString("marquee_pic_path", localVideos.get(i).getVideoPath()).commit();
                } else {
                    prefs.edit().putString("marquee_video_path", localVideos.get(i).getVideoPath()).commit();
                }
                break;
            }
        }
        if (noExists) {
            // A new item is added without playing, so the listener is not told of it.
            addLocalVideo(videoLocalInfo, false);
        }
    }

    /**
     * Inserts a local item in front of the trailing placeholder, stores the list, selects the new
     * item and, if isNeedToPlay, reports it to the listener.
     */
    public void addLocalVideo(VideoLocalInfo videoLocalInfo, boolean isNeedToPlay) {
        // insert before the trailing "add" entry
        localAdapter.addItem(localVideos.size() - 1, videoLocalInfo);
        // Scrolls by the list's width to bring the end of the list, where the new item sits, into
        // view.
        localList.scrollTo(localList.getWidth());
        prefs.edit().putString("json_video_local", JSON.toJSONString(localAdapter.getItems())).commit();
        videoAdapter.setSelectedPosition(-1);
        bgColorAdapter.setSelectedPosition(-1);
        // The selected position is read from localVideos after the insert; e.g. with three entries
        // the item goes in at index 2 and the selection uses size minus two.
        localAdapter.setSelectedPosition(localVideos.size() - 2);
        // sourceType follows the item's picture flag only when a listener is attached, even if
        // isNeedToPlay is false.
        if (listener != null) {
            if (videoLocalInfo.isPic()) {
                sourceType = 3;
            } else {
                sourceType = 2;
            }
            if (isNeedToPlay) {
                listener.onVideoSelected(sourceType, videoLocalInfo.getVID(), videoLocalInfo.getVideoPath());
            }
        }
    }

    /**
     * Runs the base dismiss and then tells the listener, so close, confirm and outside taps all
     * report onDismissed.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (notifyOnDismiss && listener != null) {
            listener.onDismissed();
        }
    }

    /**
     * Must be called before the add placeholder is tapped, since the action menu is shown relative
     * to this view.
     */
    public void setAnchorView(View anchorView) {
        this.anchorView = anchorView;
    }

    /**
     * Finds the index of the given value and updates the label and highlights; e.g. 80 gives index
     * 7, "4.0x", fast highlighted. A value not in SPEED_VALUES keeps the current speedIndex, and
     * the listener is not called.
     */
    public void selectSpeed(int speed) {
        for (int i = 0; i < SPEED_VALUES.length; i++) {
            if (SPEED_VALUES[i] == speed) {
                speedIndex = i;
                break;
            }
        }
        speedValueView.setText(speedLabels[speedIndex]);

        if (speedIndex < 5) {
            speedSlowView.setSelected(true);
            speedValueView.setSelected(false);
            speedFastView.setSelected(false);
        } else if (speedIndex > 5) {
            speedSlowView.setSelected(false);
            speedValueView.setSelected(false);
            speedFastView.setSelected(true);
        } else {
            speedSlowView.setSelected(false);
            speedValueView.setSelected(true);
            speedFastView.setSelected(false);
        }
    }

    /**
     * Asks the server list adapter to redraw its rows, for example after their loading state has
     * changed.
     */
    public void refreshVideoList() {
        videoAdapter.refresh();
    }

    /**
     * Keeps one download's tag and updates that server row from the callbacks below, whose bodies
     * set the loading state, the progress, and the final path and record.
     */
    private class VideoDownloadListener extends DownloadListener {

        VideoLoadTagInfo loadInfo;

        /**
         * The tag must be a VideoLoadTagInfo, because the cast here would fail otherwise.
         */
        public VideoDownloadListener(Object tag) {
            super(tag);
            loadInfo = (VideoLoadTagInfo) tag;
        }

        /**
         * onStart marks the row as loading, which stops a second tap from offering the
         * download again.
         */
        @Override
        public void onStart(Progress progress) {
            VideoServerInfo videoServerInfo = videoAdapter.getItems().get(loadInfo.getPosition());
            videoServerInfo.setLoading(true);
            videoAdapter.setItem(loadInfo.getPosition(), videoServerInfo);
        }

        /**
         * onProgress scales the progress fraction by 1000 into the row, e.g. 0.375 becomes
         * 375.
         */
        @Override
        public void onProgress(Progress progress) {
            VideoServerInfo videoServerInfo = videoAdapter.getItems().get(loadInfo.getPosition());
            videoServerInfo.setProgress((int) (progress.fraction * RoundProgressBar.MAX));
            videoAdapter.setItem(loadInfo.getPosition(), videoServerInfo);
        }

        /**
         * onFinish ends loading, marks the row loaded with the tag's path and appends "|"
         * plus that path to marquee_video_load_record, so the next server response sees the file
         * as loaded.
         */
        @Override
        public void onFinish(File file, Progress progress) {
            VideoServerInfo videoServerInfo = videoAdapter.getItems().get(loadInfo.getPosition());
            videoServerInfo.setLoading(false);
            videoServerInfo.setHasLoad(true);
            videoServerInfo.setVideoPath(loadInfo.getVideoPath());
            videoAdapter.setItem(loadInfo.getPosition(), videoServerInfo);
            // Example: an empty record becomes "|dir/12_clip.mp4", and a second download adds
            // another "|"-led path after it.
            String recordTmp = prefs.getString("marquee_video_load_record", "") + "|" + loadInfo.getVideoPath();
            prefs.edit().putString("marquee_video_load_record", recordTmp).commit();
        }

        /**
         * onError has an empty body.
         */
        @Override
        public void onError(Progress progress) {
        }
    }

}
