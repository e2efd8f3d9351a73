// Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.WXAPIFactory and for the WeChat app
// itself: sendReq answers an authorization request the way WeChat does, by starting the app's
// <package>.wxapi.WXEntryActivity with the reply, which handleIntent turns back into a
// SendAuth.Resp. The answer is the stand-in user's (stubsdk.StandInUser): a code issued for that
// user ("<user>.<nonce>", which the stand-in exchange server reads back), or a denial/cancel.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.util.UUID;

import stubsdk.StandInUser;

public class WXAPIFactory {

    private static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";
    private static final String EXTRA_CODE = "_wxapi_sendauth_resp_token";

    public static IWXAPI createWXAPI(final Context context, String appId) {
        return new IWXAPI() {

            @Override
            public boolean sendReq(BaseReq req) {
                // Only authorization requests are answered here. Other requests return false,
                // while the real SDK hands them to WeChat as well.
                if (!(req instanceof SendAuth.Req)) {
                    return false;
                }
                int errCode = StandInUser.wxErrCode;
                Intent intent = new Intent();
                intent.setClassName(context.getPackageName(),
                        context.getPackageName() + ".wxapi.WXEntryActivity");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(EXTRA_ERR_CODE, errCode);
                if (errCode == BaseResp.ErrCode.ERR_OK) {
                    intent.putExtra(EXTRA_CODE, StandInUser.user + "."
                            + UUID.randomUUID().toString().replace("-", ""));
                }
                context.startActivity(intent);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
                    return false;
                }
                SendAuth.Resp resp = new SendAuth.Resp();
                resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
                resp.code = intent.getStringExtra(EXTRA_CODE);
                handler.onResp(resp);
                return true;
            }
        };
    }

    private WXAPIFactory() {
    }
}
