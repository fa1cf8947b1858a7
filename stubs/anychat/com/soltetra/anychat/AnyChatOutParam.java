// Stand-in for the AnyChat SDK (lets the app's code run): output parameter of query calls.
package com.soltetra.anychat;

public class AnyChatOutParam {
    String strValue;

    public String GetStrValue() {
        return strValue;
    }
}
