// Stand-in for the QQ SDK's com.tencent.tauth.UiError (the error a QQ login reports); only what
// this project uses.
package com.tencent.tauth;

public class UiError {

    public int errorCode;
    public String errorMessage;
}
