/*
 * Shows an about screen that fills a version label from the installed package's version name. It
 * wires a back button, a feedback button and a more-apps button to one shared click listener. Back
 * closes the screen, whether from the on-screen button or the hardware key.
 */
package com.galmebex.dp.books.android;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galmebex.dp.books.android.base.BaseActivity;
import com.galmebex.dp.books.android.ga.GA;
import com.galmebex.dp.books.android.global.PublicFunc;
import com.galmebex.dp.books.fridayreading.android.R;

public class AboutActivity extends BaseActivity {

    private ImageButton ib_back;
    private Button btn_report, btn_moreapp;
    private TextView tv_version;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_main);
        GA.setAbout(mActivity);

        //find view byID
        initFindViewById();
        // The lookup is for the app's own package name; if it throws NameNotFoundException, the
        // version label is left unchanged.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // getString with an argument formats the VERSION resource, so versionName is
            // substituted into that string.
            tv_version.setText(getString(R.string.VERSION, pInfo.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void initFindViewById() {
        ib_back = (ImageButton) findViewById(R.id.about_ib_back);
        tv_version = (TextView) findViewById(R.id.about_tv_version);
        btn_report = (Button) findViewById(R.id.about_feedback);
        btn_moreapp = (Button) findViewById(R.id.about_moreapp);
        //set listener
        ib_back.setOnClickListener(onClickListener);
        btn_report.setOnClickListener(onClickListener);
        btn_moreapp.setOnClickListener(onClickListener);
    }

    /**
     * One listener serves all three buttons and dispatches on the clicked view's id; any other id
     * falls to default and does nothing.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.about_ib_back:
                    finish();
                    break;
                case R.id.about_feedback:
                    PublicFunc.sendEmail(mActivity);
                    break;
                case R.id.about_moreapp:
                    // Hands a store search URI to openWebview, which this class gets from its base
                    // class.
                    openWebview("market://search?q=pub:publisher.example");
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean flag = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            flag = false;
        }
        return flag;

    }

}
