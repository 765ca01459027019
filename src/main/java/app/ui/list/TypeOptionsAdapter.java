package app.ui.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prirovo.healthcare.R;

import java.util.List;

/**
 * Spinner adapter for a reminder's type picker: one row per type label, in the order given, so a
 * row's position is the index ReminderAdapter selects and reads back.
 */
public class TypeOptionsAdapter extends BaseAdapter {
    private final List<String> options;

    public TypeOptionsAdapter(List<String> options) {
        this.options = options;
    }

    @Override
    public int getCount() {
        return options.size();
    }

    @Override
    public String getItem(int position) {
        return options.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(R.layout.item_spinner, parent, false));
        row.setText(options.get(position));
        return row;
    }
}
