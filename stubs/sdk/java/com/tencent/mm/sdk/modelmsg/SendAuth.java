// Stand-in for the WeChat SDK's com.tencent.mm.sdk.modelmsg.SendAuth (the OAuth authorization
// request and its reply carrying the code); only what this project uses.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public final class SendAuth {

    public static class Req extends BaseReq {
        public String scope;
        public String state;
    }

    public static class Resp extends BaseResp {
        public String code;
    }

    private SendAuth() {
    }
}
