/*
 * CursorAdapter base that creates row and drop-down views by inflating a layout resource and
 * leaves binding cursor data to subclasses. The constructor sets both layouts to the same resource
 * and fetches the inflater from the context.
 */
package app.ui;

import android.content.Context;
import android.database.Cursor;
import androidx.cursoradapter.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class InflatingCursorAdapter extends CursorAdapter {

	private LayoutInflater inflater;
	private int layoutRes;
	private int dropDownLayoutRes;

	@Deprecated
	public InflatingCursorAdapter(Context context, int resource, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
		this.layoutRes = resource;
		this.dropDownLayoutRes = resource;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflated against the parent for layout parameters but not attached, since the adapter's
		// list view adds the returned view itself.
		return inflater.inflate(layoutRes, parent, false);

	}

	@Override
	public View newDropDownView(Context context, Cursor cursor, ViewGroup parent) {
		return inflater.inflate(dropDownLayoutRes, parent, false);

	}

}
