// Stand-in for the AnyChat SDK (lets the app's code run): remote video views, nothing is rendered.
package com.soltetra.anychat;

import android.view.SurfaceHolder;

public class VideoHelper {
    private int bound;

    public int bindVideo(SurfaceHolder holder) {
        return bound++;
    }

    public void SetVideoUser(int index, int userId) {
    }

    public void UnBindVideo(int index) {
    }
}
