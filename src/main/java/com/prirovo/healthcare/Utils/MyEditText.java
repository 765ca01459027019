/*
 * An EditText that, once a KeyPreImeListener is set, handles key events before the input method
 * sees them. When the configuration reports no hardware keyboard, it hides the soft keyboard,
 * clears focus on a back key release, forwards the event to the listener and consumes it. With no
 * listener, or with a hardware keyboard present, events pass through unchanged.
 */
package com.prirovo.healthcare.Utils;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

public class MyEditText extends androidx.appcompat.widget.AppCompatEditText {

    /**
     * The listener set through setKeyImeChangeListener; the local InputMethodManager in
     * onKeyPreIme shadows this field name.
     */
    private KeyPreImeListener imm;

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface KeyPreImeListener {
        void onImeKeyEvent(int keyCode, KeyEvent event);
    }


    private boolean isSoftKeyboardShown() {
        // Configuration.keyboard describes a hardware keyboard, so this returns true for any
        // keyboard type other than NOKEYS.
        return getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (imm != null) {
            if (isSoftKeyboardShown()) {
                return false;
            }

            // Both down and up events reach the listener, but focus is cleared only on the back
            // key's up event.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                clearFocus();
            }
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindowToken(), 0);

            this.imm.onImeKeyEvent(keyCode, event);
            // Returning true consumes the event, so the input method does not handle it.
            return true;
        }
        return false;
    }

    public void setKeyImeChangeListener(KeyPreImeListener listener) {
        this.imm = listener;
    }
}
