/*
 * Shows a food list that can be searched, filtered and sorted through FoodSearchAdapter, and runs
 * a guided walkthrough laid over that list. Each edit of the search field re-filters the adapter
 * through its Filter. The filter label opens FoodFilterFragment, whose callback applies a group
 * and component filter and writes a summary chip. The sort label steps the adapter through sort
 * modes 1 to 4. The walkthrough is a step number kept in default SharedPreferences under "6wp
 * walkthrough steps": typing pear, opening the filter and sorting move it forward, and
 * showWalkthroughStep reshapes the overlay for the current step. Delayed steps are posted on one
 * main-looper Handler whose pending work is cleared in onDestroyView.
 */
package com.prirovo.healthcare;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.content.ContextCompat;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.data.FoodSearchAdapter;
import app.chart.AnalyticsLogger;
import app.ui2.HostActivity;

import com.prirovo.healthcare.DataTypes.FilterComponent;



public class FoodSearchFragment extends Fragment {
    private RecyclerView recyclerView;
    public View rootView;
    /**
     * The watcher, the dismiss button and the filter callback read this field when they fire, so
     * they act on whichever adapter is current, including the replacement built in onCreateView.
     */
    public FoodSearchAdapter adapter;
    private LinearLayout filterContainer;
    private TextView filterText;
    private ImageView dismissButton;
    /**
     * Overlay for the walkthrough; it is hidden when the view is created and made visible by steps
     * 3 and 4.
     */
    public LinearLayout detailScreen;
    private TextView sortLabel;
    private TextView filterLabel;
    //loading view
    public RelativeLayout loadingContainer;
    private ImageView sortIcon;
    public ImageView searchIcon;
    /**
     * Every delayed walkthrough step is posted here, so a single removeCallbacksAndMessages call
     * in onDestroyView cancels all of them.
     */
    private final Handler walkthroughHandler = new Handler(Looper.getMainLooper());

