/*
 * Runs a login window sized to 85% of the screen width that signs a user in either with name,
 * password and image captcha or through a WeiXin, QQ or WeiBo login object. Button clicks validate
 * input and start requests through the AccountsManager singleton, handing it mHandler. mHandler is
 * the one place where outcomes come back as message codes: it updates the dialog, the captcha view
 * and the fields, and on success sets the result for the caller and finishes. Captcha state is
 * shared across methods in checkCode, guid and isClick, and any edit to name or password resets
 * it. m_pDialog is created in onCreate, so showLoadingDialog and dismissLoadingDialog may only run
 * after that.
 */
package dlxx.mam_html_framework.Acticity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import dlxx.mam_html_framework.R;
import dlxx.mam_html_framework.suger.http.login.ImageResponse;
import dlxx.mam_html_framework.suger.http.login.Login;
import dlxx.mam_html_framework.suger.manager.login.AccountsManager;
import dlxx.mam_html_framework.suger.mode.AccountModel;
import dlxx.mam_html_framework.suger.mode.BaseLogin;
import dlxx.mam_html_framework.suger.http.model.Model;
import dlxx.mam_html_framework.suger.mode.QQLogin;
import dlxx.mam_html_framework.suger.mode.WeiBoLogin;
import dlxx.mam_html_framework.suger.mode.WeiXinLogin;
import dlxx.mam_html_framework.suger.plugins.SugerStartLoginPlugin;
import dlxx.mam_html_framework.suger.util.AES;
import dlxx.mam_html_framework.suger.util.FusionField;
import dlxx.mam_html_framework.suger.util.SQLiteUtils;
import dlxx.mam_html_framework.suger.util.Util;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements OnClickListener itself so one onClick switch can serve the captcha view, the login
 * button and the registration button.
 */
public class LoginActivity extends Activity implements OnClickListener {

    private static final String TAG = "LoginActivity";

    private EditText internalUserName;
    private EditText internalUserpwd;
    /**
     * Field where the user types the image captcha code; setIdentifyWay and requestCheckCode empty
     * it.
     */
    private EditText internalIdentify;
    private CheckBox remindpwd;
    private LinearLayout root_internal_login;
    private RelativeLayout rlInternalUserName;
    /**
     * Container of the text inputs; the login-failure case makes it visible again if it was
     * hidden.
     */
    private LinearLayout textboxs;
    private ImageButton pswDecoded;
    private Button btnInternalLogin;

    private Activity activity;
    private Context context;
    private CheckBox autologin;

    private ArrayList<AccountModel> mAccountList;
    private ArrayList<Model> list;
    private AccountsManager accountsManager;

    /**
     * guid is taken from the last captcha response and sent with the login request; a missing guid
     * makes a login click fetch a captcha instead. onClick declares its own local name and pwmm,
     * so those fields are not written there.
     */
    private String pwmm, guid, name;

    /**
     * Login-mode codes passed to sendLoginRequest; the auto-login checkbox picks AUTO_LOGIN (1) or
     * NOT_AUTO_LOGIN (0).
     */
    private static final int NOT_AUTO_LOGIN = 0;
    private static final int AUTO_LOGIN = 1;
    private static final int SMS_LOGIN = 2;

    /**
     * Created in onCreate and nulled in onDestroy; showLoadingDialog and dismissLoadingDialog
     * dereference it without a null check.
     */
    private ProgressDialog m_pDialog = null;
    private ImageView close_btn, wx_login_button, wb_login_button,
            qq_login_button;
    private Button btn_mobile_reg, forget_pass_btn;
    private Button login_button;
    private TextView login_problem;
    private TextView identifyImage;
    private View login_line1;
    private View login_line2;
    /**
     * Caps enforced by the text watchers; the login click applies its own separate check of 51
     * characters to the trimmed name.
     */
    private static final int NAME_LENGTH = 20;
    private static final int PWD_LENGTH = 20;
    private static final int IDENTIFY_LENGTH = 10;
    private TextView nodeSet;
    /**
     * Holds the captcha code; it is blanked whenever inputs change or a new captcha is requested,
     * and replaced with the typed code just before a login request.
     */
    private String checkCode = null;
    /**
     * Set false when a captcha request starts, true again 3 seconds later through reRequestCheck,
     * or at once when the request cannot be made or fails.
     */
    private boolean isClick = false;

