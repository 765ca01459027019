/*
 * Shows notes as rows sorted by their pertains_to timestamp, each with its text and either a clock
 * time or "All Day". Releasing a touch on a row opens a NoteEditDialog, which receives this
 * adapter and the row index. setNotes must run before the list is bound, because notes starts out
 * null. After that, insertNote and removeNote change the same list and notify the RecyclerView.
 */
package app.ui.list;

import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.DataTypes.Note;
import com.prirovo.healthcare.MainActivity;
import com.prirovo.healthcare.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import app.dialogs.NoteEditDialog;

public class NoteAdapter extends RecyclerView.Adapter<NoteAdapter.NoteHolder>
{
	private MainActivity activity;
	private List<Note> notes;

	public NoteAdapter( MainActivity activity )
	{
		this.activity = activity;
	}

	/**
	 * Runs for every touch event on the row, and only the release opens the dialog, so a cancelled
	 * gesture does not.
	 */
	private boolean onNoteTouched( int index, Note note, View view, MotionEvent event )
	{
		if ( event.getActionMasked() == MotionEvent.ACTION_UP )
			AppUtils.showDialog( activity, new NoteEditDialog( activity, this, index, note ) );
		// A non-clickable row claims the down event so that it is sent the rest of the gesture.
		return event.getActionMasked() == MotionEvent.ACTION_DOWN && !view.isClickable();
	}

	private static int compareByTime( Note first, Note second )
	{
		return Long.compare( first.pertains_to, second.pertains_to );
	}

	@Override
	public int getItemCount() { return notes.size(); }

	public void removeNote( int index )
	{
		notes.remove( index );
		notifyItemRemoved( index );
		// Rebinds every row from index onward, because each row's touch listener captured its
		// position at bind time and would otherwise pass a stale index to the dialog.
		notifyItemRangeChanged( index, notes.size() );
	}

	@Override
	public void onBindViewHolder( @NonNull NoteHolder holder, int position ) {
		Note note = notes.get( position );
		// Locale.US fixes the digits and the AM/PM markers. For example, 14:05 reads "14:05" in
		// 24-hour mode and "2:05 PM" otherwise.
		SimpleDateFormat sdf = DateFormat.is24HourFormat( activity.getApplicationContext() )
			? new SimpleDateFormat( "HH:mm", Locale.US ) : new SimpleDateFormat( "h:mm aa", Locale.US );
		String time = sdf.format( new Date( note.pertains_to ) );
		Calendar calendar = GregorianCalendar.getInstance();
		calendar.setTimeInMillis( note.pertains_to );
		Calendar midnight = AppUtils.startOfDay( calendar );
		// A timestamp equal to the value AppUtils.startOfDay returns for its own calendar is shown
		// as an all-day note with no clock time.
		if ( midnight.getTimeInMillis() == note.pertains_to )
			time = "All Day";
		String noteText = note.text;
		holder.textView.setText( noteText );
		holder.timeView.setText( time );
		holder.rowContainer.setOnTouchListener( ( v, e ) -> onNoteTouched( position, note, v, e ) );
	}

	@NonNull
	@Override
	public NoteHolder onCreateViewHolder( @NonNull ViewGroup parent, int viewType ) {
		View root = LayoutInflater.from( parent.getContext() ).inflate( R.layout.item_note, parent, false );
		return new NoteHolder( root );
	}

	public static class NoteHolder extends RecyclerView.ViewHolder {
		TextView textView, timeView;
		LinearLayout rowContainer;
		public NoteHolder( @NonNull View itemView ) {
			super( itemView );
			textView = itemView.findViewById( R.id.note_text_time );
			timeView = itemView.findViewById( R.id.note_time_text );
			rowContainer = itemView.findViewById( R.id.note_row_container );
		}
	}

	public void setNotes( List<Note> notes )
	{
		// Sorts the caller's list in place, earliest first, and keeps that same list, so the
		// caller sees the new order too.
		Collections.sort( notes, NoteAdapter::compareByTime );
		this.notes = notes;
	}

	public void insertNote( int index, Note note )
	{
		notes.add( index, note );
		notifyItemInserted( index );
		// As in removeNote, the rows after the insertion point are rebound so their listeners get
		// their shifted positions.
		notifyItemRangeChanged( index, notes.size() );
	}
}
