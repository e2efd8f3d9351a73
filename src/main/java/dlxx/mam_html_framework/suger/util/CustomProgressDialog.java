/*
 * Loading dialog built on a Dialog styled progress_dialog, showing an animated image above one
 * line of text, with setters shaped like ProgressDialog's. Cancelability, the cancel listener,
 * outside-touch behaviour, text and color are only stored in fields and are applied when show()
 * builds the content. The static IS_SHOWING_DIALOG is shared by every instance, so while one
 * instance is showing, show() on any instance does nothing. dismiss, cancel and the dismiss
 * listener each clear that flag. Only setDialogText changes the shown text; setMessage and
 * setProgressMessage do not touch any field.
 */
package dlxx.mam_html_framework.suger.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import dlxx.mam_html_framework.R;

public class CustomProgressDialog {
    /**
     * Applied only inside show(), so a change takes effect at the next show.
     */
    boolean canceledOnTouchOutside = false;
    private int color = Color.BLACK;
    private boolean cancel;
    private DialogInterface.OnCancelListener listener;
    private Context context ;
    private String dialogText ;
	private Dialog loadingDialog;
	/**
	 * True from a successful show until dismiss, cancel or the dismiss listener resets it.
	 */
	public static boolean IS_SHOWING_DIALOG = false;
    public CustomProgressDialog(Context context) {
       super();
       this.context = context;
       loadingDialog = new Dialog(context, R.style.progress_dialog);
       // Also clears the flag when the dialog closes by a path that bypasses dismiss() and
       // cancel() here, such as the user cancelling it.
       loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
    	   @Override
    	public void onDismiss(DialogInterface dialog) {
    		   Logger.w("loadingDialog onDismiss");
    		   IS_SHOWING_DIALOG = false;
    	}
	});
    }

    public void setCancelable(boolean cancel) {
        this.cancel = cancel;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener mlistener) {
        listener = mlistener;
    }

    /**
     * Writes the same field as setCancelable; the two calls are interchangeable.
     */
    public void setCancelListener(boolean cancel) {
        this.cancel = cancel;
    }

    public void setProgressMessage(String message) {

    }

    public void setMessage(String message) {

    }

    public void setProgressMessage(int message) {

    }

    public void setMessage(int message) {

    }

    /**
     * With no text set, R.string.wait is loaded once and cached in dialogText.
     */
    private String getText(){
        if(dialogText == null){
            dialogText = context.getResources().getString(R.string.wait);
            }
        return dialogText;
        }
    
    public void setDialogText(String text){
        dialogText = text;
    }
    public void show() {
    	// If any instance is already showing, the whole call is skipped, including the settings
    	// below.
    	if(!IS_SHOWING_DIALOG){
    		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout main = new LinearLayout(context);
            main.setBackgroundColor(Color.TRANSPARENT);
            main.setOrientation(LinearLayout.VERTICAL);
           
            	// setMargins takes pixels: the image gets 35 left and right and 25 on top, and the
            	// text gets 10 at the sides and 15 at the bottom.
            	textParams.setMargins(10, 5, 10, 15);
            	imageParams.setMargins(35, 25, 35, 0);
            main.setGravity(Gravity.CENTER); 
            ImageView spaceshipImage = new ImageView(context);   
            TextView tipTextView = new TextView(context);
            tipTextView.setText(getText());   
            tipTextView.setTextColor(getColor());
            Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
            spaceshipImage.startAnimation(hyperspaceJumpAnimation);
            // setCancelable runs before setCanceledOnTouchOutside, so passing true to the latter
            // still makes the dialog cancelable.
            loadingDialog.setCancelable(cancel);
            loadingDialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            if(listener != null){
                loadingDialog.setOnCancelListener(listener);    
            }
            main.addView(spaceshipImage, imageParams);
            main.addView(tipTextView, textParams);
            LinearLayout.LayoutParams fill_parent = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);    
            // The content view is rebuilt and replaced on every show.
            loadingDialog.setContentView(main, fill_parent);
            // If the window cannot be shown, the exception is logged and the flag stays false, so
            // a later show can try again.
            if (!isShowing()) {
            	try{
            		loadingDialog.show();                       
            		IS_SHOWING_DIALOG = true;
            	}catch(Exception e){
            		Logger.w("can not show now");
            		e.printStackTrace();
            	}
            }
    	}
    }

    public boolean isShowing() {
        return loadingDialog.isShowing();
    }

    public void dismiss() {
    	try{
    		loadingDialog.dismiss();  
    		IS_SHOWING_DIALOG = false;
    	}catch(Exception e){
    		Logger.w("can not dismiss now");
    		// The flag is cleared even when dismiss throws, so show() is never locked out
    		// afterwards.
    		IS_SHOWING_DIALOG = false;
    		e.printStackTrace();
    	}
        
    }
    
    public void cancel(){
    	try{
    		// Uses dismiss rather than Dialog.cancel, so the stored OnCancelListener is not
    		// called.
    		IS_SHOWING_DIALOG = false;
    		loadingDialog.dismiss();  
    	}catch(Exception e){
    		IS_SHOWING_DIALOG = false;
    		Logger.w("can not dismiss now");
    		e.printStackTrace();
    	}
    	
    }

    public void setIndeterminate(boolean flag) {

    }
    
    /*** 
     * Sets whether this dialog is canceled when touched outside the window's
     * bounds. If setting to true, the dialog is set to be cancelable if not
     * already set.
     * 
     * @param cancel
     * Whether the dialog should be canceled when touched outside the
     * window.
     */
    public void setCanceledOnTouchOutside(boolean cancel) {
        canceledOnTouchOutside = cancel;
    }

    /*** 
     * Sets text color for the text in dialog
     * 
     * @param color
     */
    public void setColor(int color) {
            this.color = color;
    }
    
    /**
     * Read by show() for the text color; the default is black.
     */
    public int getColor(){
        return color;
}
}
