/*
 * Shows a line of text scrolling across a full-screen view, over a background that is a solid
 * color, a picture or a looping video. Each of the text's settings lives in shared preferences.
 * loadSettings reads them and applies them, and each settings, word and library callback writes
 * its change back, so the preferences are the state these parts share. The scroll runs as a 25 ms
 * loop: scrollHandler moves an offset forward and startScrollAnimation animates the text's
 * translationX by that step. A second loop in twinkleHandler swaps between two colors to make the
 * text blink. Screen recording goes from a confirmation dialog to a permission request and the
 * system capture prompt, and onActivityResult then starts a ScreenRecorder on a worker thread. The
 * background MediaPlayer is created and released under the activity's lock, both from worker
 * threads and from the surface and lifecycle callbacks.
 */
package com.jalnodex.tanmushenqi.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.jalnodex.tanmushenqi.R;
import com.jalnodex.tanmushenqi.application.AppConfig;
import com.jalnodex.tanmushenqi.bean.LibraryInfo;
import com.jalnodex.tanmushenqi.bean.VideoLocalInfo;
import com.jalnodex.tanmushenqi.bean.VipStatusInfo;
import com.jalnodex.tanmushenqi.openudid.OpenUdid;
import com.jalnodex.tanmushenqi.recorder.CrashHandler;
import com.jalnodex.tanmushenqi.recorder.HttpCallback;
import com.jalnodex.tanmushenqi.recorder.HttpUtils;
import com.jalnodex.tanmushenqi.recorder.ScreenRecorder;
import com.jalnodex.tanmushenqi.recorder.SignatureChecker;
import com.jalnodex.tanmushenqi.recorder.StringDecoder;
import com.jalnodex.tanmushenqi.recorder.UiUtils;
import com.jalnodex.tanmushenqi.view.dialog.LibraryListPopup;
import com.jalnodex.tanmushenqi.view.dialog.MarqueeSettingsDialog;
import com.jalnodex.tanmushenqi.view.dialog.RecordPopup;
import com.jalnodex.tanmushenqi.view.dialog.VipBuyPopup;
import com.jalnodex.tanmushenqi.view.dialog.WordPopup;
import com.hjq.toast.ToastUtils;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Registers itself on the VideoView's SurfaceHolder, so the background player is built when the
 * surface appears and released when it goes away.
 */
public class MarqueeActivity extends BaseActivity implements SurfaceHolder.Callback {

    private TextView marqueeText;
    private LinearLayout toolbar, contentLayout;
    private HorizontalScrollView scrollView;
    private EditText inputEdit;
    private TextView wordButton, recordButton, libraryButton;
    private RelativeLayout settingsLayout, vipLayout, vipBannerLayout;
    private ImageView vipTip, settingTip, vipBadge;
    private FrameLayout bgLayout;
    private ImageView bgImage;
    private VideoView videoView;
    private MediaPlayer mediaPlayer;
    private SurfaceHolder surfaceHolder;

    /**
     * Pixels the text has moved left from the right edge, since translationX is screenWidth minus
     * this value. It goes back to 0 once the text has fully left the screen.
     */
    private int scrollOffset = 0;
    private ObjectAnimator scrollAnimator;
    private Animator.AnimatorListener scrollAnimListener;
    /**
     * The distance added to scrollOffset on each frame. It is copied from speed each time an
     * animator starts, so a speed change takes effect on the next frame.
     */
    private int scrollStep;

    /**
     * The sixth entry of the speed table. It is used when no speed is saved, and when text is sent
     * while the text is standing still.
     */
    private static final int defaultSpeed = MarqueeSettingsDialog.SPEED_VALUES[5];
    private int speed;
    private int textSize;
    /**
     * The blink swaps between textColor and oldTextColor. oldTextColor is the color that was
     * selected before the current one.
     */
    private String textColor, oldTextColor;
    /**
     * twinkle turns blinking on. twinkleOn is the phase that decides which of the two colors the
     * next blink step applies.
     */
    private boolean twinkle, twinkleOn;
    /**
     * When true, the scroll view gets swapped dimensions and is rotated 90 degrees, so the text
     * runs along the screen's vertical axis.
     */
    private boolean portrait;

    /**
     * The length the text scrolls along and the thickness across it. Both come from updateLayout,
     * which swaps the screen's width and height in portrait.
     */
    private int screenWidth = 0, screenHeight = 0;
    private String bgColor;
    private String localPath;
    /**
     * In this code bgType 0 is a solid color, 1 and 2 are videos and 3 is a picture. Type 1 with
     * videoId 1 plays the built-in raw video. seekPosition is where the next player starts.
     */
    private int bgType, videoId, seekPosition;

    private MarqueeSettingsDialog settingsPopup;
    private WordPopup wordPopup;
    private RecordPopup recordPopup;
    private VipBuyPopup vipPopup;
    private LibraryListPopup libraryPopup;
    /**
     * Set in onCreate only after the signature check passes, and cleared in onDestroy only while
     * it still points to this activity.
     */
    private static MarqueeActivity instance;
    /**
     * The state the toolbar should have. Handlers set or flip this value and then call
     * toggleToolbar, which animates the view to match it.
     */
    private boolean toolbarVisible = true;
    /**
     * Volatile because the capture thread writes it while the UI thread's touch handler and
     * stopCapture read it.
     */
    private volatile boolean recording = false;
    private boolean agreed;
    private boolean showVipTip, showSettingTip;
    private ScreenRecorder screenRecorder;
    private volatile long captureStartTime;
    private VipStatusInfo vipStatus;

