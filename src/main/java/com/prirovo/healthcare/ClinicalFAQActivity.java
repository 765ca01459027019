/*
 * Shows the clinical FAQ as an expandable RecyclerView list, with the question set picked by
 * AppConfig and loaded from FaqCatalog; the back button just runs the normal back action.
 */
package com.prirovo.healthcare;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import clinical.FaqCatalog;
import app.challenges.ui.QuestionItem;
import app.model.ItemSource;
import common.AppConfig;
import app.data.ChallengeFaqAdapter;

public class ClinicalFAQActivity extends AppCompatActivity {

    public Button backButton;
    private RecyclerView faqList;

    private List<QuestionItem> loadFaqItems() {
        // The catalog entry is chosen by the FAQ set id from the app configuration.
        return FaqCatalog.load(new AppConfig().getFaqSetId()).getItems();
    }

    private void onBackClicked(View v) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Makes the button visible again after the back action, which usually finishes this
        // activity.
        super.onBackPressed();
        backButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq_clinical_flow_activity);

        backButton = findViewById(R.id.back_btn);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(v -> onBackClicked(v));

        faqList = findViewById(R.id.faq_questions);
        faqList.setLayoutManager(new LinearLayoutManager(this));
        // Items are copied into a list typed as ItemSource, the element type the adapter takes;
        // initialize runs before expandable mode is turned on and before the adapter is attached.
        ChallengeFaqAdapter faqAdapter = new ChallengeFaqAdapter(this, new ArrayList<ItemSource>(loadFaqItems()));
        faqAdapter.initialize();
        faqAdapter.setExpandable(true);
        faqList.setAdapter(faqAdapter);
    }
}