    // 手机短信验证码获取时间
    private static final int REFREASH_SMS_GET_TIME = 0x11111111;
    private static final int REFREASH_SMS_TIME_END = 0x11111112;
    private static int smsGetTime = 60;
    /**
     * One Timer for the 3-second captcha delay; onDestroy cancels it, and a cancelled Timer
     * accepts no further tasks.
     */
    private Timer timer = new Timer();
    private Timer smsTimer;
    private TimerTask smsTimerTask;
    private int userType = 1001;
    /**
     * Stays false in this code, so a login first needs a captcha guid, and the 6-character length
     * check on the code is not applied.
     */
    private boolean isFirstLogin = false;

    /**
     * Codes 1 to 4 are what the third-party login objects are built with mHandler to report;
     * CANCEL has no case and falls to default. The captcha and login results use the separate
     * codes 65536 and up.
     */
    public static final int MSG_3PART_LOGIN_START = 1;
    public static final int MSG_3PART_LOGIN_SUCCESS = 2;
    public static final int MSG_3PART_LOGIN_FAILED = 3;
    public static final int MSG_3PART_LOGIN_CANCEL = 4;

    /**
     * Static, so the current third-party login object is shared by every instance; each button
     * click replaces it, and onResume and onActivityResult forward to whichever one is set.
     */
    public static BaseLogin mThridPartyLogin = null;

    public static final int NEED_CLEAN_PASSWORD_INPUT = 100001;

