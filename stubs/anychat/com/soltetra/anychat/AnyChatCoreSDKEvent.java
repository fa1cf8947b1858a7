// Stand-in for the AnyChat SDK (lets the app's code run): core JSON event callback.
package com.soltetra.anychat;

public interface AnyChatCoreSDKEvent {
    void OnAnyChatCoreSDKEvent(int dwEventType, String szJsonStr);
}
