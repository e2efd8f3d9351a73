/*
 * Second step of mobile registration. It receives a phone number from the previous screen and
 * requests an SMS code for it as soon as it opens. The user then submits the number, a password
 * typed twice and the received code. Requests go through RegisterManager with mHandler as the
 * reply target, and mHandler reacts to integer result codes by hiding the loading dialog, showing
 * toasts and re-enabling the get-code label. After a code is sent, smsTimerTask drives a countdown
 * on a background Timer that posts ticks to mHandler, which updates the label on the main thread
 * and decrements the static counter. cleanSendTimerTask stops that Timer before each new
 * countdown, when the countdown ends, and in onDestroy.
 */
package dlxx.mam_html_framework.Acticity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import dlxx.mam_html_framework.R;
import dlxx.mam_html_framework.suger.manager.login.AccountsManager;
import dlxx.mam_html_framework.suger.manager.login.RegisterManager;
import dlxx.mam_html_framework.suger.mode.AccountModel;
import dlxx.mam_html_framework.suger.http.model.Model;
import dlxx.mam_html_framework.suger.util.SQLiteUtils;
import dlxx.mam_html_framework.suger.util.Util;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class LoginMobileSmsActivity extends Activity implements View.OnClickListener{

    private static final String TAG = "LoginActivity";

    public static final int MSG_3PART_LOGIN_START = 1;

    public static final int MSG_3PART_LOGIN_SUCCESS = 2;

    public static final int MSG_3PART_LOGIN_FAILED = 3;

    public static final int MSG_3PART_LOGIN_CANCEL = 4;

    public static final int NEED_CLEAN_PASSWORD_INPUT = 100001;

    private static final int NOT_AUTO_LOGIN = 0;

    private static final int AUTO_LOGIN = 1;

    private static final int SMS_LOGIN = 2;

    /**
     * Length of the resend countdown in seconds. With one tick per second, the label shows 10 down
     * to 1 before the get-code text returns.
     */
    private static final int SMS_WAIT_TIME = 10;

    /**
     * The countdown is static, so its value is shared by every instance. It starts at 10 and is
     * reset when it reaches 0 or the screen is destroyed.
     */
    private static int smsGetTime = SMS_WAIT_TIME;


    
    /**
     * Message codes the countdown posts to mHandler. They are kept apart from the request result
     * codes 65541 to 65544 that the same handler receives.
     */
    private static final int REFREASH_SMS_GET_TIME = 0x11110011;
    
    private static final int REFREASH_SMS_TIME_END = 0x11110012;


    
    /**
     * Cap enforced by addEditWatcher on both password fields.
     */
    private static final int PWD_LENGTH=20;
    private static final int NAME_LENGTH=20;
    private static final int IDENTIFY_LENGTH=10;
    
    private ProgressDialog m_pDialog = null;

    private Context context;

    private String guid;

    private Activity activity;

    private AccountsManager accountsManager;

    private RegisterManager registerManager;

    private String name;

    private  String pwmm;

    private String checkCode = null;

    private boolean isClick = false;

    private Timer timer = new Timer();

    private ArrayList<AccountModel> mAccountList;
    
    private ArrayList<Model> list;

    /* 登录用户类型 */
    private int userType = 1001;

    private boolean isFirstLogin = false;


    
    private TextView tvPhoneNumber;


    private Button btn_internal_submit,btn_mobile_reg;
    
    private long startTime;
    /**
     * Replaced in onCreate by the intent extra, which is null when the extra is absent;
     * sendSmsCode treats null and empty alike.
     */
    private String phoneNum = "";
    

    private LinearLayout textboxs;

    private View login_line1, login_line2;

    private EditText internalIdentify,internalUserpwd,internalUserpwd2;

    private TextView identifyImage;

    private ImageView close_btn;

    private Button forget_pass_btn;

    private Button login_button;

    private TextView nodeSet;

    private LinearLayout root_internal_login;

    
    /**
     * Both are rebuilt by smsTimerTask and set to null by cleanSendTimerTask, because a cancelled
     * Timer cannot schedule new tasks.
     */
    private Timer smsTimer;
    private TimerTask smsTimerTask;
    
    @Override
    protected void onDestroy() {
        if (m_pDialog != null) {
            m_pDialog.dismiss();
            m_pDialog = null;
        }
        // Stops the countdown so no further ticks reach mHandler after the views are gone.
        cleanSendTimerTask();
        smsGetTime = SMS_WAIT_TIME;
        super.onDestroy();
    }

    /**
     * Uses the dialog created in onCreate and must not be called after onDestroy has cleared it.
     */
    public synchronized void showLoadingDialog(String comText) {
        m_pDialog.setIndeterminate(false);
        m_pDialog.setCancelable(false);
        m_pDialog.setMessage(comText);
        m_pDialog.show();
    }

    public synchronized void dismissLoadingDialog() {
        // Only hides, so the same dialog can be shown again for the next request; onDestroy
        // dismisses it.
        m_pDialog.hide();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /*
     * @see android.app.Activity#onActivityResult(int, int,
     * android.content.Intent)
     */
  
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;
        // 隐藏标题栏
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        Log.e(TAG, "onCreate() +++");
        m_pDialog = new ProgressDialog(this);
        m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // LoginMobileRegActivity puts the trimmed, pattern-checked number under this key.
        phoneNum = getIntent().getStringExtra("phonenum");
        // registerManager must be set before sendSmsCode runs at the end of onCreate.
        registerManager = RegisterManager.getInstance(this);
        setContentView(R.layout.login_mobile_sms_activity);
        WindowManager m = getWindowManager();
        Display d = m.getDefaultDisplay();  //为获取屏幕宽、高
        android.view.WindowManager.LayoutParams p = getWindow().getAttributes();  //获取对话框当前的参数值
        p.width = (int) (d.getWidth() * 0.9);    //宽度设置为屏幕的0.9
        getWindow().setAttributes(p);

        close_btn = (ImageView) findViewById(R.id.close_btn);
        forget_pass_btn = (Button) findViewById(R.id.forget_pass_btn);
        btn_mobile_reg = (Button) findViewById(R.id.btn_mobile_reg);

        View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        };
        close_btn.setOnClickListener(onClickListener);


        internalUserpwd = (EditText) findViewById(R.id.et_internal_login_pwd);
        internalUserpwd2 = (EditText) findViewById(R.id.et_internal_login_pwd2);
        internalIdentify = (EditText) findViewById(R.id.et_internal_login_identifycode);
        // Each field gets its own watcher instance, so the two fields do not share captured text.
        addEditWatcher(internalUserpwd);
        addEditWatcher(internalUserpwd2);
        identifyImage = (TextView) findViewById(R.id.img_internal_login_identify);
        // setOnClickListener makes the view clickable, so it has to come before sendSmsCode, which
        // disables the label while a request is out.
        identifyImage.setOnClickListener(this);
        btn_internal_submit = (Button) findViewById(R.id.btn_internal_submit);
        btn_internal_submit.setOnClickListener(this);
        
        
        tvPhoneNumber = (TextView) findViewById(R.id.tvPhoneNumber);

        
        textboxs = (LinearLayout) findViewById(R.id.ll_internal_login_show);
        // Runs last because it uses tvPhoneNumber, identifyImage, registerManager and the loading
        // dialog, all of which are set up above.
        sendSmsCode();
    }

    /**
     * 发送短信验证码
     */
  
    private void sendSmsCode() {
        // With no number, nothing is sent and the label keeps its layout text and stays clickable.
        // A tap on it just calls this method again with the same empty result.
        if(!TextUtils.isEmpty(phoneNum)){
            // The confirmation line stays hidden until the handler gets the success code, which
            // shows it again with the number.
            tvPhoneNumber.setVisibility(View.GONE);
            registerManager.sendGetRegisterSmsRequest(phoneNum, 0, "", mHandler);
            identifyImage.setText("发送中...");
            // Stays unclickable until a failure code or the end of the countdown re-enables it,
            // which blocks duplicate requests.
            identifyImage.setClickable(false);
            showLoadingDialog("请稍候...");
        }
    }
    
    // 密码输入框长度限制
    
    private void addEditWatcher(final EditText pwdEdit) {
        pwdEdit.addTextChangedListener(new TextWatcher() {
            
            private CharSequence temp;
            
            private int selectionStart;
            private int selectionEnd;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                temp = s;
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                selectionStart = pwdEdit.getSelectionStart();
                selectionEnd = pwdEdit.getSelectionEnd();
                
                // temp is the live text passed to onTextChanged, so it already holds the new
                // content here. Example: typing a 21st character deletes it, resets the text and
                // keeps the cursor at 20 or less. The nested watcher call then sees 20 characters
                // and does nothing.
                if (!TextUtils.isEmpty(temp)) {
                    if(temp.length() > PWD_LENGTH) {
                        s.delete(PWD_LENGTH, s.length());
                        int tempSelection = selectionStart;
                        pwdEdit.setText(s);
                        pwdEdit.setSelection(Math.min(tempSelection, pwdEdit.length()));
                        Toast.makeText(LoginMobileSmsActivity.this, "密码最多20个字符", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }
    
    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there
     * and may update views. It is passed to every RegisterManager request and also receives the
     * countdown ticks.
     */
    protected Handler mHandler =new Handler(){
        String resultMsg="";
        
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The log names this code as the SMS-code success. The countdown starts only here,
                // so the label stays disabled from the moment of sending until the countdown ends.
                case 65541:
                    dismissLoadingDialog();
                    tvPhoneNumber.setVisibility(View.VISIBLE);
                    tvPhoneNumber.setText("已向手机"+phoneNum+"发送验证码,请查收!");
                    Log.e(TAG, "handleMessage() GET_SMS_CODE_SUCCESS");
                    smsTimerTask();
                    break;

                // Both this code and 65544 re-enable the label and toast the text carried in
                // msg.obj, which must be a String or the cast fails.
                case 65542:
                    dismissLoadingDialog();
                    identifyImage.setClickable(true);
                    Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT).show();
                    break;
                // Shows the success toast but leaves the screen open.
                case 65543:
                    dismissLoadingDialog();
                    Toast.makeText(context, "注册成功！", Toast.LENGTH_SHORT).show();
                    break;
                case 65544:
                    dismissLoadingDialog();
                    identifyImage.setClickable(true);
                    Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT).show();
                    break;
                // The value is shown first and decremented after, so the first tick shows 10 and
                // the tenth shows 1.
                case REFREASH_SMS_GET_TIME:
                    identifyImage.setText(smsGetTime+"秒");
                    identifyImage.setClickable(false);
                    smsGetTime = smsGetTime-1;
                    break;
                // Posted once by the timer task after it has reset the count and stopped itself;
                // it restores the get-code text and lets the user request again.
                case REFREASH_SMS_TIME_END:
                    Log.e(TAG, "smsGetTime = " + smsGetTime);
                    identifyImage.setText(R.string.account_itentify_get);
                    identifyImage.setClickable(true);
                    break;
                default:
                    break;
            }
        }
    };
    
    
    /**
     * 短信验证码倒计时
     */
    
    private void smsTimerTask() {
        // The task runs every second after a 1-second delay. A running countdown is stopped
        // first, so only one task decrements the shared count.
        cleanSendTimerTask();
        if (smsTimer == null) {
            smsTimer = new Timer();
        }
        smsTimerTask = new TimerTask() {
            @Override
            public void run() {
                // Trace: ticks at 1 s to 10 s see counts 10 down to 1 and post refresh messages.
                // At 11 s the count is 0, so it is reset to 10, the timer is stopped and the end
                // message is posted.
                if (smsGetTime > 0) {    
                    mHandler.sendEmptyMessage(REFREASH_SMS_GET_TIME);
                }else{
                    smsGetTime = SMS_WAIT_TIME;
                    // Cancelling the Timer from inside its own task lets the current run finish
                    // and prevents any later run.
                    cleanSendTimerTask();
                    mHandler.sendEmptyMessage(REFREASH_SMS_TIME_END);
                }
            }
        };
        smsTimer.schedule(smsTimerTask, 1000, 1000);
    }
    
    /**
     * 停止定时任务
     */
  
    private void cleanSendTimerTask() {
        // Each part is skipped when already null, so this can be called more than once, as
        // onDestroy does after the countdown may already have stopped itself.
        if (smsTimerTask != null) {
            smsTimerTask.cancel();
            smsTimerTask = null;
        }
        if (smsTimer != null) {
            smsTimer.cancel();
            // purge() drops cancelled tasks from the queue, and the Timer itself is discarded so
            // smsTimerTask builds a fresh one.
            smsTimer.purge();
            smsTimer = null;
        }
    }

    private void setLoginIdentifyBg(Drawable bg) {
        if (Build.VERSION.SDK_INT >= 16) {
            identifyImage.setBackgroundDrawable(bg);
        } else {
            identifyImage.setBackgroundDrawable(bg);
        }
    }

    /*
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
  
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_internal_login_identify:
                // Tapping the label requests a new code; the label is clickable only when no send
                // or countdown is running.
                sendSmsCode();
            break;
            case R.id.btn_internal_submit:
                
                // The dialog is shown before validation, so each failing check below hides it
                // again before returning.
                this.showLoadingDialog(getResources().getString(R.string.lodining));
                String pwmm = internalUserpwd.getText().toString().trim();
                String pwmm2 = internalUserpwd2.getText().toString().trim();
                
                // Compared before the empty check, so two empty fields count as equal and are then
                // reported as an empty password. Example: "abc" and "abd" stop here.
                if(!pwmm.equals(pwmm2)){
                    dismissLoadingDialog();
                    Toast.makeText(this, "您两次输入的密码不一致!", Toast.LENGTH_SHORT).show();
                    return;
                }
                
                String checkCode = internalIdentify.getText().toString().trim();
                Log.e(TAG, "checkCode=" + checkCode);
                if (pwmm.equals("") || pwmm == null) {
                    dismissLoadingDialog();
                    internalUserpwd.setText("");
                    internalUserpwd.requestFocus();
                    Toast.makeText(this, R.string.password_not_null, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (checkCode.equals("") || checkCode == null) {
                    dismissLoadingDialog();
                    internalIdentify.setText("");
                    internalIdentify.requestFocus();
                    Toast.makeText(this, R.string.input_identify, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The last saved account decides the register type. Example: loginType " 2 " trims
                // to 2 and sends "2" with the third-party UnionId; 0, 4 or any other number falls
                // through to type "0" with an empty id.
                AccountModel model=SQLiteUtils.getLastLoginAccounts();
                Log.e(TAG, "model=" + model);
                if (model != null) {
                    try {
                        int type = Integer.parseInt(model.loginType.trim());
                        // 上次为第三方登录时带上第三方账号的UnionId
                        if (type == 1
                                || type == 2
                                || type == 3) {
                            registerManager.sendPhoneRegisterRequest(phoneNum, pwmm, checkCode,
                                    "" + type, LoginActivity.mThridPartyLogin.mUnionId, mHandler);
                            return;
                        }
                    } catch (Exception e) {
                        Log.e(TAG,"btn_internal_submit Exception="+e.toString());
                    }
                }
                // The dialog stays up here; mHandler hides it when the reply code arrives.
                registerManager.sendPhoneRegisterRequest(phoneNum, pwmm, checkCode,
                        "0", "", mHandler);
                break;

            default:
                break;
        }

    }

    /**
     * Runs on the Timer's background thread after 3000 ms and only sets isClick.
     */
    private void reRequestCheck() {
        // 3秒后重新设置为可发送状态
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                isClick = true;
            }
        }, 3000);
    }

    private void showErrorToast() {

        // Checks the network again; the message blames the service when it reports OK, otherwise
        // the network.
        if (Util.isNetWorkOK(this)) {
            Toast.makeText(this, getResources().getString(R.string.conect_service_fail),
                    Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getResources().getString(R.string.network_error),
                    Toast.LENGTH_SHORT).show();
        }

    }

}
