package base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import dragdismiss.ScrollDragDismissActivity;

/**
 * An activity that the user closes by dragging its content down. The subclass supplies its content
 * in onCreateView; the drag-dismiss frame, toolbar and scrolling come from ScrollDragDismissActivity.
 */
public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new ScrollDragDismissActivity(this, this::onCreateView).onCreate(savedInstanceState);
    }

    public abstract View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState);
}
