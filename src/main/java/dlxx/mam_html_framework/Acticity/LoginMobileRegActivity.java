/*
 * Shows a dialog-width form where the user enters a mobile number and ticks an agreement box
 * before moving on to the SMS step. onCreate narrows the window to 90% of the screen width, wires
 * the close, login and get-code buttons, and caps the number field through a text watcher. A tap
 * on the get-code button runs the checks in onClick in a fixed order. When all of them pass, it
 * hands the number to LoginMobileSmsActivity under the extra key "phonenum" and closes this
 * screen. The login button opens LoginActivity instead, and the resume and activity-result
 * callbacks forward to the shared static mThridPartyLogin when it is set.
 */
package dlxx.mam_html_framework.Acticity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import dlxx.mam_html_framework.R;
import dlxx.mam_html_framework.suger.manager.login.AccountsManager;
import dlxx.mam_html_framework.suger.mode.AccountModel;
import dlxx.mam_html_framework.suger.mode.BaseLogin;
import dlxx.mam_html_framework.suger.util.FusionField;
import dlxx.mam_html_framework.suger.util.Util;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginMobileRegActivity extends Activity implements View.OnClickListener{

    private static final String TAG = "LoginActivity";

    public static final int MSG_3PART_LOGIN_START = 1;

    public static final int MSG_3PART_LOGIN_SUCCESS = 2;

    public static final int MSG_3PART_LOGIN_FAILED = 3;

    public static final int MSG_3PART_LOGIN_CANCEL = 4;

    public static final int NEED_CLEAN_PASSWORD_INPUT = 100001;

    private static final int NOT_AUTO_LOGIN = 0;

    private static final int AUTO_LOGIN = 1;

    private static final int SMS_LOGIN = 2;

    private static int smsGetTime = 60;


    
    private static final int REFREASH_SMS_GET_TIME = 0x11110011;
    
    private static final int REFREASH_SMS_TIME_END = 0x11110012;


    
    private static final int PWD_LENGTH=20;
    /**
     * Cap for the phone field, enforced in addEditWatcher. It is larger than the 11 digits
     * checkPhone accepts, so overlong input is cut to 20 characters first and then rejected by the
     * pattern.
     */
    private static final int NAME_LENGTH=20;
    private static final int IDENTIFY_LENGTH=10;
    
    private ProgressDialog m_pDialog = null;

    private Context context;

    private String guid;

    private Activity activity;

    private AccountsManager accountsManager;

    private String name;

    private  String pwmm;

    private String checkCode = null;

    private boolean isClick = false;

    /**
     * Runs the delayed task from reRequestCheck. It is cancelled in onDestroy, after which it
     * cannot schedule anything again.
     */
    private Timer timer = new Timer();

    private ArrayList<AccountModel> mAccountList;

    /* 登录用户类型 */
    private int userType = 1001;

    private boolean isFirstLogin = false;

    private TextView nodeSet;

    /**
     * Static, so every instance of this class sees the same object; onResume and onActivityResult
     * forward to it only while it is non-null.
     */
    public static BaseLogin mThridPartyLogin = null;

    private EditText etPhone;

    private CheckBox cb_agree;
    private TextView mLoginAgree;

    private LinearLayout root_internal_login;

    private TextView login_problem;

    private Button btnInternalLogin, btn_sms_acquire;

    private RelativeLayout rlInternalUserName;
    
    private long startTime;

    private LinearLayout textboxs;

    private View login_line1, login_line2;

    private ImageButton pswDecoded;

    private ImageView close_btn;

    private Button btn_login;

    
    private Timer smsTimer;
    private TimerTask smsTimerTask;
    
    @Override
    protected void onDestroy() {
        // Between uses the dialog is only hidden (see dismissLoadingDialog), so it is dismissed
        // here to release its window before the activity goes away.
        if (m_pDialog != null) {
            m_pDialog.dismiss();
            m_pDialog = null;
        }
        // Cancelling drops any pending reRequestCheck task so it does not run after the screen is
        // gone.
        timer.cancel();
        super.onDestroy();
    }

    /**
     * Reuses the single dialog made in onCreate, so this must only be called between onCreate and
     * onDestroy. It is synchronized on the activity together with dismissLoadingDialog, so a show
     * and a hide never run at the same time.
     */
    public synchronized void showLoadingDialog(String comText) {
        m_pDialog.setIndeterminate(false);
        m_pDialog.setCancelable(false);
        m_pDialog.setMessage(comText);
        m_pDialog.show();
    }

    public synchronized void dismissLoadingDialog() {
        // hide() rather than dismiss() keeps the dialog for the next showLoadingDialog call;
        // onDestroy does the final dismiss.
        m_pDialog.hide();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (null != mThridPartyLogin)
            mThridPartyLogin.onResume();
    }

    /*
     * @see android.app.Activity#onActivityResult(int, int,
     * android.content.Intent)
     */
  
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The third-party login object sees the result first, then the default Activity handling
        // runs.
        if (null != mThridPartyLogin) {
            mThridPartyLogin.onActivityResult(requestCode, resultCode, data);
        }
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
        // The dialog must exist before anything calls showLoadingDialog, which does not check for
        // null.
        m_pDialog = new ProgressDialog(this);
        m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        setContentView(R.layout.login_mobile_reg_activity);
        WindowManager m = getWindowManager();
        Display d = m.getDefaultDisplay();  //为获取屏幕宽、高
        android.view.WindowManager.LayoutParams p = getWindow().getAttributes();  //获取对话框当前的参数值
        // Example: a display 1080 pixels wide gives a window 972 pixels wide; the int cast drops
        // any fraction.
        p.width = (int) (d.getWidth() * 0.9);    //宽度设置为屏幕的0.9
        getWindow().setAttributes(p);

        mLoginAgree=(TextView) findViewById(R.id.login_agree);
        // The agreement text is a string resource holding HTML markup, rendered here into styled
        // text.
        mLoginAgree.setText(Html.fromHtml(getResources().getString(R.string.login_agree)));
        close_btn = (ImageView) findViewById(R.id.close_btn);
        btn_login = (Button) findViewById(R.id.btn_login);
        btn_login.setOnClickListener(this);
        View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        };
        close_btn.setOnClickListener(onClickListener);
        rlInternalUserName = (RelativeLayout) findViewById(R.id.rl_internal_login_name);
        etPhone = (EditText) findViewById(R.id.et_phone);
        // Must come after the findViewById for etPhone, because the watcher is attached to that
        // field.
        addEditWatcher();
        cb_agree=(CheckBox) findViewById(R.id.cb_agree);
        btn_sms_acquire=(Button) findViewById(R.id.btn_sms_acquire);
        btn_sms_acquire.setOnClickListener(this);
        
        
    }
    

    /**
     * 为输入框添加监听
     */
  
    private void addEditWatcher() {
        etPhone.addTextChangedListener(new TextWatcher() {

            private String temp;
            
            private int selectionStart;
            private int selectionEnd;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                temp = s.toString();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                selectionStart = etPhone.getSelectionStart();
                selectionEnd = etPhone.getSelectionEnd();
                
                // temp holds the full text captured in onTextChanged. Example: pasting 25
                // characters with the cursor at 25 deletes characters 20 to 24 and puts the cursor
                // at 20. setText fires this watcher again, but with 20 characters the test fails,
                // so it does not loop.
                if (temp.length() > NAME_LENGTH) {
                    s.delete(NAME_LENGTH, s.length());
                    int tempSelection = selectionStart;
                    etPhone.setText(s);
                    etPhone.setSelection(Math.min(tempSelection, etPhone.length()));
                    Toast.makeText(LoginMobileRegActivity.this, "登录名最多20个字符", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    
    public boolean checkPhone(String phone){
        // Accepts exactly 11 digits: a '1', then any digit from 1 to 9, then nine more digits. For
        // example 13812345678 matches, while 10812345678 (second digit 0), a 10-digit string, or
        // one with spaces or a leading '+' fails, because matches() requires the whole string to
        // fit.
        Pattern pattern = Pattern.compile("^(13|15|18|11|12|14|16|17|19)\\d{9}$");
        Matcher matcher = pattern.matcher(phone);
        return matcher.matches();
     }


    /*
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
  
    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.btn_sms_acquire:
                // Checks run in this order: agreement box, empty input, number pattern, then
                // network. The first failure shows a toast and stops.
                if (!cb_agree.isChecked()) {
                    Toast.makeText(this, "您必须同意XX用户协议才能进行注册!", Toast.LENGTH_SHORT).show();
                    return;
                }
                String phone = etPhone.getText().toString().trim();
                if (TextUtils.isEmpty(phone)) {
                    // The trimmed text is empty, so the field may hold only spaces; clearing it
                    // removes them before focus returns to the field.
                    etPhone.setText("");
                    etPhone.requestFocus();
                    Toast.makeText(this, getResources().getString(R.string.register_input_mobile), Toast.LENGTH_SHORT).show();
                    return;
                }
                
                if(!checkPhone(phone)){
                    etPhone.requestFocus();
                    Toast.makeText(this, getResources().getString(R.string.register_mobile_style_error), Toast.LENGTH_SHORT).show();
                    return;
                }
                
                // The number passed on is the trimmed text. finish() removes this screen, so Back
                // from the SMS step does not return here.
                if (Util.isNetWorkOK(FusionField.mAppContext)) {
                    intent=new Intent(LoginMobileRegActivity.this,LoginMobileSmsActivity.class);
                    intent.putExtra("phonenum", phone);
                    startActivity(intent);
                    finish();
                } else {
                    // Reached only when the network check fails. showErrorToast checks again with
                    // this activity's context and picks the message from that second result.
                    showErrorToast();
                }
                break;
            case R.id.btn_login:
                // 登录
                intent = new Intent(this,LoginActivity.class);
                startActivity(intent);
                finish();
                break;
            default:
                break;
        }

    }

    /**
     * The task runs on the Timer's background thread after 3000 ms and only sets isClick; it does
     * not touch any views.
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

        // If the network now reports OK, the message blames the service; otherwise it blames the
        // network.
        if (Util.isNetWorkOK(this)) {
            Toast.makeText(this, getResources().getString(R.string.conect_service_fail),
                    Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getResources().getString(R.string.network_error),
                    Toast.LENGTH_SHORT).show();
        }
    }
}
