package com.jalnodex.tanmushenqi.recorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records the screen with the microphone into an mp4 through MediaProjection, a VirtualDisplay and
 * MediaRecorder. start() runs on a worker thread, stopRecording() on the main thread.
 */
public class ScreenRecorder {

    private static final int FRAME_RATE = 30;
    private static final int BIT_RATE = 4 * 1024 * 1024;

    private final Context context;
    /**
     * The result data of the system's screen capture dialog (request 103).
     */
    private final Intent permissionData;
    private final int width;
    private final int height;
    private final int dpi;

    private MediaProjection projection;
    private MediaRecorder recorder;
    private VirtualDisplay virtualDisplay;
    private File outputFile;
    private boolean started;

    public ScreenRecorder(Context context, Intent permissionData, int width, int height, int dpi) {
        this.context = context;
        this.permissionData = permissionData;
        // the encoder wants even sizes
        this.width = width & ~1;
        this.height = height & ~1;
        this.dpi = dpi;
    }

    /**
     * Starts recording; throws when the projection, the recorder or the display cannot be set up,
     * after releasing whatever was made.
     */
    @SuppressWarnings("deprecation")
    public synchronized void start() throws Exception {
        if (started) {
            return;
        }
        try {
            MediaProjectionManager manager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            projection = manager.getMediaProjection(Activity.RESULT_OK, permissionData);
            if (projection == null) {
                throw new IllegalStateException("no screen capture permission");
            }
            // from Android 14 a callback must be registered before the display is made
            projection.registerCallback(new MediaProjection.Callback() {
            }, new Handler(Looper.getMainLooper()));

            outputFile = newOutputFile();
            recorder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new MediaRecorder(context) : new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setVideoSize(width, height);
            recorder.setVideoFrameRate(FRAME_RATE);
            recorder.setVideoEncodingBitRate(BIT_RATE);
            recorder.setOutputFile(outputFile.getAbsolutePath());
            recorder.prepare();

            virtualDisplay = projection.createVirtualDisplay("ScreenRecorder", width, height, dpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, recorder.getSurface(), null, null);
            recorder.start();
            started = true;
        } catch (Exception e) {
            release();
            deleteOutput();
            throw e;
        }
    }

    /**
     * Stops and releases everything; true when a recording was made and its file kept. False when
     * nothing was started or the stop failed, and then the broken file is deleted.
     */
    public synchronized boolean stopRecording() {
        if (!started) {
            release();
            return false;
        }
        started = false;
        boolean ok = true;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stop throws when no valid data was recorded
            ok = false;
        }
        release();
        if (!ok) {
            deleteOutput();
        }
        return ok;
    }

    private File newOutputFile() {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        if (dir == null) {
            // no external storage mounted
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_MOVIES);
        }
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IllegalStateException("cannot create " + dir);
        }
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return new File(dir, "record_" + name + ".mp4");
    }

    private void release() {
        if (recorder != null) {
            recorder.reset();
            recorder.release();
            recorder = null;
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (projection != null) {
            projection.stop();
            projection = null;
        }
    }

    private void deleteOutput() {
        if (outputFile != null && outputFile.exists()) {
            outputFile.delete();
        }
    }
}
