/*
 * Offers two ways out of the tutorial: restarting it or skipping it. Both reset 'User progress'
 * and '6wp walkthrough steps' to -1 in default preferences, finish the host activity and start
 * MainActivity without a transition animation. Restarting also stores 2 under 'open requested
 * fragment'.
 */
package app.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.prirovo.healthcare.MainActivity;
import com.prirovo.healthcare.R;

public class SkipTutorialFragment extends DialogFragment{

    ////////////////////////////////
    // event handling
    ////////////////////////////////
    private View.OnClickListener onRestartTutorial = this::restartTutorial;
    /**
     * Both listeners are method references bound when the fragment is constructed, and
     * onCreateView attaches them to the two buttons.
     */
    private View.OnClickListener onSkipTutorial = this::exitTutorial;

    private void restartTutorial(View view) {
        // Each write uses apply(), which updates the in-memory preferences at once, so the
        // MainActivity started below already sees these values.
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt("open requested fragment",2).apply();
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt("User progress",-1).apply();
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt("6wp walkthrough steps",-1).apply();
        getActivity().finish();
        Intent intent = new Intent(getContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        dismiss();
        startActivity(intent);
    }
    /**
     * Same steps as restartTutorial, except that 'open requested fragment' is left unchanged.
     */
    private void exitTutorial(View view) {
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt("User progress",-1).apply();
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt("6wp walkthrough steps",-1).apply();
        getActivity().finish();
        Intent intent = new Intent(getContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        dismiss();
        startActivity(intent);
    }

    ////////////////////////////////
    //  fragment lifecycle methods
    ////////////////////////////////
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_skip_tutorial, container, false);

        Button btnOk = view.findViewById(R.id.ok_button);
        Button btnTutorial = view.findViewById(R.id.tutorial_button);
        btnTutorial.setBackground(getResources().getDrawable(R.drawable.button_border));
        btnTutorial.setOnClickListener(onRestartTutorial);
        btnOk.setOnClickListener(onSkipTutorial);
        return view;
    }
}
