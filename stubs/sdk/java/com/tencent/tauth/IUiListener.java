// Stand-in for the QQ SDK's com.tencent.tauth.IUiListener (the callback of a QQ login); only what
// this project uses.
package com.tencent.tauth;

public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();
}
