/*
 * Sends registration SMS-code and phone-registration requests and reports each outcome to the
 * caller's Handler as a Message. Each request gets its own listener that holds the handler passed
 * in, so requests do not share reply state. Result code 000000 maps to one message code per
 * request (65541, 65543), and everything else, including empty codes, transport errors and lost
 * connectivity, to that request's failure code (65542, 65544). A local password complexity check
 * sits alongside.
 */
package dlxx.mam_html_framework.suger.manager.login;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import dlxx.mam_html_framework.R;
import dlxx.mam_html_framework.suger.http.https.IDataHttpListener;
import dlxx.mam_html_framework.suger.http.response.BaseResponse;
import dlxx.mam_html_framework.suger.http.login.GetSmsCodeRegister;
import dlxx.mam_html_framework.suger.http.login.RegisterReq;
import dlxx.mam_html_framework.suger.util.AES;

import org.apache.http.Header;

public class RegisterManager {

    private Context mContext;
    private static RegisterManager registerManager;
    private Handler mHandler;

    private RegisterManager(Context context) {
        this.mContext = context;
    }

    /**
     * Lazily creates the single instance on the first call; the Context passed then is kept and is
     * later used to load error strings.
     */
    public static RegisterManager getInstance(Context context) {
        if (registerManager == null) {
            registerManager = new RegisterManager(context);
        }
        return registerManager;
    }

    /**
     * 注册短信
     */
    public void sendGetRegisterSmsRequest(String phoneNum, int regType, String unionId, final Handler handler) {
        GetSmsCodeRegister getSmsCodeRegister = new GetSmsCodeRegister(phoneNum,regType,unionId);
        // The handler is captured by this listener for this call only, so a later call cannot
        // redirect this reply.
        getSmsCodeRegister.sendJsonRequest(new IDataHttpListener() {
            @Override
            public void onReceiveData(Object responseObj) {
                BaseResponse baseResponse = (BaseResponse)responseObj;
                // A present resultCode decides the message: 000000 sends 65541 and any other code
                // 65542, both carrying resultDesc; an empty code sends 65542 with an empty string.
                // Nothing is sent when handler is null.
                if(!TextUtils.isEmpty(baseResponse.resultCode) && handler != null){
                    if(baseResponse.resultCode.equals("000000")){
                        Log.e("TEST", "GET_SMS_CODE_SUCCESS");
                        Message msg = new Message();
                        msg.what = 65541;
                        msg.obj = baseResponse.resultDesc;
                        handler.sendMessage(msg);
                    }else{
                        Log.e("TEST", "GET_SMS_CODE_FAIL");
                        Message msg = new Message();
                        msg.what = 65542;
                        msg.obj = baseResponse.resultDesc;
                        handler.sendMessage(msg);
                    }
                }else{
                    if(handler!=null){
                        handler.sendMessage(handler.obtainMessage(
                                65542, ""));
                    }
                }
            }

            @Override
            public void onNetNotConnected(int errorCode, String errorMsg) {
                if(handler != null){
                    handler.sendMessage(handler.obtainMessage(65542,errorMsg));
                }
            }

            @Override
            public void onReceiveError(int errorCode, String errorMsg) {
                if(handler != null){
                    // An empty server error message is replaced with the conect_service_fail
                    // string resource so the handler always receives some text; lost-connectivity
                    // errors are passed through unchanged.
                    if(TextUtils.isEmpty(errorMsg)){
                        errorMsg = mContext.getResources().getString(R.string.conect_service_fail);
                    }
                    handler.sendMessage(handler.obtainMessage(65542,errorMsg));
                }
            }

            @Override
            public void onReceiveHeaders(Header[] httpHeaders) {

            }
        });

    }

    /**
     * 请求手机注册
     */
    public void sendPhoneRegisterRequest(String phoneNum, String pwmm, String checkCode,String regType,String unionId, final Handler handler) {
        Log.e("RegisterManager", "sendPhoneRegisterRequest() phoneNum=" + phoneNum);
        Log.e("RegisterManager", "sendPhoneRegisterRequest() checkCode=" + checkCode);
        Log.e("RegisterManager", "sendPhoneRegisterRequest() regType=" + regType);
        Log.e("RegisterManager", "sendPhoneRegisterRequest() unionId=" + unionId);
        // The password is AES-encrypted here before it goes into the request, so callers must pass
        // it unencrypted or it is encrypted twice.
        pwmm = AES.encrypt("YOUR_AES_KEY",pwmm);
        RegisterReq registerReq = new RegisterReq(phoneNum,pwmm,checkCode,regType,unionId);
        registerReq.sendJsonRequest(new IDataHttpListener() {
            @Override
            public void onReceiveData(Object responseObj) {
                BaseResponse baseResponse = (BaseResponse)responseObj;
                // Same mapping as the SMS-code request with its own codes: 000000 gives 65543, any
                // other code or an empty one gives 65544.
                if(!TextUtils.isEmpty(baseResponse.resultCode) && handler != null){
                    if(baseResponse.resultCode.equals("000000")){
                        Message msg = new Message();
                        msg.what = 65543;
                        msg.obj = baseResponse.resultDesc;
                        handler.sendMessage(msg);
                    }else{
                        Message msg = new Message();
                        msg.what = 65544;
                        msg.obj = baseResponse.resultDesc;
                        handler.sendMessage(msg);
                    }
                }else{
                    if(handler != null){
                        handler.sendMessage(handler.obtainMessage(65544,""));
                    }
                }
            }

            @Override
            public void onNetNotConnected(int errorCode, String errorMsg) {
                if(handler != null){
                    handler.sendMessage(handler.obtainMessage(65544,errorMsg));
                }
            }

            @Override
            public void onReceiveError(int errorCode, String errorMsg) {
                if(handler != null){
                    if(TextUtils.isEmpty(errorMsg)){
                        errorMsg = mContext.getResources().getString(R.string.conect_service_fail);
                    }
                    handler.sendMessage(handler.obtainMessage(65544,errorMsg));
                }
            }

            @Override
            public void onReceiveHeaders(Header[] httpHeaders) {

            }
        });
    }

    /**
     * 判断密码是否复杂
     *
     * @param pwmm
     * @return true/false
     */
    public boolean isPwmmComplex(String pwmm) {
        // Fewer than 8 characters fails at once without scanning; a null pwmm throws
        // NullPointerException here.
        if (pwmm.length() < 8) {
            return false;
        } else {
            boolean letter = false;
            boolean digit = false;
            boolean symbol = false;
            // Each character sets one flag: ASCII digits, ASCII letters of either case, and
            // anything else, including spaces and non-ASCII letters, counts as a symbol. Example:
            // "abcd1234" has letters and digits but no symbol and fails; "abcd123!" passes.
            for (int i = 0; i < pwmm.length(); i++) {
                char ch = pwmm.charAt(i);
                if (ch >= '0' && ch <= '9') {
                    digit = true;
                } else if (ch >= 'A' && ch <= 'Z') {
                    letter = true;
                } else if (ch >= 'a' && ch <= 'z') {
                    letter = true;
                } else {
                    symbol = true;
                }
            }
            // 密码至少8位，而且必须同时出现字母，数字和符号
            if (letter && digit && symbol) {
                return true;
            } else {
                return false;
            }
        }

    }
}
