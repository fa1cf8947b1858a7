// Stand-in for the AnyChat SDK (lets the app's code run): buffer and file transfer callbacks.
package com.soltetra.anychat;

public interface AnyChatTransDataEvent {
    void OnAnyChatTransBuffer(int dwUserid, byte[] lpBuf, int dwLen);

    void OnAnyChatTransFile(int dwUserid, String FileName, String TempFilePath, int dwFileLength, int wParam, int lParam, int dwTaskId);
}
