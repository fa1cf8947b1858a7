// Stand-in for the AnyChat SDK (lets the app's code run): orientation sensor, no device behind it.
package com.soltetra.anychat;

import android.content.Context;

public class SensorHelper {
    public void InitSensor(Context context) {
    }
}
