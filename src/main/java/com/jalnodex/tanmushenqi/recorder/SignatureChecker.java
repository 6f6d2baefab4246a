package com.jalnodex.tanmushenqi.recorder;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import java.util.Arrays;

/**
 * Compares the certificates of an installed package with this app's own.
 */
public class SignatureChecker {

    /**
     * True only when packageName is installed and signed with exactly the same certificates as
     * this app; a missing package, a package without signatures or any lookup error gives false.
     */
    public static boolean isSignedByApp(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            Signature[] own = getSignatures(pm, context.getPackageName());
            Signature[] other = getSignatures(pm, packageName);
            if (own == null || other == null || own.length == 0 || other.length != own.length) {
                return false;
            }
            for (Signature signature : other) {
                if (!contains(own, signature)) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @SuppressWarnings("deprecation")
    private static Signature[] getSignatures(PackageManager pm, String packageName) throws PackageManager.NameNotFoundException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
            SigningInfo signingInfo = info.signingInfo;
            if (signingInfo == null) {
                return null;
            }
            // the current signers, whether one certificate or several
            return signingInfo.getApkContentsSigners();
        }
        PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        return info.signatures;
    }

    private static boolean contains(Signature[] signatures, Signature signature) {
        for (Signature s : signatures) {
            if (s != null && signature != null && Arrays.equals(s.toByteArray(), signature.toByteArray())) {
                return true;
            }
        }
        return false;
    }
}