    /**
     * Built with the no-argument Handler constructor on the thread creating the activity, so its
     * cases touch views on that thread even when messages are posted from Timer threads.
     */
    protected Handler mHandler = new Handler() {
        // Reused by the failure cases to hold the message text carried in msg.obj before showing
        // it.
        String resultMsg = "";

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_3PART_LOGIN_START:
                Log.e(TAG, "MSG_3PART_LOGIN_START");
                // Keeps the spinner up while the external login runs; the success and failure
                // cases below decide when it goes away.
                showLoadingDialog(getResources().getString(
                        R.string.lodining));
                break;
            case MSG_3PART_LOGIN_SUCCESS:
                Log.e(TAG, "MSG_LOADING_SUCC");

                // On third-party success the login object's type and union id are sent to the
                // server; the dialog stays open until the login result case closes it.
                if (mThridPartyLogin != null) {
                    mThridPartyLogin.isLogining = false;
                    Log.e(TAG, "mTokenId=" + mThridPartyLogin.mTokenId);
                    Log.e(TAG, "mUnionId=" + mThridPartyLogin.mUnionId);

                    AccountsManager manager = AccountsManager.getInstance(LoginActivity.this);
                    manager.send3PartLoginRequest(mThridPartyLogin.mLoginType,
                            mThridPartyLogin.mUnionId, mHandler);
                }
                break;
            case MSG_3PART_LOGIN_FAILED:
                Log.e(TAG, "MSG_3PART_LOGIN_FAILED");
                if (mThridPartyLogin != null) {
                    mThridPartyLogin.isLogining = false;
                }
                dismissLoadingDialog();
                break;
            // Captcha image arrived: the view becomes clickable again and guid is replaced.
            // checkCode is only overwritten when the response carries a non-empty code, and if the
            // image data does not decode to a bitmap, the view keeps its loading background and
            // text.
            case 65536: // 图片验证码返回

                Log.e(TAG, "MSG LOGIN_INDENTIFY");

                identifyImage.setEnabled(true);

                ImageResponse imageResponse = (ImageResponse)msg.obj;
                if (!TextUtils.isEmpty(imageResponse.checkCode))
                    checkCode = imageResponse.checkCode;
                guid = imageResponse.guid;
                Bitmap bitmap = Util.getBitmapFromString(imageResponse.imageData);

                if (bitmap != null) {
                    Log.e(TAG, "LOGIN_INDENTIFY bitmap=" + bitmap);

                    setLoginIdentifyBg(new BitmapDrawable(bitmap));
                    identifyImage.setText(""); // 隐藏文本
                }

                break;

            // Login succeeded. Result code GET_LOGIN_DATA_SUCCESS reports success to the caller.
            // The exit animation is set right after finish so it applies to this transition.
            case 65537: // 用户登录成功
                dismissLoadingDialog();
                Toast.makeText(LoginActivity.this, "用户登录成功!",
                        Toast.LENGTH_SHORT).show();
                Log.d("cooker", "---FusionCode.LoginWhat.LOGIN_SUCCESS---");

                setResult(SugerStartLoginPlugin.GET_LOGIN_DATA_SUCCESS);
                finish();
                overridePendingTransition(0,
                        R.anim.login_activity_out);

                break;
            // Login failed: the dialog closes and the server message is shown, but the activity
            // stays open. The inputs are re-enabled, and setIdentifyWay empties the typed captcha
            // so a new one must be entered. GET_LOGIN_DATA_FAIL is set so a later close reports
            // failure.
            case 65538:
                dismissLoadingDialog();
                resultMsg = (String) msg.obj;
                Toast.makeText(LoginActivity.this, resultMsg, Toast.LENGTH_SHORT)
                        .show();

                if (textboxs.getVisibility() != View.VISIBLE) {
                    textboxs.setVisibility(View.VISIBLE);
                }

                internalUserName.setEnabled(true);
                internalUserpwd.setEnabled(true);
                internalIdentify.setEnabled(true);

                setIdentifyWay();

                setResult(SugerStartLoginPlugin.GET_LOGIN_DATA_FAIL);
                overridePendingTransition(0,
                        R.anim.login_activity_out);

                break; // 用户登录失败

            // Captcha fetch failed: the view shows the failure look and is enabled again so a tap
            // retries.
            case 65540: // 图片验证码获取失败
                dismissLoadingDialog();
                setLoginIdentifyBg(getResources().getDrawable(R.drawable.failure));
                identifyImage.setText("再次获取验证码");
                identifyImage.setTextColor(getResources().getColor(R.color.failure));
                identifyImage.setEnabled(true); // 因为验证码无法获取，把点击事件恢复，然后再次重新获取

                // Allows another captcha request straight away instead of waiting for the 3-second
                // timer.
                isClick = true;
                resultMsg = (String) msg.obj;
                Toast.makeText(LoginActivity.this, resultMsg, Toast.LENGTH_SHORT)
                        .show();
                break;

            default:
                break;
            }
        }
    };

    @Override
    protected void onStop() {
        Log.e(TAG, "onStop() +++");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Dismissing before destruction keeps the dialog window from outliving the activity;
        // nulling it means later show or hide calls would fail.
        if (m_pDialog != null) {
            m_pDialog.dismiss();
            m_pDialog = null;
        }
        timer.cancel();

        Log.e(TAG, "onDestroy() +++");
        super.onDestroy();
    }

    /**
     * Synchronized on the activity; not cancelable, so the back key cannot close the spinner while
     * a request is running, and only dismissLoadingDialog removes it.
     */
    public synchronized void showLoadingDialog(String text) {
        m_pDialog.setIndeterminate(false);
        m_pDialog.setCancelable(false);
        m_pDialog.setMessage(text);

        m_pDialog.show();
    }

    /**
     * hide keeps the same dialog object for the next showLoadingDialog; only onDestroy dismisses
     * it for good.
     */
    public synchronized void dismissLoadingDialog() {
        m_pDialog.hide();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Forwarded so a third-party login that returns by bringing this activity back can finish
        // its flow.
        if (mThridPartyLogin != null) {
            mThridPartyLogin.onResume();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Third-party login screens deliver their results to this activity, so they are passed to
        // the active login object before the default handling.
        if (mThridPartyLogin != null) {
            mThridPartyLogin.onActivityResult(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide(); // 隐藏ActionBar
        }

        Log.e(TAG, "onCreate() +++");

        // The dialog is built before the content view so handler messages arriving later always
        // find it.
        m_pDialog = new ProgressDialog(this);
        m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        setContentView(R.layout.login_activity);

        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();

        // Example: on a display 1080 px wide the window becomes (int)(1080 * 0.85) = 918 px wide,
        // with the in_out_dialog animations.
        LayoutParams lp = getWindow().getAttributes();
        lp.windowAnimations = R.style.in_out_dialog;
        lp.width = (int) (display.getWidth() * 0.85);
        getWindow().setAttributes(lp);

        close_btn = (ImageView) findViewById(R.id.close_btn);
        forget_pass_btn = (Button) findViewById(R.id.forget_pass_btn);

        wx_login_button = (ImageView) findViewById(R.id.wx_login_button);
        wb_login_button = (ImageView) findViewById(R.id.wb_login_button);
        qq_login_button = (ImageView) findViewById(R.id.qq_login_button);

        btn_mobile_reg = (Button) findViewById(R.id.btn_mobile_reg);
        btn_mobile_reg.setOnClickListener(this);

        // Finishes without calling setResult, so the caller gets RESULT_CANCELED unless an earlier
        // failed attempt already set GET_LOGIN_DATA_FAIL.
        close_btn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(0, R.anim.login_activity_out);
            }
        });

        // Each third-party button builds a fresh login object bound to this activity and mHandler,
        // stores it in the static field, then starts it.
        wx_login_button.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.e(TAG, "wx_login_button.onClick");

                mThridPartyLogin = new WeiXinLogin(LoginActivity.this, mHandler);
                mThridPartyLogin.startLogin();
            }
        });

        qq_login_button.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.e(TAG, "qq_login_button.onClick");

                mThridPartyLogin = new QQLogin(LoginActivity.this, mHandler);
                mThridPartyLogin.startLogin();
            }
        });

        wb_login_button.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.e(TAG, "wb_login_button.onClick");

                mThridPartyLogin = new WeiBoLogin(LoginActivity.this, mHandler);
                mThridPartyLogin.startLogin();
            }
        });

        rlInternalUserName = (RelativeLayout) findViewById(R.id.rl_internal_login_name);
        internalUserName = (EditText) findViewById(R.id.et_internal_login_name);
        internalUserpwd = (EditText) findViewById(R.id.et_internal_login_pwd);
        internalIdentify = (EditText) findViewById(R.id.et_internal_login_identifycode);

        pswDecoded = (ImageButton) findViewById(R.id.iv_internal_login_decoded_psw);

        // 限制用户名和密码输入长度，输入变化时重置验证码状态
        addEditWatcher();

        // 按住时显示明文密码，松开后恢复密码输入
        pswDecoded.setOnTouchListener(new OnTouchListener() {

            // Returning false leaves the event unconsumed, so the button still gets its normal
            // touch handling.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Plain text class without the password variation shows the characters while
                    // the finger is down.
                    internalUserpwd.setInputType(InputType.TYPE_CLASS_TEXT);
                    break;

                case MotionEvent.ACTION_UP:
                    internalUserpwd.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    break;

                default:
                    break;
                }

                return false;
            }
        });

        identifyImage = (TextView) findViewById(R.id.img_internal_login_identify);
        identifyImage.setOnClickListener(this);

        remindpwd = (CheckBox) findViewById(R.id.cb_internal_remind_pwd);
        // Together with the auto-login listener this keeps one rule: auto login is never left
        // checked while remember password is unchecked.
        remindpwd.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    autologin.setChecked(false);
                }
            }
        });

        autologin = (CheckBox) findViewById(R.id.cb_internal_auto_login);
        autologin.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    remindpwd.setChecked(true);
                } else {
                    remindpwd.setClickable(true);
                }
            }
        });

        btnInternalLogin = (Button) findViewById(R.id.btn_internal_login);
        btnInternalLogin.setOnClickListener(this);

        login_problem = (TextView) findViewById(R.id.login_problem);
        login_problem.setOnClickListener(this);

        textboxs = (LinearLayout) findViewById(R.id.ll_internal_login_show);

        // Sets the captcha view to its unclickable start state; the prefill below goes through the
        // text watchers, which call setIdentifyWay again and enable the view once both fields hold
        // text.
        setIdentifyWay();

        // Prefills only when the last saved account has login type "0", the name/password kind;
        // the saved password is stored AES-encrypted and decrypted here before being shown.
        AccountModel model = SQLiteUtils.getLastLoginAccounts();
        Log.e(TAG, "model=" + model);
        if (model != null && model.loginType.trim().equals("0")) {
            Log.e(TAG, "last login model=" + model.toString());

            internalUserName.setText(model.nameCode);

            String strPwd = AES.decrypt("AES_KEY_PLACEHOLDER", model.pwmm);

            internalUserpwd.setText(strPwd);
        }
    }

    /**
     * Adds one watcher per field; both truncate at 20 characters and reset captcha state on every
     * edit.
     */
    private void addEditWatcher() {
        internalUserName.addTextChangedListener(new TextWatcher() {
            private String temp;
            private int selectionStart;
            private int selectionEnd;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Saves the new text so afterTextChanged can measure it. Example: pasting 25
                // characters deletes indexes 20 to 25, and the nested edits re-enter the watcher
                // with 20 characters, which pass the check.
                temp = s.toString();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                selectionStart = internalUserName.getSelectionStart();
                selectionEnd = internalUserName.getSelectionEnd();
                if (temp.length() > NAME_LENGTH) {
                    s.delete(NAME_LENGTH, s.length());
                    int tempSelection = selectionStart;
                    internalUserName.setText(s);
                    internalUserName.setSelection(tempSelection);
                    Toast.makeText(LoginActivity.this, "登录名最多20个字符",
                            Toast.LENGTH_SHORT).show();
                }

                // Runs on every edit, so a captcha code typed earlier never stays paired with a
                // changed name or password.
                setIdentifyWay();
            }

        });

        internalUserpwd.addTextChangedListener(new TextWatcher() {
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
                selectionStart = internalUserpwd.getSelectionStart();
                selectionEnd = internalUserpwd.getSelectionEnd();
                // Same cap as the name field; the isEmpty guard also covers a null temp when the
                // first callback is afterTextChanged.
                if (!TextUtils.isEmpty(temp) && temp.length() > PWD_LENGTH) {
                    s.delete(PWD_LENGTH, s.length());
                    int tempSelection = selectionStart;
                    internalUserpwd.setText(s);
                    internalUserpwd.setSelection(tempSelection);
                    Toast.makeText(LoginActivity.this, "密码最多20个字符",
                            Toast.LENGTH_SHORT).show();
                }

                setIdentifyWay();
            }

        });
    }

    /**
     * Posts a tick to mHandler every 1000 ms after a 1000 ms delay while smsGetTime is above 0. At
     * 0 it resets the counter to 60, stops the timer and posts the end code.
     */
    private void smsTimerTask() {
        if (smsTimer == null) {
            smsTimer = new Timer();
        }

        smsTimerTask = new TimerTask() {

            @Override
            public void run() {

                if (smsGetTime > 0) {
                    mHandler.sendEmptyMessage(REFREASH_SMS_GET_TIME);
                } else {
                    smsGetTime = 60;

                    // Runs on the timer thread; it cancels the task and timer it is running under,
                    // so no further ticks follow.
                    cleanSendTimerTask();
                    mHandler.sendEmptyMessage(REFREASH_SMS_TIME_END);
                }
            }
        };

        smsTimer.schedule(smsTimerTask, 1000, 1000);
    }

    /**
     * A cancelled Timer cannot schedule again, so smsTimer is nulled here and smsTimerTask creates
     * a new one on its next call.
     */
    private void cleanSendTimerTask() {
        if (smsTimerTask != null) {
            smsTimerTask.cancel();
            smsTimerTask = null;
        }

        if (smsTimer != null) {
            smsTimer.cancel();

            // 从任务队列中把所有的被废除的任务清除
            smsTimer.purge();
            smsTimer = null;
        }
    }

    /**
     * Applies a drawable as the captcha view's background, such as the decoded image or the
     * failure icon.
     */
    private void setLoginIdentifyBg(Drawable background) {
        if (android.os.Build.VERSION.SDK_INT >= 16) {
            identifyImage.setBackgroundDrawable(background);
        } else {
            identifyImage.setBackgroundDrawable(background);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.img_internal_login_identify:
            requestCheckCode();
            break;
        case R.id.btn_internal_login:
            // The spinner is shown first; each failing check below hides it and breaks out, in the
            // order empty name, name over 51, empty password, missing guid, empty code, wrong code
            // length.
            showLoadingDialog(getResources().getString(
                    R.string.lodining));

            String name = internalUserName.getText().toString().trim();
            String pwmm = internalUserpwd.getText().toString();
            String iden = internalIdentify.getText().toString();
            if (name.equals("") || name == null) {

                dismissLoadingDialog();

                internalUserName.requestFocus();
                Toast.makeText(LoginActivity.this,
                        R.string.username_not_null, Toast.LENGTH_SHORT).show();
                break;
            }
            if (name.length() > 51) {
                dismissLoadingDialog();
                internalUserName.requestFocus();
                Toast.makeText(LoginActivity.this,
                        R.string.username_length, Toast.LENGTH_SHORT).show();
                break;
            }

            if (pwmm.equals("") || pwmm == null) {
                dismissLoadingDialog();
                internalUserpwd.setText("");
                internalUserpwd.requestFocus();
                Toast.makeText(LoginActivity.this,
                        R.string.password_not_null, Toast.LENGTH_SHORT).show();
                break;
            }

            // Without a guid no captcha has been issued yet, so this fetches one instead of
            // sending the login.
            if (!isFirstLogin && TextUtils.isEmpty(guid)) {
                dismissLoadingDialog();
                requestCheckCode();
                Toast.makeText(LoginActivity.this,
                        R.string.input_identify, Toast.LENGTH_SHORT).show();
                break;
            }

            if (iden.equals("") || iden == null) {
                dismissLoadingDialog();
                internalIdentify.requestFocus();
                Toast.makeText(LoginActivity.this,
                        R.string.input_identify, Toast.LENGTH_SHORT).show();
                break;
            }
            if (iden.length() != 6 && isFirstLogin) {
                dismissLoadingDialog();
                Toast.makeText(LoginActivity.this,
                        R.string.authcode_error, Toast.LENGTH_SHORT).show();
                break;

            }

            // With a network the typed code replaces checkCode and the request goes out; the login
            // result cases in mHandler close the spinner. Without one, the spinner closes and
            // showErrorToast explains why.
            if (Util.isNetWorkOK(FusionField.mAppContext)) {
                checkCode = internalIdentify.getText().toString();
                AccountsManager manager = AccountsManager.getInstance(this);
                manager.sendLoginRequest(name, pwmm,
                        Login.LOGIN_TYPE_USR_PWD, checkCode, guid, autologin.isChecked() ? AUTO_LOGIN : NOT_AUTO_LOGIN,
                        mHandler);
            } else {
                dismissLoadingDialog();
                showErrorToast();
            }

            break;

        // Opens the mobile registration screen and finishes this one, so back does not return to
        // it.
        case R.id.btn_mobile_reg:
            Intent intent = new Intent(this, LoginMobileRegActivity.class);
            startActivity(intent);

            finish();
            break;

        default:
            break;
        }
    }

    /**
     * Both branches reset the captcha view, hint, typed code and checkCode the same way; they
     * differ only in whether the view can be clicked, which needs a non-empty trimmed name and a
     * non-empty password.
     */
    private void setIdentifyWay() {
        String name = internalUserName.getText().toString().trim();
        String pwd = internalUserpwd.getText().toString();
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(pwd)) {
            identifyImage.setClickable(false); // 如果没有输入用户名或密码，不可点击图片验证码
            identifyImage.setText(R.string.account_itentify_png_get);
            identifyImage.setBackgroundResource(R.drawable.normal);
            identifyImage.setTextColor(getResources().getColor(R.color.normal));

            checkCode = "";
            internalIdentify.setHint(R.string.input_identify_png);
            internalIdentify.setText("");
        } else {
            identifyImage.setBackgroundResource(R.drawable.normal);
            identifyImage.setTextColor(getResources().getColor(R.color.normal));
            identifyImage.setText(R.string.account_itentify_png_get);
            identifyImage.setClickable(true); // 已经输入用户名和密码，获取图片验证码可以点击
            internalIdentify.setHint(R.string.input_identify_png);
            internalIdentify.setText("");
            checkCode = "";
        }
    }

    /**
     * After 3000 ms marks a new captcha request as allowed; the task runs on the Timer thread and
     * only sets the flag.
     */
    private void reRequestCheck() {

        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                isClick = true;
            }
        }, 3000);
    }

    /**
     * Clears the old code and focuses its field first. With a network the view is disabled and
     * shown as loading until the captcha response case re-enables it; without one it shows the
     * retry look and stays tappable.
     */
    private void requestCheckCode() {
        internalIdentify.requestFocus();
        internalIdentify.setText("");
        checkCode = "";
        if (Util.isNetWorkOK(FusionField.mAppContext)) {
            identifyImage.setEnabled(false); // 设置不可编辑状态，防止在请求验证码过程中
                                             // 连续点击获取验证码按钮，造成数据请求混乱
            identifyImage.setBackgroundResource(R.drawable.progressing);
            identifyImage.setText(R.string.account_itentify_loading);
            identifyImage.setTextColor(getResources().getColor(R.color.progressing));

            isClick = false;
            reRequestCheck();
            AccountsManager manager = AccountsManager.getInstance(this);
            manager.sendCaptcha2Request(mHandler);
        } else {
            setLoginIdentifyBg(getResources().getDrawable(R.drawable.failure));
            identifyImage.setText("再次获取验证码"); // 因为验证码无法获取，再次提示用户"再次获取验证码"
            identifyImage.setTextColor(getResources().getColor(R.color.failure));

            showErrorToast();
            isClick = true;
        }
    }

    private void autoInputUser() {
    }

    /**
     * The network is checked again so the message can tell a server failure apart from having no
     * connection.
     */
    private void showErrorToast() {

        // A working connection here points to the server being unreachable; otherwise the device
        // itself has no network.
        if (Util.isNetWorkOK(this)) {
            Toast.makeText(LoginActivity.this,
                    getResources().getString(R.string.conect_service_fail), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(LoginActivity.this,
                    getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
        }
    }
}
