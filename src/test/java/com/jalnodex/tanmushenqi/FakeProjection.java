/*
 * Answers every projection query with a fixed value: the token is always valid, may project video
 * and audio but never secure video, hands virtual display flags back unchanged, has no launch
 * cookie and reports task id -1. Start, stop, callback registration and the display-created notice
 * do nothing, so no callback is ever invoked on the app.
 */
package com.jalnodex.tanmushenqi;

import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.PermissionEnforcer;

/**
 * The host's part of the system's screen capture dialog: the token the user's "start now" gives,
 * put into the result of request 103 as the system does.
 */
public class FakeProjection extends IMediaProjection.Stub {

    public FakeProjection() {
        // The stub's constructor takes a PermissionEnforcer, and an empty anonymous subclass is
        // given, overriding none of its checks.
        super(new PermissionEnforcer() {
        });
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public boolean canProjectVideo() {
        return true;
    }

    @Override
    public boolean canProjectAudio() {
        return true;
    }

    @Override
    public int applyVirtualDisplayFlags(int flags) {
        return flags;
    }

    @Override
    public boolean canProjectSecureVideo() {
        return false;
    }

    @Override
    public void start(IMediaProjectionCallback callback) {
    }

    @Override
    public void stop() {
    }

    @Override
    public void registerCallback(IMediaProjectionCallback callback) {
    }

    @Override
    public void unregisterCallback(IMediaProjectionCallback callback) {
    }

    @Override
    public android.app.ActivityOptions.LaunchCookie getLaunchCookie() {
        return null;
    }

    @Override
    public void setLaunchCookie(android.app.ActivityOptions.LaunchCookie cookie) {
    }

    @Override
    public int getTaskId() {
        return -1;
    }

    @Override
    public void setTaskId(int taskId) {
    }

    @Override
    public void notifyVirtualDisplayCreated(int displayId) {
    }
}
