// Stand-in for the AnyChat SDK (lets the app's code run): area/queue object callback.
package com.soltetra.anychat;

public interface AnyChatObjectEvent {
    void OnAnyChatObjectEvent(int dwObjectType, int dwObjectId, int dwEventType, int dwParam1, int dwParam2, int dwParam3, int dwParam4, String strParam);
}