    /**
     * Returns null until onCreate has passed the signature check, and again after onDestroy has
     * cleared it.
     */
    public static MarqueeActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_marquee);
        // The check runs before anything is wired up. When it fails, the activity finishes without
        // setting instance, listeners or settings.
        if (!SignatureChecker.isSignedByApp(mContext, getPackageName())) {
            finish();
            return;
        }
        instance = MarqueeActivity.this;

        // OpenUdid has to be initialised here because fetchVipStatus reads the device id from it.
        OpenUdid.init(mContext);

        showVipTip = mPreferences.getBoolean("is_show_vip_tip", true);
        showSettingTip = mPreferences.getBoolean("is_show_setting_tip", true);
        agreed = mPreferences.getBoolean("key_is_agreement", false);//是否同意服务协议
        // The cached VIP flag lets the VIP views show the right state before the network result
        // arrives.
        AppConfig.isVip = mPreferences.getBoolean("is_vip", false);

        // findById reads showVipTip and showSettingTip, so the preferences above must be loaded
        // first. initListeners uses the view fields, so it must follow findById.
        findById();
        initListeners();
        if (AppConfig.isVip) {
            vipBannerLayout.setVisibility(View.GONE);
            vipBadge.setVisibility(View.VISIBLE);
        }
        // Runs 500 ms later, whether or not the agreement has been accepted.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                fetchVipStatus();
            }
        }, 500);
        if (!agreed) { //展示使用协议弹窗显示
            showAgreementDialog();
            return;
        }
        // With the agreement already accepted, settings load at once. Otherwise the dialog's agree
        // button calls loadSettings.
        loadSettings();
    }

    /**
     * Reads every display preference, applies it to the views, starts a new scroll loop and copies
     * the values into the settings dialog. It is called from onCreate, from the agreement dialog
     * and from applyLibraryInfo. Each call posts a new loop start, so applyLibraryInfo removes the
     * old loop first.
     */
    private void loadSettings() {
        speed = mPreferences.getInt("marquee_speed", defaultSpeed);
        // The size key "marqu ee_size" is also written by onSizeChanged and applyLibraryInfo, and
        // all three must use the same string. The default is the fifth entry of SIZE_VALUES.
        textSize = mPreferences.getInt("marqu ee_size", MarqueeSettingsDialog.SIZE_VALUES[4]);
        marqueeText.setTextSize(textSize);
        String word = mPreferences.getString("marquee_word", getResources().getString(R.string.default_word));
        marqueeText.setText(word);
        inputEdit.setText(word);
        marqueeText.getPaint().setFakeBoldText(true);
        textColor = mPreferences.getString("marquee_color", MarqueeSettingsDialog.COLORS[0]);
        marqueeText.setTextColor(UiUtils.parseColor(textColor));
        portrait = mPreferences.getBoolean("marquee_portrait", true);
        // Must run before the posted start below, because it sets the screenWidth used for the
        // first translation.
        updateLayout();
        // Posted to the text view's queue, so the first frame runs after this method returns and
        // uses the values set above.
        marqueeText.post(new Runnable() {
            @Override
            public void run() {
                // A speed of 0 means the text stands still. Setting the offset to screenWidth
                // makes translationX 0. For example, with a width of 1920 and an offset of 1920
                // the text sits at its start position, and adding a step of 0 each frame keeps it
                // there.
                if (speed == 0) {
                    scrollOffset = screenWidth;
                }
                startScrollAnimation();
                // Starts the self-reposting frame loop, one step every 25 ms, which is about 40
                // frames per second.
                scrollHandler.postDelayed(scrollRunnable, 25);
            }
        });

        oldTextColor = mPreferences.getString("marquee_color_old", "#FFFFFF");
        twinkle = mPreferences.getBoolean("marquee_twinkle", false);
        // Applies textColor at once and, if blinking is on, schedules the first blink step.
        restartTwinkle();

        bgColor = mPreferences.getString("marquee_bg_color", MarqueeSettingsDialog.BG_COLORS[0]);
        // The defaults of type 1 and id 1 select the built-in video.
        bgType = mPreferences.getInt("marquee_bg_type", 1);
        videoId = mPreferences.getInt("marquee_video_vid", 1);
        // For type 0 the path is not read, and localPath keeps whatever value it already had.
        if (bgType == 1 || bgType == 2) {
            localPath = mPreferences.getString("marquee_video_path", "");
        } else if (bgType == 3) {
            localPath = mPreferences.getString("marquee_pic_path", "");
        }
        if (bgType == 1 || bgType == 2) {
            // This only sizes and shows the VideoView. The player itself is started from
            // surfaceCreated.
            updateVideoLayout();
            bgImage.setVisibility(View.GONE);
        } else {
            videoView.setVisibility(View.GONE);
            if (bgType == 3) {
                bgImage.setVisibility(View.VISIBLE);
                // The picture is loaded from localPath, cropped to fill the view and shown without
                // a fade-in.
                DrawableTypeRequest<String> request = Glide.with(mContext).load(localPath);
                request.centerCrop();
                request.dontAnimate();
                request.into(bgImage);
            } else {
                bgImage.setVisibility(View.GONE);
                bgLayout.setBackgroundColor(UiUtils.parseColor(bgColor));
            }
        }
        // Keeps the settings dialog's selections in line with the values just loaded.
        settingsPopup.restoreState(speed, textSize, textColor, bgColor, twinkle, portrait, bgType, videoId, localPath);
    }


    /**
     * Starts the background video on a new thread, looping from seekPosition. It is called each
     * time the surface is created. Any failure during setup is printed and the video does not
     * play.
     */
    private void startBackgroundVideo() {
        new Thread() {
            @Override
            public void run() {
                // The player is made and set up under the activity's lock, which every release
                // takes too, so a release on another thread never meets a half-made player.
                synchronized (MarqueeActivity.this) {
                    try {
                        // The built-in video comes from MediaPlayer.create, which returns it
                        // already prepared, so it seeks and starts at once. Other sources have to
                        // be prepared asynchronously and are started in onPrepared after the seek.
                        if (bgType == 1 && videoId == 1) {// 默认背景视频直接用 raw 里的资源
                            mediaPlayer = MediaPlayer.create(mContext, R.raw.video_dream);
                        } else {
                            mediaPlayer = new MediaPlayer();
                            mediaPlayer.setDataSource(localPath);
                        }

                        mediaPlayer.setDisplay(surfaceHolder);
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                // seekPosition holds the position saved by onStop or
                                // surfaceDestroyed, or 0 after releasePlayer, so the video resumes
                                // where it stopped.
                                mp.seekTo(seekPosition);
                                mp.start();
                            }
                        });
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                // Restarts through the field rather than mp. Once a release has
                                // cleared the field, a late completion callback starts nothing.
                                if (mediaPlayer != null) {
                                    mediaPlayer.start();
                                }
                            }
                        });
                        if (bgType == 1 && videoId == 1) {
                            mediaPlayer.seekTo(seekPosition);
                            mediaPlayer.start();
                        } else {
                            mediaPlayer.prepareAsync();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * Uses the same lock as startBackgroundVideo, onStop and surfaceDestroyed. Unlike those, it
     * resets seekPosition to 0, so the next video starts from the beginning. Callers run it on a
     * worker thread when the background changes to a picture or a color.
     */
    private synchronized void releasePlayer() {
        seekPosition = 0;
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Brings the toolbar's visibility in line with toolbarVisible, sliding it up or down. It does
     * nothing when the two already match, so callers must flip or set toolbarVisible first.
     */
    private void toggleToolbar() {
        if (toolbarVisible && toolbar.getVisibility() == View.GONE) {
            // The toolbar is made visible before the slide-up starts so the movement can be seen.
            toolbar.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.up_from_bottom);
            LinearInterpolator interpolator = new LinearInterpolator();
            animation.setInterpolator(interpolator);
            toolbar.startAnimation(animation);
        } else if (!toolbarVisible && toolbar.getVisibility() == View.VISIBLE) {
            Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.down_from_top);
            LinearInterpolator interpolator = new LinearInterpolator();
            animation.setInterpolator(interpolator);
            toolbar.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // GONE is set only after the slide-down animation ends. Setting it earlier
                    // would cut the animation off. A tap during the slide that wanted the bar
                    // back leaves it shown.
                    if (!toolbarVisible) {
                        toolbar.setVisibility(View.GONE);
                        UiUtils.hideKeyboard(mContext, inputEdit);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
    }

    /**
     * Sizes the scroll view to screenWidth by screenHeight, then places it. For example, on a 1080
     * by 1920 screen in portrait, screenWidth is 1920 and screenHeight is 1080. The view is moved
     * to x −420 and y 420, so its center is at (540, 960), and after turning 90 degrees it covers
     * the screen.
     */
    private void updateLayout() {
        if (portrait) {
            screenWidth = UiUtils.getScreenHeight(mContext);
            screenHeight = UiUtils.getScreenWidth(mContext);
        } else {
            screenWidth = UiUtils.getScreenWidth(mContext);
            screenHeight = UiUtils.getScreenHeight(mContext);
        }
        scrollView.setLayoutParams(new FrameLayout.LayoutParams(screenWidth, screenHeight));
        contentLayout.setMinimumWidth(screenWidth);
        // The view is kept hidden while its size, position and rotation change, and is shown again
        // 100 ms later.
        scrollView.setVisibility(View.INVISIBLE);
        // If stationary text sat at the old scroll length, it moves to the new screenWidth, so it
        // stays at the start position after the direction changes.
        if (speed == 0) {
            if (scrollOffset == screenHeight || scrollOffset == screenWidth) {
                scrollOffset = screenWidth;
            }
        }
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) contentLayout.getLayoutParams();
        if (portrait) {
            layoutParams.topMargin = 0;
            layoutParams.bottomMargin = 0;
            scrollView.setY((screenWidth - screenHeight) / 2);
            scrollView.setX((screenHeight - screenWidth) / 2);
            scrollView.setRotation(90);
        } else {
            // In landscape the content moves up by an eighth of the height. On a screen 1080
            // pixels high, that is a top margin of −135 and a bottom margin of 135.
            layoutParams.topMargin = -screenHeight / 8;
            layoutParams.bottomMargin = screenHeight / 8;
            scrollView.setY(0);
            scrollView.setX(0);
            scrollView.setRotation(0);

        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.setVisibility(View.VISIBLE);
            }
        }, 100);
    }

    /**
     * Builds the popups and wires the touch, editor and click handlers. It runs once from
     * onCreate, after findById.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initListeners() {
        // Every touch is consumed, so the scroll view never scrolls by hand. Only ACTION_UP does
        // anything.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (recording) {
                        // A tap in the first 1000 ms after capture starts is ignored, and a later
                        // tap stops the recording. For example, a tap 600 ms after the start does
                        // nothing.
                        if (System.currentTimeMillis() - captureStartTime > 1000) {
                            captureStartTime = 0;
                            stopCapture();
                        }
                    } else {
                        toolbarVisible = !toolbarVisible;
                        toggleToolbar();
                    }
                }

                return true;
            }
        });

        inputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String text = inputEdit.getText().toString().trim();
                // Only the Send action is handled. Other actions return false and are left to the
                // keyboard.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    // A non-VIP user may change the text once, and that first change sets
                    // key_danmu_is_use. After that, a different non-empty text opens the VIP
                    // confirmation and keeps the old text. Empty or unchanged text skips this
                    // check and is saved as it is.
                    if (!AppConfig.isVip && !TextUtils.isEmpty(text) && !text.equals(marqueeText.getText().toString())) {
                        if (mPreferences.getBoolean("key_danmu_is_use", false)) {
                            MarqueeActivity.this.showConfirmDialog(MarqueeActivity.this.mContext.getResources().getString(R.string.vip_danmu_confirm));
                            return true;
                        }
                        mPreferences.edit().putBoolean("key_danmu_is_use", true).commit();
                    }
                    mPreferences.edit().putString("marquee_word", text).commit();
                    marqueeText.setText(text);
                    toolbarVisible = false;
                    toggleToolbar();
                    // Sending text while it stands still switches to the default speed so the new
                    // text scrolls. The dialog's selection and the preference are updated to
                    // match.
                    if (speed == 0) {
                        speed = defaultSpeed;
                        settingsPopup.selectSpeed(speed);
                        mPreferences.edit().putInt("marquee_speed", speed).commit();
                    }
                    return true;
                }

                return false;
            }
        });

        scrollAnimListener = new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // This repeats the per-frame advance done in scrollHandler, but the listener is
                // never attached to an animator.
                scrollOffset += scrollStep;
                if (scrollOffset > screenWidth + marqueeText.getWidth()) {
                    scrollOffset = 0;
                }
                scrollAnimator.removeAllListeners();
                startScrollAnimation();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        };

        // Each settings callback applies its change to the screen and writes it to preferences at
        // the same time.
        settingsPopup = new MarqueeSettingsDialog(mContext, new MarqueeSettingsDialog.MarqueeListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.btn_setting_record) {
                    startCapture(false);
                }
            }

            @Override
            public void onSpeedChanged(int newSpeed) {
                // The next frame's startScrollAnimation copies this value into scrollStep, so the
                // text speeds up or slows down with no restart.
                speed = newSpeed;
                mPreferences.edit().putInt("marquee_speed", speed).commit();
            }

            @Override
            public void onDirectionChanged(boolean newPortrait) {
                portrait = newPortrait;
                mPreferences.edit().putBoolean("marquee_portrait", portrait).commit();
                updateLayout();
            }

            @Override
            public void onVideoSelected(int type, int vid, String path) {
                bgType = type;
                videoId = vid;
                localPath = path;
                // A picture replaces the video: the image view is shown, the VideoView is hidden
                // and the player is released.
                if (bgType == 3) {
                    mPreferences.edit().putString("marquee_pic_path", localPath).commit();
                    bgImage.setVisibility(View.VISIBLE);
                    videoView.setVisibility(View.GONE);
                    DrawableTypeRequest<String> request = Glide.with(mContext).load(localPath);
                    request.centerCrop();
                    request.dontAnimate();
                    request.into(bgImage);
                    // Release runs off the UI thread. It shares mediaPlayer with the video start,
                    // the surface callbacks and onStop, all under the activity's lock.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            releasePlayer();
                        }
                    }).start();
                } else {
                    // A video choice saves its path, hides the picture and resizes the VideoView
                    // to the new video.
                    mPreferences.edit().putString("marquee_video_path", localPath).commit();
                    bgImage.setVisibility(View.GONE);
                    updateVideoLayout();
                }

                mPreferences.edit().putInt("marquee_video_vid", videoId).commit();
                mPreferences.edit().putInt("marquee_bg_type", bgType).commit();
            }

            @Override
            public void onColorChanged(String color) {
                // The color being replaced becomes oldTextColor, the second color of the blink.
                // For example, after red is changed to green, the blink swaps between green and
                // red. Choosing the current color again changes nothing, so oldTextColor is never
                // set to the same value.
                if (!textColor.equals(color)) {
                    oldTextColor = textColor;
                    mPreferences.edit().putString("marquee_color_old", oldTextColor).commit();
                    textColor = color;
                    mPreferences.edit().putString("marquee_color", textColor).commit();
                    restartTwinkle();
                }

            }

            @Override
            public void onSizeChanged(int size) {
                if (textSize != size) {
                    textSize = size;
                    marqueeText.setTextSize(textSize);
                    mPreferences.edit().putInt("marqu ee_size", textSize).commit();
                }

            }

            @Override
            public void onFlashChanged(boolean flash) {
                MarqueeActivity.this.twinkle = flash;
                mPreferences.edit().putBoolean("marquee_twinkle", twinkle).commit();
                restartTwinkle();
            }

            @Override
            public void onBgColorChanged(String color) {
                bgColor = color;
                mPreferences.edit().putString("marquee_bg_color", bgColor).commit();
                // A solid color sets type 0 and hides both the picture and the video, and the
                // color fills the background layout.
                bgType = 0;
                mPreferences.edit().putInt("marquee_bg_type", bgType).commit();
                videoView.setVisibility(View.GONE);
                bgImage.setVisibility(View.GONE);
                bgLayout.setBackgroundColor(UiUtils.parseColor(bgColor));
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        releasePlayer();
                    }
                }).start();
            }

            @Override
            public void onDismissed() {
                // Opening the dialog set toolbarVisible to false, so flipping it here brings the
                // toolbar back.
                toolbarVisible = !toolbarVisible;
                toggleToolbar();
            }

        });

        wordPopup = new WordPopup(mContext, new WordPopup.WordListener() {
            @Override
            public void onWordSelected(String word) {
                mPreferences.edit().putString("marquee_word", word).commit();
                marqueeText.setText(word);
                inputEdit.setText(word);
                // Setting true here means the dismiss listener below flips it to false. So after a
                // word is chosen the toolbar stays hidden, while a plain dismiss brings it back.
                toolbarVisible = true;
                wordPopup.dismiss();
            }
        });

        wordPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                toolbarVisible = !toolbarVisible;
                toggleToolbar();
            }
        });

        vipPopup = new VipBuyPopup(mContext);
        vipPopup.setDismissCallback(new VipBuyPopup.DismissListener() {
            @Override
            public void onDismissed() {
                toolbarVisible = !toolbarVisible;
                toggleToolbar();
            }
        });
        vipLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap hides the VIP tip for good and saves that choice.
                vipTip.setVisibility(View.GONE);
                showVipTip = false;
                mPreferences.edit().putBoolean("is_show_vip_tip", showVipTip).commit();

                toolbarVisible = false;
                toggleToolbar();
                vipPopup.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });

        settingsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Like the VIP tip, the settings tip is hidden for good after the first tap.
                settingTip.setVisibility(View.INVISIBLE);
                showSettingTip = false;
                mPreferences.edit().putBoolean("is_show_setting_tip", showSettingTip).commit();

                toolbarVisible = false;
                toggleToolbar();
                settingsPopup.setAnchorView(v);
                settingsPopup.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });

        wordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wordPopup.setAnchorView(v);
                wordPopup.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                // The toolbar starts visible, so this flip hides it while the word popup is open.
                toolbarVisible = !toolbarVisible;
                toggleToolbar();
            }
        });

        recordPopup = new RecordPopup(mContext, new RecordPopup.RecordListener() {
            @Override
            public void onClick(View v) {
                // Only the popup's recording button starts a capture.
                if (v.getId() == R.id.popup_record_recording) {
                    startCapture(true);
                }
            }

            @Override
            public void onDismissed() {
                toolbarVisible = !toolbarVisible;
                toggleToolbar();
            }

        });

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toolbarVisible = false;
                toggleToolbar();
                recordPopup.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });

        libraryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toolbarVisible = false;
                toggleToolbar();
                // A new library popup is built on each tap. As in the word popup, choosing an
                // entry sets toolbarVisible to true, so after the dismiss flip the toolbar stays
                // hidden.
                libraryPopup = new LibraryListPopup(mContext, new LibraryListPopup.LibraryActionListener() {
                    @Override
                    public void onSelect(LibraryInfo info) {
                        toolbarVisible = true;
                        libraryPopup.dismiss();
                        applyLibraryInfo(info);
                    }

                    @Override
                    public void onDelete(LibraryInfo info) {
                        // Only a local video entry (type 2) or a local picture entry (type 3) is
                        // compared with the current localPath. If the deleted file is the current
                        // background, the settings dialog drops its selection.
                        boolean deleteInUse = false;
                        if (info.getBgType() == 2) {
                            if (localPath != null && localPath.equals(info.getLocalVedio())) {
                                deleteInUse = true;
                            }
                        } else if (info.getBgType() == 3) {
                            if (localPath != null && localPath.equals(info.getLocalPic())) {
                                deleteInUse = true;
                            }
                        }
                        if (deleteInUse) {
                            settingsPopup.deleteSelectedLocal();
                        }
                    }
                });
                libraryPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        toolbarVisible = !toolbarVisible;
                        toggleToolbar();
                    }
                });
                libraryPopup.onViewClick(v);
                libraryPopup.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });
    }

    /**
     * Writes every field of a saved entry to preferences in one commit, then reloads the screen
     * through loadSettings. A direction of 1 means landscape and an isFlash of 1 turns blinking
     * on. Speed and size are indexes into the tables, so a saved speed of 5 gives SPEED_VALUES[5],
     * the default speed.
     */
    private void applyLibraryInfo(LibraryInfo info) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean("marquee_portrait", info.getDirection() != 1);
        editor.putBoolean("marquee_twinkle", info.getIsFlash() == 1);
        editor.putInt("marquee_speed", MarqueeSettingsDialog.SPEED_VALUES[info.getSpeed()]);
        editor.putInt("marqu ee_size", MarqueeSettingsDialog.SIZE_VALUES[info.getSize()]);
        editor.putInt("marquee_bg_type", info.getBgType());
        editor.putInt("marquee_video_vid", info.getVedioID());
        editor.putString("marquee_color", info.getColor());
        editor.putString("marquee_color_old", info.getColorOld());
        editor.putString("marquee_bg_color", info.getBgColor());
        editor.putString("marquee_word", info.getWord());
        editor.putString("marquee_video_path", info.getLocalVedio());
        editor.putString("marquee_pic_path", info.getLocalPic());
        editor.commit();
        // For a local picture or video entry, the settings dialog is given the item, with the
        // picture flag set only for type 3, so its list shows it as chosen.
        if (info.getBgType() == 3) {
            VideoLocalInfo videoLocalInfo = new VideoLocalInfo(true, info.getVedioID(), false, info.getLocalPic());
            settingsPopup.onLocalItemChosen(videoLocalInfo);
        } else if (info.getBgType() == 2) {
            VideoLocalInfo videoLocalInfo = new VideoLocalInfo(false, info.getVedioID(), false, info.getLocalVedio());
            settingsPopup.onLocalItemChosen(videoLocalInfo);
        }
        // The current frame's animation is stopped and the offset is reset, so the loaded text
        // starts again from the right edge.
        if (scrollAnimator != null) {
            scrollAnimator.cancel();
            scrollOffset = 0;
        }
        // The running loop ends here, so the scroll start that loadSettings posts is the only one.
        scrollHandler.removeCallbacks(scrollRunnable);
        // This also drops a frame message that scrollRunnable has already queued.
        scrollHandler.removeMessages(0);
        loadSettings();
    }

    /**
     * Clears any pending blink step, puts back textColor, and schedules the next step 180 ms later
     * if blinking is on. It is called from loadSettings and when the color or the blink setting
     * changes.
     */
    private void restartTwinkle() {
        twinkleHandler.removeCallbacks(twinkleRunnable);
        marqueeText.setTextColor(UiUtils.parseColor(textColor));
        if (twinkle) {
            twinkleHandler.postDelayed(twinkleRunnable, 180);
        }
    }

    /**
     * Shows the agreement dialog, which cannot be cancelled. Agreeing saves the flag and loads the
     * settings, and declining closes the activity.
     */
    private void showAgreementDialog() {
        AlertDialog.Builder builder = UiUtils.createAlertDialog(mContext);
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_agreement, null);
        builder.setView(view);
        builder.setCancelable(false);
        final Dialog dialog = builder.create();
        final TextView tvAgree = (TextView) view.findViewById(R.id.tv_confirm12);
        TextView tvDisagree = (TextView) view.findViewById(R.id.tv_cancel1);
        TextView content = (TextView) view.findViewById(R.id.tv_content);

        SpannableStringBuilder agreementText = new SpannableStringBuilder();
        agreementText.append(getResources().getString(R.string.agreement2));
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(mContext, WebViewActivity.class);
                intent.putExtra("url", "http://app-host.example/rule.html");
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
                ds.setColor(mContext.getResources().getColor(R.color.agreement_link));
            }
        };
        ClickableSpan clickableSpan2 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(mContext, WebViewActivity.class);
                intent.putExtra("url", "http://app-host.example/rule.html");
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
                ds.setColor(mContext.getResources().getColor(R.color.agreement_link));
            }
        };
        // The two links cover fixed four-character ranges counted back from the end of the text.
        // For a 100-character text they are characters 75 to 79 and 68 to 72. The ranges depend on
        // the wording of the string resource, and both links open the same page.
        agreementText.setSpan(clickableSpan, agreementText.length() - 25, agreementText.length() - 21, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        agreementText.setSpan(clickableSpan2, agreementText.length() - 32, agreementText.length() - 28, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Without LinkMovementMethod, taps on the text would not reach the clickable spans.
        content.setMovementMethod(LinkMovementMethod.getInstance());
        content.setText(agreementText);


        tvAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                agreed = true;
                mPreferences.edit().putBoolean("key_is_agreement", agreed).commit();
                dialog.dismiss();

                loadSettings();
            }
        });

        tvDisagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                finish();
            }
        });
        dialog.show();
    }

    /**
     * Shows the message of a capture start failure, with a single OK button.
     */
    private void showErrorDialog(String message) {
        AlertDialog.Builder builder = UiUtils.createAlertDialog(mContext);
        builder.setTitle(R.string.dialog_error)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * The request chain is: confirmation dialog, then storage and audio permissions through Acp,
     * then the system capture prompt with request code 103, which onActivityResult handles. If the
     * permissions are denied, nothing further happens.
     */
    private void requestScreenCapture() {
        //判断当前是否有焦点
        UiUtils.hideCurrentFocusKeyboard(this);
        AlertDialog.Builder builder = UiUtils.createAlertDialog(mContext);
        builder.setTitle(R.string.dialog_capture)
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Acp acp = Acp.getInstance(mContext);
                        AcpOptions.Builder acpOptions = new AcpOptions.Builder();
                        acpOptions.setPermissions(
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.RECORD_AUDIO);
                        acp.request(acpOptions.build(), new AcpListener() {
                            @Override
                            public void onGranted() {
                                MediaProjectionManager mpManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
                                Intent permissionIntent = mpManager.createScreenCaptureIntent();
                                startActivityForResult(permissionIntent, 103);
                            }

                            @Override
                            public void onDenied(List<String> deniedPermissions) {
                            }
                        });

                    }
                }).setCancelable(false);
        builder.create().show();
    }

    /**
     * Shown only when stopRecording returns true.
     */
    private void showStopRecordDialog() {
        AlertDialog.Builder builder = UiUtils.createAlertDialog(mContext);
        builder.setTitle(R.string.dialog_record_stop_bad)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Confirming opens the VIP purchase popup through clickVipButton, and cancelling just closes
     * the dialog.
     */
    private void showConfirmDialog(String message) {
        AlertDialog.Builder builder = UiUtils.createAlertDialog(mContext);
        builder.setMessage(message)
                .setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        clickVipButton();
                    }
                }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    /**
     * Builds one 25 ms linear frame that moves translationX from screenWidth − scrollOffset by
     * speed pixels. For example, with a width of 1920, an offset of 100 and a speed of 8, the text
     * moves from 1820 to 1812. The next frame starts at offset 108, so the text moves speed × 40
     * pixels per second.
     */
    private void startScrollAnimation() {
        scrollAnimator = ObjectAnimator.ofFloat(marqueeText, "translationX", screenWidth - scrollOffset, screenWidth - scrollOffset - speed);
        scrollAnimator.setDuration(25);
        scrollAnimator.setInterpolator(new LinearInterpolator());
        scrollAnimator.start();
        scrollStep = speed;
    }

    /**
     * Below Lollipop a toast says recording is not possible. While a recording runs, the request
     * is ignored.
     */
    private void startCapture(boolean audio) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            ToastUtils.show(R.string.cannot_record);
        } else if (!recording) {
            requestScreenCapture();
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler scrollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // lastScrollTime and lastFrameTime are written every frame, but nothing reads them.
            lastScrollTime = System.currentTimeMillis();
            scrollOffset += scrollStep;
            if (scrollOffset > screenWidth + marqueeText.getWidth()) {
                scrollOffset = 0;
            }
            scrollAnimator.removeAllListeners();
            startScrollAnimation();
            lastFrameTime = System.currentTimeMillis();
            scrollHandler.postDelayed(scrollRunnable, 25);
        }
    };

    /**
     * Sends what 0 instead of running the frame directly, so that applyLibraryInfo's
     * removeMessages(0) can drop a frame already queued.
     */
    private Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            scrollHandler.sendEmptyMessage(0);
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler twinkleHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (twinkle) {
                if (twinkleOn) {
                    marqueeText.setTextColor(UiUtils.parseColor(textColor));
                } else {
                    marqueeText.setTextColor(UiUtils.parseColor(oldTextColor));
                }
                twinkleOn = !twinkleOn;
                twinkleHandler.postDelayed(twinkleRunnable, 180);
            }
        }
    };

    private Runnable twinkleRunnable = new Runnable() {
        @Override
        public void run() {
            twinkleHandler.sendEmptyMessage(0);
        }
    };

    long lastFrameTime;
    long lastScrollTime;

    /**
     * Makes the VideoView as wide as the screen and sets its height from the video's aspect ratio,
     * swapping the sides for 90 or 270 degree rotation. For example, a 1920×1080 video at rotation
     * 0 on a 1080-wide screen gives 1080×1080/1920 = 607. The same video at 90 degrees gives 1920.
     * The built-in video uses the screen height.
     */
    private void updateVideoLayout() {
        videoView.setVisibility(View.GONE);
        int height = 0;
        if (bgType == 1 && videoId == 1) {
            height = UiUtils.getScreenHeight(mContext);
        } else {
            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(mContext, Uri.parse(localPath));
                int videoWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                int videoHeight = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                int rotation = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                retriever.release();
                if (rotation != 0 && rotation != 180) {
                    // Multiplying before dividing keeps the integer result exact to the pixel.
                    height = UiUtils.getScreenWidth(mContext) * videoWidth / videoHeight;
                } else {
                    height = UiUtils.getScreenWidth(mContext) * videoHeight / videoWidth;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Without readable size metadata the video is sized to the screen height, as the
                // built-in one is, so it still shows.
                height = UiUtils.getScreenHeight(mContext);
            }
        }
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(UiUtils.getScreenWidth(mContext), height);
        videoView.setLayoutParams(layoutParams);
        videoView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than OK is ignored, including a declined capture prompt.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            // The capture prompt was accepted. The recorder is sized to the display's pixels and
            // density, and the toolbar is hidden before recording starts.
            case 103:
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);

                screenRecorder = new ScreenRecorder(mContext, data, dm.widthPixels, dm.heightPixels, dm.densityDpi);
                toolbarVisible = false;
                toggleToolbar();
                final Thread captureThread = new Thread() {
                    @Override
                    public void run() {
                        // recording is set on the worker thread before start(), after the start
                        // time, so a tap that sees it also sees the time. A screen tap that
                        // arrives before then still toggles the toolbar.
                        captureStartTime = System.currentTimeMillis();
                        recording = true;
                        try {
                            screenRecorder.start();
                        } catch (final Exception e) {
                            recording = false;
                            StringWriter writer = new StringWriter();
                            e.printStackTrace(new PrintWriter(writer));
                            new CrashHandler(mContext, writer.toString()).collectAndReport();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showErrorDialog(e.getMessage());
                                }
                            });
                        }
                    }
                };// 延迟 200ms 再开始录制
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        captureThread.start();
                    }
                }, 200);
                break;
            // A result carrying local_path, local_id and local_ispic is added to the settings
            // dialog's local list. Without extras, nothing is added.
            case 101:
                if (data == null || data.getExtras() == null) {
                    return;
                }
                String chosenPath = data.getExtras().getString("local_path");
                int localId = data.getExtras().getInt("local_id");
                boolean isPic = data.getExtras().getBoolean("local_ispic");
                VideoLocalInfo videoLocalInfo = new VideoLocalInfo(isPic, localId, false, chosenPath);
                settingsPopup.addLocalVideo(videoLocalInfo, true);
                break;
            // Refreshes the record popup's user info and the VIP banner and badge.
            case 104:
                recordPopup.refreshUserInfo();
                updateVipViews();
                break;
        }
    }

    /**
     * The flag is cleared before stopping, so a second call does nothing. The dialog appears only
     * when stopRecording returns true.
     */
    private void stopCapture() {
        if (recording) {
            recording = false;
            if ((screenRecorder != null) && screenRecorder.stopRecording()) {
                showStopRecordDialog();
            }
        }
    }

    @SuppressLint("HandlerLeak")
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The scroll and blink loops repost themselves, so they end here with the screen.
        scrollHandler.removeCallbacksAndMessages(null);
        twinkleHandler.removeCallbacksAndMessages(null);
        // The check keeps this call from clearing instance when a newer activity has already
        // replaced it.
        if (instance == this) {
            instance = null;
        }
        if (scrollAnimator != null) {
            scrollAnimator.removeListener(scrollAnimListener);
        }
        // Stops any recording still running when the screen closes.
        stopCapture();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onStart() {
        super.onStart();

        // Resumes the frame animation paused in onStop. Pause and resume need API 19, which is why
        // the version is checked.
        if (scrollAnimator != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            scrollAnimator.resume();
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onStop() {
        super.onStop();

        // Saves the position and releases the player under the shared lock, so the next
        // surfaceCreated resumes from the same point.
        synchronized (this) {
            if (mediaPlayer != null) {
                seekPosition = mediaPlayer.getCurrentPosition();
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
        if (scrollAnimator != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            scrollAnimator.pause();
        }
    }

    /**
     * For VIP users it hides the banner, shows the badge and refreshes the settings dialog's video
     * list. Otherwise it does the reverse.
     */
    private void updateVipViews() {
        if (AppConfig.isVip) {
            vipBannerLayout.setVisibility(View.GONE);
            vipBadge.setVisibility(View.VISIBLE);
            settingsPopup.refreshVideoList();
        } else {
            vipBannerLayout.setVisibility(View.VISIBLE);
            vipBadge.setVisibility(View.GONE);
        }
    }

    /**
     * Finds the views and registers this activity on the VideoView's surface. The tips are shown
     * or hidden from flags that onCreate has already loaded.
     */
    private void findById() {
        marqueeText = (TextView) findViewById(R.id.text_marquee);
        contentLayout = (LinearLayout) findViewById(R.id.content_layout);
        toolbar = (LinearLayout) findViewById(R.id.toolbar);
        bgLayout = (FrameLayout) findViewById(R.id.layout_bg);
        scrollView = (HorizontalScrollView) findViewById(R.id.scroll_view);
        inputEdit = (EditText) findViewById(R.id.edit_input);
        wordButton = (TextView) findViewById(R.id.btn_word);
        recordButton = (TextView) findViewById(R.id.btn_record);
        libraryButton = (TextView) findViewById(R.id.btn_library);
        settingsLayout = (RelativeLayout) findViewById(R.id.layout_setting);
        vipLayout = (RelativeLayout) findViewById(R.id.layout_vip);
        vipBannerLayout = (RelativeLayout) findViewById(R.id.rl_vip);
        vipTip = (ImageView) findViewById(R.id.iv_vip_tip);
        settingTip = (ImageView) findViewById(R.id.iv_setting_tip);
        vipBadge = (ImageView) findViewById(R.id.img_vip);
        bgImage = (ImageView) findViewById(R.id.img_bg);
        videoView = (VideoView) findViewById(R.id.video_view);

        // Registering here means surfaceCreated starts the background player whenever the
        // VideoView's surface appears.
        surfaceHolder = videoView.getHolder();
        surfaceHolder.addCallback(this);
        if (showVipTip) {
            vipTip.setVisibility(View.VISIBLE);
        } else {
            vipTip.setVisibility(View.GONE);
        }
        if (showSettingTip) {
            settingTip.setVisibility(View.VISIBLE);
        } else {
            settingTip.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Posts a timestamp and a token derived from it and the device id, then reads the VIP status
     * from the reply. When the code is above 0, it saves the VIP flag, phone and VIP end, and
     * refreshes the VIP views.
     */
    public void fetchVipStatus() {
        long timestamp = new Date().getTime();
        Map<String, String> params = HttpUtils.buildCommonParams(mContext);
        params.put("timestamp", "" + timestamp);
        params.put("token", StringDecoder.decodeParts(timestamp + "", OpenUdid.getOpenUdid()));
        HttpUtils.post("TMRegister.ashx", params, new HttpCallback() {
            @Override
            public void onResult(String result) {
                // If parsing fails before the code is read, −999 stays and nothing is updated.
                int code = -999;
                try {
                    JSONObject jb = new JSONObject(result);
                    // A reply without a code counts as 1, which is treated as success.
                    code = jb.optInt("code", 1);
                    jb.optString("des");
                    vipStatus = JSON.parseObject(jb.optString("result"), VipStatusInfo.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (code > 0) {
                    try {
                        // Any userVip value above 0 marks the user as VIP.
                        if (vipStatus.getUserVip() > 0) {
                            AppConfig.isVip = true;
                        } else {
                            AppConfig.isVip = false;
                        }
                        mPreferences.edit().putBoolean("is_vip", AppConfig.isVip).commit();
                        mPreferences.edit().putString("key_phone", vipStatus.getPhone()).commit();
                        mPreferences.edit().putString("key_uservipend", vipStatus.getUserVipEnd()).commit();
                        updateVipViews();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        });
    }

    /**
     * Runs the VIP layout's click handler, which hides the tip and the toolbar and opens the
     * purchase popup.
     */
    public void clickVipButton() {
        vipLayout.performClick();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Stores the new holder before the worker thread reads it in setDisplay.
        surfaceHolder = holder;
        startBackgroundVideo();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The holder is cleared, and the player's position is saved before release, so a new
        // surface resumes playback from there.
        surfaceHolder = null;
        synchronized (this) {
            if (mediaPlayer != null) {
                seekPosition = mediaPlayer.getCurrentPosition();
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }
}
