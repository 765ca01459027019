/*
 * Opens the device tutorial: the saved walkthrough step either sends the user straight into the
 * tutorial with an exhalation guide dialog, or shows an introduction layout. Its start button
 * opens the tutorial, and its skip link goes to the linking screen and closes this one.
 */
package com.prirovo.healthcare;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import data.DatabaseHelper;
import app.dialogs.ExhalationGuideDialog;
import app.ui2.HostActivity;

public class DeviceIntroductionTutorialActivity extends AppCompatActivity implements HostActivity
{
    @Override
    public DatabaseHelper getSession()
    {
        // Opens the database for the current user, e.g. uid 7 gives "user7"; with no stored uid
        // the name is "user-1".
        return DatabaseHelper.getInstance(this, "user" + getUserId());
    }

    @Override
    public int getUserId()
    {
        // Returns -1 when no uid has been saved.
        return PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext()).getInt("uid", -1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());

        // Only step 2 skips the layout, and no content view is set then; any other value,
        // including the unset -1, shows the introduction.
        switch (prefs.getInt("6wp walkthrough steps", -1)) {
            case 2:
                AppUtils.showDialog(this, new ExhalationGuideDialog());
                AppUtils.startTutorial(this);
                break;
            default:
                //update layout
                setContentView(R.layout.activity_device_introduction);

                //bind views

                Button deviceIntroductionBtn = findViewById(R.id.device_introduction_btn);
                TextView skipTxt = findViewById(R.id.device_introduction_btn_skip);

                //assign listeners
                deviceIntroductionBtn.setOnClickListener(this::onStartClick);
                skipTxt.setOnClickListener(this::onSkipClick);
        }

    }


    private void onStartClick(View view)
    {
        AppUtils.startTutorial(this);
    }

    private void onSkipClick(View view)
    {
        Intent intent = new Intent(this, LinkingScreenActivity.class);
        // The extra chooses what the linking screen loads; finish removes this screen so back does
        // not return to it.
        intent.putExtra("linking screen to load", "great job");
        startActivity(intent);
        finish();
    }
}
