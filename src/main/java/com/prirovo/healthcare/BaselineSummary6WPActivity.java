/*
 * Shows a one-page summary in a ViewPager and goes on to MainActivity when the next button is
 * pressed. It logs a view event on create and calls the upgrade-dialog helper on every resume.
 * Before leaving, it stores the start of the current day as the dismiss time in default shared
 * preferences. As a HostActivity it gives a user id from those preferences and a per-user database
 * session named after it.
 */
package com.prirovo.healthcare;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.chart.AnalyticsLogger;

import data.DatabaseHelper;

import app.firmware.UpgradeDialog;

import app.ui2.BaselineSummaryFragment;
import app.ui2.HostActivity;

public class BaselineSummary6WPActivity extends AppCompatActivity
  implements HostActivity {

  @Override
  public DatabaseHelper getSession() {
    // With no stored uid, getUserId returns -1 and the session name becomes "user-1".
    return DatabaseHelper.getInstance(this, "user"+getUserId());
  }

  @Override
  public int getUserId() {
    SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    return prefs.getInt("uid", -1);
  }

  /**
   * The {@link ViewPager} that will host the section contents.
   */
  private ViewPager pager;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AnalyticsLogger.logEvent("viewed_swdp_recap_screen");
    setContentView(R.layout.activity_baseline_summary_6wp);
    Button nextBtn = findViewById(R.id.btn_next);
    SummaryPagerAdapter summaryPagerAdapter =
            new SummaryPagerAdapter(getSupportFragmentManager());

    pager = (ViewPager) findViewById(R.id.container);
    pager.setAdapter(summaryPagerAdapter);
    pager.setCurrentItem(0);

    nextBtn.setOnClickListener(this::onNextClicked);
  }

  @Override
  protected void onResume() {
    super.onResume();
    UpgradeDialog.showUpgradeDialog(this);
  }

  /**
   * The activity isn't finished here, so it stays on the back stack below MainActivity.
   */
  private void onNextClicked(View view) {
    saveDismissTime();
    Intent intervalIntent = new Intent(this, MainActivity.class);
    startActivity(intervalIntent);
  }

  private void saveDismissTime() {
    SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
    // Stores the start of today, not the raw System.currentTimeMillis().
    prefs.edit().putLong("baseline overview dismiss time", AppUtils.startOfDay(System.currentTimeMillis())).apply();
  }

  public class SummaryPagerAdapter extends FragmentPagerAdapter {

    public SummaryPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int position) {
      // Sections are numbered from 1; with a count of 1, only section 1 is ever created.
      return BaselineSummaryFragment.newInstance(position + 1);
    }

    @Override
    public int getCount() {
      return 1;
    }

  }
}
