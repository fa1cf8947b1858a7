// Stand-in for the AnyChat SDK (lets the app's code run): recording callback.
package com.soltetra.anychat;

public interface AnyChatRecordEvent {
    void OnAnyChatRecordEvent(int dwUserId, int dwErrorCode, String lpFileName, int dwElapse, int dwFlags, int dwParam, String lpUserStr);
}
