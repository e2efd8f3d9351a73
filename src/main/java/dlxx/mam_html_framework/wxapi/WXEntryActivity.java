/*
 * Receives the result of a WeChat login. onCreate and onNewIntent pass the incoming intent to the
 * IWXAPI held by LoginActivity.mThridPartyLogin, and the SDK calls back onReq or onResp. On
 * success, onResp stores the returned authorization code in the static WeiXinLogin.APP_CODE and
 * sets the shared isLogining flag. Other results clear that flag and show a toast. The activity
 * closes itself after every callback.
 */
package dlxx.mam_html_framework.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

import dlxx.mam_html_framework.Acticity.LoginActivity;
import dlxx.mam_html_framework.suger.mode.WeiXinLogin;

/**
 * 微信登录回调结果
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler{

	private final static String Tag="WXEntryActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((IWXAPI)LoginActivity.mThridPartyLogin.getLoginApi()).handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req) {
		// Requests sent from WeChat are not processed; the activity just closes.
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.e(Tag, "errCode:" + resp.errCode);
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			LoginActivity.mThridPartyLogin.isLogining=false;
			Toast.makeText(this, "被拒绝", Toast.LENGTH_LONG).show();
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			LoginActivity.mThridPartyLogin.isLogining=false;
			Toast.makeText(this, "取消!", Toast.LENGTH_LONG).show();
			break;
		case BaseResp.ErrCode.ERR_OK:
			LoginActivity.mThridPartyLogin.isLogining=true;
			if (LoginActivity.mThridPartyLogin.isLogining){
				// The cast to SendAuth.Resp is valid only for responses to an authorization
				// request.
				final SendAuth.Resp sendAuthResp = (SendAuth.Resp) resp;
				WeiXinLogin.APP_CODE=sendAuthResp.code;
				finish();
			}else{
				Toast.makeText(this, "成功!", Toast.LENGTH_LONG).show();
			}
			break;
		default:
			LoginActivity.mThridPartyLogin.isLogining=false;
			Toast.makeText(this, "失败!", Toast.LENGTH_LONG).show();
			break;
		}
		// Runs after every branch, so the activity closes whatever the error code.
		finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent, so getIntent on the next line returns the new result rather
		// than the one the activity was created with.
		setIntent(intent);
		((IWXAPI)LoginActivity.mThridPartyLogin.getLoginApi()).handleIntent(getIntent(),this);
		finish();
	}
}
