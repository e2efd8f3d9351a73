/*
 * A vertical overlay that inflates loading_layout into itself and switches among three states: a
 * spinning progress image, a failure message with a refresh button, and a no-data message. Callers
 * drive it through onLoading, onLoadSucess, onLoadFailed or noData. Each of these sets the
 * visibility of the image, text and button and updates mIsLoading, which onTouchEvent reads to
 * decide whether to consume touches. The setters change the images, text, background and refresh
 * listener without changing the state.
 */
package dlxx.mam_html_framework.Acticity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import dlxx.mam_html_framework.R;

public class LoadingView extends LinearLayout {
    private Context mContext;
    private LinearLayout mView;
    private ImageView mProcess;
    private TextView mFailed;
    private Button mRefreshBtn;
    private boolean mIsLoading;

    public LoadingView(Context context) {
        super(context);
        init(context);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        // With this as root and attachToRoot true, inflate returns the root itself, so mView is
        // this LoadingView and the children are looked up under it.
        mView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.loading_layout, this, true);
        mProcess = (ImageView) mView.findViewById(R.id.process);
        mFailed = (TextView) mView.findViewById(R.id.failed);
        mRefreshBtn = (Button) mView.findViewById(R.id.refresh);
        setOrientation(LinearLayout.VERTICAL);
    }

    public void setLoadingImage(int resId) {
        mProcess.setImageResource(resId);
    }

    public void setFailedImage(int resId) {
        // The drawable goes in the top slot, so the image sits above the message text; the zeros
        // leave the other sides empty.
        mFailed.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
    }

    public void setRefreshClick(OnClickListener failedClick) {
        mRefreshBtn.setOnClickListener(failedClick);
    }

    public void setText(int resId) {
        mFailed.setText(resId);
    }

    public void setText(String text) {
        mFailed.setText(text);
    }

    public void onLoading() {
        mFailed.setVisibility(View.GONE);
        // The rotation is loaded fresh on each call; onLoadSucess and onLoadFailed clear it again.
        mProcess.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.anim_rotate));
        mProcess.setVisibility(View.VISIBLE);
        mRefreshBtn.setVisibility(View.GONE);
        setVisibility(View.VISIBLE);
        mIsLoading = true;
    }

    public void onLoadSucess() {
        mProcess.clearAnimation();
        setVisibility(View.GONE);
        mIsLoading = false;
    }

    public void onLoadFailed() {
        setVisibility(View.VISIBLE);
        mProcess.clearAnimation();
        mProcess.setVisibility(View.GONE);
        mFailed.setVisibility(View.VISIBLE);
        mRefreshBtn.setVisibility(View.VISIBLE);
        mIsLoading = false;
    }

    public void onLoadFailed(String msg) {
        onLoadFailed();
        // onLoadFailed leaves the existing text alone, so msg set afterwards replaces whatever
        // setText put there.
        mFailed.setText(msg);
        mIsLoading = false;
    }

    public boolean isLoading() {
        return mIsLoading;
    }

    public void noData(String msg) {
        onLoadFailed();
        mFailed.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ns_no_content, 0, 0);
        mFailed.setText(msg);
        // onLoadFailed has just shown the refresh button; this variant hides it again, while
        // noData(int, int) leaves it visible.
        mRefreshBtn.setVisibility(View.GONE);
        mIsLoading = false;
    }

    public void noData(int resid,int hintIconResId) {
        onLoadFailed();
        mFailed.setCompoundDrawablesWithIntrinsicBounds(0, hintIconResId, 0, 0);
        mFailed.setText(resid);
        mIsLoading = false;
    }

    // Consume touches while loading so they don't reach views underneath
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return isLoading();
    }

    public void setBackground(int id) {
        mView.setBackgroundResource(id);
    }
}
