/*
 * Inflates the loading layout and returns it as the fragment's view, keeping no state and handling
 * no input.
 */
package app.ui2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.prirovo.healthcare.R;

public class LoadingFragment extends Fragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_loading, container, false);
		return root;
	}
	
}