    /**
     * Reads the flag with a default of true and writes false at once, so it returns true only on
     * the first call against a given preferences store; each call uses up the flag.
     */
    private boolean isFirstLaunch() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        boolean result = preferences.getBoolean("food search 1st time",true);
        if (result){
            preferences.edit().putBoolean("food search 1st time",false).apply();
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment manager would not call onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.food_search_menu, menu);
        ((AppCompatActivity) requireActivity()).getSupportActionBar().hide();
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forces the options menu to be rebuilt, which runs onCreateOptionsMenu and hides the
        // action bar again on every resume.
        requireActivity().invalidateOptionsMenu();
    }

    @Override
    public void onDestroyView() {
        // Passing null removes every pending Runnable and message, so no delayed walkthrough step
        // runs after the view and rootView lookups are gone.
        walkthroughHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View rootView = layoutInflater.inflate(R.layout.activity_food_search, viewGroup, false);
        // The local variable shadows the field; the field is stored so the walkthrough methods can
        // find their overlay views through this.rootView later.
        this.rootView = rootView;

        AnalyticsLogger.logEvent("viewed_food_search_screen");


        detailScreen = rootView.findViewById(R.id.reset_food_detail_screen1);
        detailScreen.setVisibility(View.GONE);
        EditText searchParameterEditText = rootView.findViewById(R.id.et_food_search);
        searchIcon = rootView.findViewById(R.id.fd_search_icon);

        // This sets the soft input mode on the host window, not just on this fragment, so the
        // keyboard covers content without resizing or panning the layout.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        // Registered before the adapter is assigned; it reads the adapter field only when text
        // changes, so the field must be set before any edit arrives.
        searchParameterEditText.addTextChangedListener(new TextWatcher() {


            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence searchParameter, int start, int before, int count) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

                // A missing key reads as -1, so the prompt check below passes only when the stored
                // step is exactly 3.
                int steps = preferences.getInt("6wp walkthrough steps",-1);
                boolean showSearchPrompt = (steps == 3);

                // Only the exact strings "pear" and "Pear" move the walkthrough from step 3 to
                // step 4; "PEAR" or " pear" do not. User progress is not checked here.
                if (showSearchPrompt && (searchParameter.toString().equals("pear") || searchParameter.toString().equals("Pear"))) {
                    preferences.edit().putInt("6wp walkthrough steps",4).apply();
                    showWalkthroughStep();
                }

            }

            @Override
            public void afterTextChanged(Editable searchParameter) {

                if (searchParameter != null) {
                    // Every edit re-filters the whole list; the icon becomes a close icon while
                    // there is text and a search icon when the field is empty.
                    adapter.getFilter().filter(searchParameter.toString());
                    if (searchParameter.toString().isEmpty()) {
                        searchIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_search));
                    } else {
                        searchIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_close_white));
                    }
                } else {
                    adapter.getFilter().filter("");
                    searchIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_search));
                }
            }
        });

        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does nothing when the field is already empty. setText("") re-enters
                // afterTextChanged, which filters with "" and resets the icon again.
                if (searchParameterEditText.getText() != null && !searchParameterEditText.getText().toString().isEmpty()) {
                    searchParameterEditText.setText("");
                    searchIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_search));
                    InputMethodManager inputMethodManager = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hides the keyboard using the window token of whichever view currently holds
                    // focus in the activity.
                    inputMethodManager.hideSoftInputFromWindow(requireActivity().getCurrentFocus().getWindowToken(), 0);
                }
            }
        });
        filterContainer = rootView.findViewById(R.id.fd_filter_container);
        filterText = rootView.findViewById(R.id.fd_filter_text);
        dismissButton = rootView.findViewById(R.id.dismiss_button);
        loadingContainer = rootView.findViewById(R.id.food_search_loading_container);
        filterLabel = rootView.findViewById(R.id.tv_filter);
        sortLabel = rootView.findViewById(R.id.tv_sort_by_selected);
        sortIcon = rootView.findViewById(R.id.iv_sort_by_selected);

        recyclerView = rootView.findViewById(R.id.food_search_recycler_view);
        // Default adapter; it may be replaced just below, depending on the host intent.
        adapter = new FoodSearchAdapter((HostActivity) requireActivity(), true);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
        Intent intent = requireActivity().getIntent();
        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_SEARCH)) {
            Toast.makeText(requireActivity(), "2131888476" + intent.getStringExtra(SearchManager.QUERY), Toast.LENGTH_LONG).show();
        }
        // When the host intent action is "SugarChartFragment", a second adapter is built from the
        // int extra "FODMAP" (-1 if absent) and replaces the first.
        if ((intent.getAction() != null) && intent.getAction().equals("SugarChartFragment")) {
            int value = intent.getIntExtra("FODMAP", -1);
            adapter = new FoodSearchAdapter((HostActivity) requireActivity(), value);
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
        }

        // Shows the info dialog on the first ever opening only, because isFirstLaunch clears its
        // flag as it reads it.
        if (isFirstLaunch()){
            showSearchDialog();
        }

        loadingContainer.setVisibility(View.VISIBLE);
        // An empty query starts the first load of the unfiltered list.
        adapter.getFilter().filter("");


        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets the adapter to group -2 with a new FilterComponent and hides the filter
                // chip.
                adapter.setFilter(-2, new FilterComponent(0, 0, 100), false);
                filterContainer.setVisibility(View.GONE);
            }
        });

        filterLabel.setOnClickListener(this::openFilterFragment);
        sortLabel.setOnClickListener(this::onSortClicked);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Starts the walkthrough only at step 2 with "User progress" 11. The handler uses the
        // main looper, so the call runs 500 ms after this view is returned.
        if ( pref.getInt("6wp walkthrough steps", -1) == 2 && pref.getInt("User progress", -1) == 11) {
            walkthroughHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showWalkthroughStep();
                }
            }, 500);
        }

        return rootView;
    }

    /**
     * Does nothing. Setting it as a click listener makes the prompt footer clickable, so taps on
     * the footer are consumed there.
     */
    private static void onPromptFooterClick(View view) {
    }

    /**
     * Info dialog with a single neutral OK button; pressing it dismisses the dialog and writes a
     * debug log line.
     */
    private void showSearchDialog() {
        new AlertDialog.Builder(getContext())
                .setTitle(getString(R.string.food_search_dialog_title))
                .setMessage(getString(R.string.food_search_dialog_body))
                .setNeutralButton(getString(R.string.ok), (dialogInterface, i) -> {
                    FoodSearchFragment.logDialogClosed(dialogInterface, i);
                })
                .show();
    }

    private static void logDialogClosed(DialogInterface dialogInterface, int i) {
        Log.d("FM", "Close dialog");
    }

    /**
     * Passes the adapter's current groupId and component so the filter screen opens with the
     * filter already in use.
     */
    private void openFilterFragment(View view) {
        FoodFilterFragment foodFilterFragment = new FoodFilterFragment();
        foodFilterFragment.setFilter(adapter.groupId, adapter.component);
        foodFilterFragment.setFilterListener(new FoodFilterFragment.FilterListener() {
            @Override
            public void onFilterApplied(int groupId, FilterComponent component, boolean state) {
                adapter.setFilter(groupId, component, state);
                int i = groupId;
                // The chip stays hidden only for the empty state, group -2 with component id 0;
                // any other group or component shows it.
                if (i != -2 || component.getCompenent_id() != 0) {
                    filterContainer.setVisibility(View.VISIBLE);
                } else {
                    filterContainer.setVisibility(View.GONE);
                }
                // Builds the chip text from the group and component ids. Example: group 6 with
                // component 2 gives "Fruit, Lactose"; group 4 with component 0 gives "Veg"; group
                // -2 with component 7 gives "FOS".
                String filterString = "";
                if (i == 1) {
                    filterString = filterString + "Grains";
                } else if (i == 19) {
                    filterString = filterString + "Snacks";
                } else if (i == 4) {
                    filterString = filterString + "Veg";
                } else if (i == 6) {
                    filterString = filterString + "Fruit";
                } else if (i == 7) {
                    filterString = filterString + "Nuts & Seeds";
                } else if (i == 16) {
                    filterString = filterString + "Beverages";
                } else if (i == 2) {
                    filterString = filterString + "Dairy";
                } else if (i == 13) {
                    filterString = filterString + "Meat, Fish & Eggs";
                }

                // The comma goes in only when both a group and a component are set.
                if (i != -2 && component.getCompenent_id() != 0) {
                    filterString = filterString + ", ";
                }

                if (component.getCompenent_id() == 1) {
                    filterString = filterString + "Fructose";
                } else if (component.getCompenent_id() == 2) {
                    filterString = filterString + "Lactose";
                } else if (component.getCompenent_id() == 3) {
                    filterString = filterString + "Sorbitol";
                } else if (component.getCompenent_id() == 4) {
                    filterString = filterString + "Inulin";
                } else if (component.getCompenent_id() == 6) {
                    filterString = filterString + "Mannitol";
                } else if (component.getCompenent_id() == 7) {
                    filterString = filterString + "FOS";
                } else if (component.getCompenent_id() == 8) {
                    filterString = filterString + "GOS";
                }
                filterText.setText(filterString);
            }
        });
        // Shown through showFragment, so nothing happens if the activity state has already been
        // saved.
        showFragment(foodFilterFragment, "DailyCardFilterFragment", true, R.anim.slide_up, R.anim.cwac_cam2_fade_out);
        ((AppCompatActivity) requireActivity()).getSupportActionBar().hide();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Step 1 is set by showPromptStepOne. Opening the filter at that step with User progress
        // 11 moves the walkthrough to step 5.
        if (preferences.getInt("User progress",-1) == 11 && preferences.getInt("6wp walkthrough steps",-1) == 1){
            preferences.edit().putInt("6wp walkthrough steps",5).apply();
            showWalkthroughStep();
        }
    }

    /**
     * Replaces the contents of R.id.food_search_layout with the given fragment and names the back
     * stack entry "root fragment" when asked.
     */
    private void showFragment(Fragment fragment, String tag, boolean addToBackStack, int enterAnim, int exitAnim) {
        FragmentManager manager = requireActivity().getSupportFragmentManager();
        // Committing after the state is saved would throw IllegalStateException, so the whole
        // transaction is skipped in that case.
        if (!manager.isStateSaved()) {
            // With flags 0, this pops the entries above the most recent "root fragment" entry and
            // keeps that entry. It pops nothing if no such entry exists.
            manager.popBackStack("root fragment", 0);
            FragmentTransaction transaction = manager.beginTransaction().setCustomAnimations(enterAnim, exitAnim).replace(R.id.food_search_layout, fragment, tag);
            if (addToBackStack) {
                transaction.addToBackStack("root fragment");
            }
            transaction.commit();
        }
    }

    /**
     * Sorts first, then checks the walkthrough: at step 3 with User progress 11 it moves to step
     * 6.
     */
    private void onSortClicked(View view) {
        cycleSortOrder();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        if (preferences.getInt("User progress",-1) == 11 && preferences.getInt("6wp walkthrough steps",-1) == 3) {
            preferences.edit().putInt("6wp walkthrough steps",6).apply();
            showWalkthroughStep();
        }
    }

    // sort orders cycle through 1..4
    private void cycleSortOrder(){
        // Any value other than 4 goes up by one, so an unset mode of 0 becomes 1 and 4 wraps back
        // to 1.
        int sortOrder = adapter.getSortMode();
        if (sortOrder == 4) {
            sortOrder = 1;
        } else {
            sortOrder += 1;
        }

        adapter.setSortMode(sortOrder);
        // The adapter is refreshed with the new mode before it is told to redraw all rows.
        adapter.refresh();
        adapter.notifyDataSetChanged();

        // Modes 1 and 2 both read "FODMAP" and differ only in arrow rotation (90 or 270 degrees).
        // Modes 3 and 4 use the same two rotations with "A to Z" and "Z to A".
        switch (sortOrder) {
            case 1:
                sortLabel.setText("FODMAP");
                sortIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_forward_arrow, null));
                sortIcon.setRotation(90);
                sortIcon.setColorFilter(getResources().getColor(R.color.kinda_black));
                break;

            case 2:
                sortLabel.setText("FODMAP");
                sortIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_forward_arrow, null));
                sortIcon.setRotation(270);
                sortIcon.setColorFilter(getResources().getColor(R.color.kinda_black));
                break;

            case 3:
                sortLabel.setText("A to Z");
                sortIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_forward_arrow, null));
                sortIcon.setRotation(90);
                sortIcon.setColorFilter(getResources().getColor(R.color.kinda_black));
                break;

            case 4:
                sortLabel.setText("Z to A");
                sortIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_forward_arrow, null));
                sortIcon.setRotation(270);
                sortIcon.setColorFilter(getResources().getColor(R.color.kinda_black));
                break;
        }
    }

    //walkthrough------------------------------------------------------------------------
    private void showWalkthroughStep(){
        // Reads the current step and sets up the overlay for it. Steps 2, 5 and 6 only schedule
        // further work, and unknown steps do nothing.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getContext());

        final TextView textView = this.rootView.findViewById(R.id.walkthrough_text);
        final FrameLayout focusLayout = this.rootView.findViewById(R.id.prompt_focus);
        final FrameLayout headerLayout = this.rootView.findViewById(R.id.prompt_header);
        final ImageView arrowUpRight = this.rootView.findViewById(R.id.arrow_up_right);
        final ImageView nextButton = this.rootView.findViewById(R.id.next_btn);
        final LinearLayout searchBar = this.rootView.findViewById(R.id.food_search_bar);

        // A measure spec of 0 means UNSPECIFIED with size 0, so the bar reports its natural height
        // even before a layout pass.
        searchBar.measure(0,0);
        final int searchBarHeight = searchBar.getMeasuredHeight();

            switch (preferences.getInt("6wp walkthrough steps",-1)) {
                case 2:
                    // Step 2 only advances to 3 and calls this method again after 800 ms, which
                    // then runs the step 3 branch.
                    preferences.edit().putInt("6wp walkthrough steps",3).apply();
                    walkthroughHandler.postDelayed(() -> showWalkthroughStep(), 800);
                    break;

                case 3:
                    //----------- set up prompt screen
                    detailScreen.setVisibility(View.VISIBLE);
                    FrameLayout footer = rootView.findViewById(R.id.prompt_footer);
                    // Registering a click listener makes the footer absorb taps while the prompt
                    // is showing.
                    footer.setOnClickListener(FoodSearchFragment::onPromptFooterClick);
                    //adjust layout
                    focusLayout.getLayoutParams().height = searchBarHeight;
                    // A header height of 0 collapses the header, so the focus area matches the
                    // search bar exactly.
                    headerLayout.getLayoutParams().height = 0;
                    //set text
                    textView.setVisibility(View.VISIBLE);
                    // The bold span covers characters 39 to 43 of this resource string; the
                    // string, including any translation, must be at least 43 characters long, or
                    // setSpan throws IndexOutOfBoundsException.
                    String text = getResources().getString(R.string.reset_week_screen3_search);
                    SpannableStringBuilder ssb = new SpannableStringBuilder(text);
                    ssb.setSpan(new StyleSpan(Typeface.BOLD),39,43, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    textView.setText(ssb);
                    //set buttons visibility
                    final ImageView nextBtnUp = this.rootView.findViewById(R.id.arrow_up);
                    // Refers to the same next_btn view as nextButton, so arrow_up, arrow_up_right
                    // and next_btn are all hidden at this step.
                    final ImageView outlineBntArrowUp = this.rootView.findViewById(R.id.next_btn);
                    nextBtnUp.setVisibility(View.GONE);
                    arrowUpRight.setVisibility(View.GONE);
                    outlineBntArrowUp.setVisibility(View.GONE);
                    break;
                case 4:
                    detailScreen.setVisibility(View.VISIBLE);
                    RelativeLayout responseLayout = this.rootView.findViewById(R.id.personal_response_container);
                    responseLayout.measure(0,0);
                    int reponseHeight = responseLayout.getMeasuredHeight();
                    // The focus area grows to cover the search bar plus two result rows; for
                    // example, a 150 px bar and 200 px rows give 550 px.
                    focusLayout.getLayoutParams().height = searchBarHeight + 2*reponseHeight;
                    headerLayout.getLayoutParams().height = 0;

                    textView.setVisibility(View.VISIBLE);
                    TextView headerTv = rootView.findViewById(R.id.walkthrough_text_header);
                    headerTv.setVisibility(View.GONE);

                    // After 4.5 s the pear prompt is shown, but only if the adapter still reports
                    // that it is loading at that moment.
                    textView.setText("Select Pear");
                    //start timer for show prompt
                    walkthroughHandler.postDelayed(() -> showSelectPearPrompt(focusLayout, headerLayout, textView, nextButton, preferences, arrowUpRight),4500);

                    break;

                case 5:
                    // Step 5 is reached when the filter is opened; the tap prompt appears 800 ms
                    // later.
                    walkthroughHandler.postDelayed(() -> showTapPrompt(textView, arrowUpRight, nextButton, focusLayout, headerLayout),800);
                    break;

                case 6:




                    // Step 6 is reached by sorting; the search prompt appears 600 ms later.
                    walkthroughHandler.postDelayed(() -> showSearchPrompt(textView, nextButton, arrowUpRight, focusLayout, headerLayout),600);



                    break;

                default:
                    break;
            }

    }
    /**
     * Collapses both prompt areas to 0 and places the up arrow 280 dp from the left and 25 dp from
     * the top.
     */
    private void showSearchPrompt(TextView textView, ImageView nextBtn, ImageView arrowUp, FrameLayout focusLayout, FrameLayout headerLayout){
        String text = getResources().getString(R.string.reset_week_food_search_txt1);
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        // Bolds characters 44 to 51, so the resource string must be at least 51 characters long.
        ssb.setSpan(new StyleSpan(Typeface.BOLD),44,51, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(ssb);
        nextBtn.setVisibility(View.GONE);
        arrowUp.setVisibility(View.VISIBLE);

        focusLayout.getLayoutParams().height = 0;
        headerLayout.getLayoutParams().height = 0;

        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        btnParams.setMargins(dpToPx(getContext(),280), dpToPx(getContext(), 25), 10, 10);
        arrowUp.setLayoutParams(btnParams);
    }

    /**
     * Moves the text to 40/20/50 dp margins, shows the outline arrow and opens the focus and
     * header areas to 50 dp and 55 dp.
     */
    private void showTapPrompt(TextView textView, ImageView nextBtn, ImageView arrowUpOutline, FrameLayout focusLayout, FrameLayout headerLayout){
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textParams.setMargins(dpToPx(getContext(), 40), dpToPx(getContext(), 20), dpToPx(getContext(), 50), 10);
        textView.setLayoutParams(textParams);
        String str = getResources().getString(R.string.reset_week_screen3_txt12);
        textView.setText(str);
        nextBtn.setVisibility(View.GONE);
        arrowUpOutline.setVisibility(View.VISIBLE);
        //expand prompt area
        focusLayout.getLayoutParams().height = dpToPx(getContext(), 50);
        headerLayout.getLayoutParams().height = dpToPx(getContext(), 55);

        // Tapping the arrow replaces the prompt text with the hint that has the arrow icon drawn
        // inline.
        arrowUpOutline.setOnClickListener(view -> showArrowHint(textView, arrowUpOutline, view));

    }
    private void showArrowHint(TextView textView, ImageView arrow, View view){
        //show arrow up icon at the right place
        Drawable d = ContextCompat.getDrawable(getContext(),R.drawable.ic_arrow_up_white);
        // The font ascent is negative, so it is negated below to size the icon as a square as tall
        // as the text's ascent.
        float descent =  textView.getPaint().getFontMetrics().ascent;
        d.setBounds(0, 0, (int) (-descent),(int)  (-descent));
        SpannableString icon = new SpannableString(getResources().getString(R.string.reset_week_screen3_txt13));
        // The ImageSpan draws the icon in place of the character at index 71. The bold spans go up
        // to index 116, so the string must be at least that long.
        icon.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BASELINE),71,72, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        icon.setSpan(new StyleSpan(Typeface.BOLD),5,11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        icon.setSpan(new StyleSpan(Typeface.BOLD),64,70, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        icon.setSpan(new StyleSpan(Typeface.BOLD),105,116, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(icon);
        arrow.setVisibility(View.GONE);
    }

    /**
     * Runs 4.5 s after step 4 begins, and only while the adapter reports it is loading.
     */
    private void showSelectPearPrompt(FrameLayout focusLayout, FrameLayout headerLayout, TextView textView, ImageView nextBtn, SharedPreferences preferences, ImageView arrowUpOutline){

        if (adapter.isLoading()){
            // Clicking the icon clears the search text if any is present and hides the keyboard,
            // which also refilters the list with an empty query.
            searchIcon.callOnClick();
            focusLayout.getLayoutParams().height = 0;
            headerLayout.getLayoutParams().height = 0;

            SpannableStringBuilder ssb = new SpannableStringBuilder(getResources().getString(R.string.reset_week_screen3_txt10));
            // Bold ranges run up to index 143, so the resource string must be at least 143
            // characters long.
            ssb.setSpan(new StyleSpan(Typeface.BOLD),29,37, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new StyleSpan(Typeface.BOLD),42,50, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new StyleSpan(Typeface.BOLD),123,143, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


            textView.setText(ssb);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(dpToPx(getContext(),50),dpToPx(getContext(), 160),dpToPx(getContext(),50),10);
            textView.setLayoutParams(params);
            nextBtn.setVisibility(View.VISIBLE);
            // The next button leads to showPromptStepOne, which stores step 1 so that opening the
            // filter can continue the walkthrough.
            nextBtn.setOnClickListener(view -> showPromptStepOne(preferences, nextBtn, focusLayout, textView, arrowUpOutline, view));
        }
    }


    /**
     * Setting step 1 lets opening the filter advance the walkthrough.
     */
    private void showPromptStepOne(SharedPreferences preferences, ImageView nextBtn, FrameLayout focusLayout, TextView textView, ImageView arrowUpOutline, View view) {
        preferences.edit().putInt("6wp walkthrough steps",1).apply();
        nextBtn.setVisibility(View.GONE);
        // The focus strip becomes 60 dp tall so it frames the filter and sort row.
        focusLayout.getLayoutParams().height = dpToPx(getContext(),60);

        String str = getResources().getString(R.string.reset_week_screen3_txt11);
        SpannableStringBuilder ssb = new SpannableStringBuilder(str);
        // Bolds characters 5 to 11 of this resource string.
        ssb.setSpan(new StyleSpan(Typeface.BOLD),5,11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(ssb);

        arrowUpOutline.setVisibility(View.VISIBLE);

        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Pushes the text 180 dp in from the left, with a 10 px top margin.
        textParams.setMargins(dpToPx(getContext(), 180), 10, 10, 10);
        textView.setLayoutParams(textParams);

        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The outline arrow sits 310 dp from the left and 25 dp from the top.
        buttonParams.setMargins(dpToPx(getContext(), 310), dpToPx(getContext(), 25), 10, 10);
        arrowUpOutline.setLayoutParams(buttonParams);
    }

    /**
     * Adds 0.5 before truncating, which rounds positive values to the nearest pixel. Example: 280
     * dp at density 2.625 gives 735 + 0.5 = 735.5, so 735 px; 25 dp at density 2.0 gives 50.5, so
     * 50 px.
     */
    public static int dpToPx(Context context, float dps) {
        final float scale = context.getResources().getDisplayMetrics().density;
        int pixels = (int) (dps * scale + 0.5f);
        return pixels;
    }
}
