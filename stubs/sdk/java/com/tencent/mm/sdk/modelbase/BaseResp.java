// Stand-in for the WeChat SDK's com.tencent.mm.sdk.modelbase.BaseResp (WeChat's reply with its
// error code); only what this project uses.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {

    /**
     * Only three of the SDK's error codes are defined here.
     */
    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
        int ERR_AUTH_DENIED = -4;
    }

    public int errCode;
}
