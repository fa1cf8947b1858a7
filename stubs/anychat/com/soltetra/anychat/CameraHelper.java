// Stand-in for the AnyChat SDK (lets the app's code run): local camera, no device behind it.
package com.soltetra.anychat;

import android.content.Context;
import android.view.SurfaceHolder;

public class CameraHelper implements SurfaceHolder.Callback {
    public void SetContext(Context context) {
    }

    public void SelectVideoCapture(int mode) {
    }

    public void CloseCamera() {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
