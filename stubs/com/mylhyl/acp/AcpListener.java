/*
 * Stand-in for the Acp permission library's callback (com.mylhyl.acp), written for this project:
 * told whether all requested permissions are held, or which are not.
 */
package com.mylhyl.acp;

import java.util.List;

public interface AcpListener {

    void onGranted();

    void onDenied(List<String> permissions);
}
