// Stand-in for the Weibo SDK's com.sina.weibo.sdk.auth.sso.SsoHandler and for Weibo's sign-in:
// authorize answers on the main thread, as Weibo does once the user has agreed, with the stand-in
// user's (stubsdk.StandInUser) uid, stable for that user, and a fresh access token.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.WeiboAuthListener;

import java.nio.charset.Charset;
import java.util.UUID;

import stubsdk.StandInUser;

public class SsoHandler {

    public SsoHandler(Activity activity) {
    }

    /**
     * The listener never receives onCancel or onWeiboException from this stub.
     */
    public void authorize(final WeiboAuthListener listener) {
        long bits = UUID.nameUUIDFromBytes(("weibo:" + StandInUser.user)
                .getBytes(Charset.forName("UTF-8"))).getMostSignificantBits();
        final Bundle values = new Bundle();
        values.putString("uid", String.valueOf(1000000000L + (bits & Long.MAX_VALUE) % 9000000000L));
        values.putString("access_token", UUID.randomUUID().toString().replace("-", ""));
        values.putString("expires_in", "157679999");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(values);
            }
        });
    }
}
