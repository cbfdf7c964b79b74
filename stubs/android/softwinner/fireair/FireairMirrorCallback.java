/*
 * Stand-in for the FireAir device SDK (android.softwinner.fireair): the app's side of a mirror
 * receive session. The SDK asks for the display surface on a worker thread, since the answer may
 * wait for the surface to exist.
 */
package android.softwinner.fireair;

import android.view.Surface;

public interface FireairMirrorCallback {
    Surface requestDisplaySurface();

    void sinkConnectedCallback(String ssName, int localIp);
}
