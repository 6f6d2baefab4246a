/*
 * Stand-in for the Acp permission library (com.mylhyl.acp), written for this project. request
 * checks each permission against the context and calls back at once: onGranted when all are held,
 * otherwise onDenied with the missing ones (and the denied message, if any, as a Toast). It does
 * not ask the user; a permission counts once the host has granted it.
 */
package com.mylhyl.acp;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class Acp {

    private final Context context;

    private Acp(Context context) {
        this.context = context.getApplicationContext();
    }

    public static Acp getInstance(Context context) {
        return new Acp(context);
    }

    public void request(AcpOptions options, AcpListener listener) {
        List<String> denied = new ArrayList<String>();
        for (String permission : options.getPermissions()) {
            if (context.checkPermission(permission, Process.myPid(), Process.myUid())
                    != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            listener.onGranted();
        } else {
            if (!TextUtils.isEmpty(options.getDeniedMsg())) {
                Toast.makeText(context, options.getDeniedMsg(), Toast.LENGTH_SHORT).show();
            }
            listener.onDenied(denied);
        }
    }
}
