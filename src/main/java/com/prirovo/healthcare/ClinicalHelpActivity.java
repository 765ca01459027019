/*
 * Help menu for the clinical flow with three tappable rows. One opens the FAQ screen, one contacts
 * support through SupportContact, and one starts ClinicalFlowActivity with an action asking for
 * its preparation guide. The back button runs the normal back action.
 */
package com.prirovo.healthcare;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import services.SupportContact;

public class ClinicalHelpActivity extends AppCompatActivity {

    public Button backButton;
    private RelativeLayout faqLayout;
    private RelativeLayout contactLayout;
    private RelativeLayout prepGuideLayout;

    private void openFaq(View v) {
        Intent intent = new Intent(this, ClinicalFAQActivity.class);
        startActivity(intent);
    }

    private void openContact(View v) {
        // Hands the request to the shared SupportContact object, passing this activity as the
        // second argument.
        SupportContact.INSTANCE.contactSupport("", this);
    }

    private void openPrepGuide(View v) {
        Intent intent = new Intent(this, ClinicalFlowActivity.class);
        // Unlike the FAQ row, this reuses ClinicalFlowActivity and marks the request only through
        // the intent action.
        intent.setAction("show_prep_guide");
        startActivity(intent);
    }

    private void onBackClicked(View v) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Makes the button visible again after the back action, which usually finishes this
        // activity.
        backButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_clinical_flow_activity);

        faqLayout = findViewById(R.id.flFAQ);
        contactLayout = findViewById(R.id.flContact_US);
        prepGuideLayout = findViewById(R.id.flPreparation_Guide);

        backButton = findViewById(R.id.back_btn);
        backButton.setVisibility(View.VISIBLE);

        // Each row opens a separate screen without finishing this one, so going back returns to
        // the help menu.
        faqLayout.setOnClickListener(v -> openFaq(v));
        prepGuideLayout.setOnClickListener(v -> openPrepGuide(v));
        contactLayout.setOnClickListener(v -> openContact(v));
        backButton.setOnClickListener(v -> onBackClicked(v));
    }
}
