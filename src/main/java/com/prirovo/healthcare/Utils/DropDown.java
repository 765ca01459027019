/*
 * A text view used as a single-choice picker. A click opens a PopupWindow below the view, as wide
 * as the view, holding a ListView of the options. Picking an item shows its text, stores its
 * position as the view's tag, notifies the optional OptionSelectedListener and closes the popup. A
 * new popup and adapter are built on each click, so options given to setOptions appear the next
 * time it opens.
 */
package com.prirovo.healthcare.Utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.appcompat.widget.AppCompatTextView;

import com.prirovo.healthcare.R;

import java.util.ArrayList;

public class DropDown extends AppCompatTextView implements View.OnClickListener {
    public interface OptionSelectedListener {
        void onOptionSelected(int position, String value);
    }

    private ArrayList<String> options = new ArrayList<>();
    private OptionSelectedListener callback = null;

    public DropDown(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOnClickListener(this);
    }

    private void onItemSelected(PopupWindow window, AdapterView<?> parent, View view, int position, long id) {
        setText(options.get(position));
        // The tag holds the position as an Integer, so callers can read the choice back with
        // getTag().
        setTag(position);
        if (callback != null) {
            callback.onOptionSelected(position,options.get(position));
        }
        window.dismiss();
    }

    private PopupWindow createPopup(Context ctx) {
        PopupWindow popup = new PopupWindow(ctx);

        // The width is read at click time, after layout, so the popup lines up with the view.
        popup.setWidth(getWidth());
        ArrayAdapter<String> aa = new ArrayAdapter<String>(ctx, R.layout.item_drop_down, options);

        ListView lv = new ListView(ctx);
        lv.setAdapter(aa);
        lv.setOnItemClickListener((parent, view1, position, id) -> onItemSelected(popup, parent, view1, position, id));

        // Being focusable lets the popup receive touches and key events such as back while it is
        // open.
        popup.setFocusable(true);
        popup.setBackgroundDrawable(getResources().getDrawable(R.drawable.dropdown_menu_item_background));
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setContentView(lv);

        return popup;
    }


    @Override
    public void onClick(View v) {
        // Only clicks on this view open the popup.
        if (v != this) {
            return;
        }

        PopupWindow popup = createPopup(v.getContext());
        popup.showAsDropDown(v, 0, 0);
    }

    public void setOptions(ArrayList<String> options) {
        // The list is kept by reference, so later changes to it appear the next time the popup
        // opens.
        this.options = options;
    }

    public void setCallback(OptionSelectedListener callback) {
        this.callback = callback;
    }
}
