// Stand-in for the WeChat SDK's com.tencent.mm.sdk.modelbase.BaseReq (the request a third-party
// app sends to WeChat); only what this project uses.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
}
