package dlxx.mam_html_framework.Acticity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import dlxx.mam_html_framework.R;
import dlxx.mam_html_framework.suger.util.FusionField;

/**
 * The about and settings screen: app name and version, and the developer log tools of
 * DevSupportFragment.
 */
public class AboutActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.about_title);
        setContentView(R.layout.about_activity);
        TextView version = (TextView) findViewById(R.id.tv_about_version);
        // APK_VERSION_NAME is filled in Application.initFusionField, which runs before any
        // activity is created.
        version.setText(getString(R.string.about_version, FusionField.APK_VERSION_NAME));
    }
}
