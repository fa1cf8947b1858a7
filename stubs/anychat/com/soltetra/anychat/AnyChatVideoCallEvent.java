// Stand-in for the AnyChat SDK (lets the app's code run): video call callback.
package com.soltetra.anychat;

public interface AnyChatVideoCallEvent {
    void OnAnyChatVideoCallEvent(int dwEventType, int dwUserId, int dwErrorCode, int dwFlags, int dwParam, String userStr);
}
