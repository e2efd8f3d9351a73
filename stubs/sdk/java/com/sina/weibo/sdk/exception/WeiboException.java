// Stand-in for the Weibo SDK's com.sina.weibo.sdk.exception.WeiboException (the error a Weibo
// authorization reports); only what this project uses.
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {

    public WeiboException(String message) {
        super(message);
    }
}
