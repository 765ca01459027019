/*
 * Lists symptoms as rows, each with a label, a colored score and a seek bar. Each user drag is
 * written straight into that row's Symptom object, and getSymptoms returns that list. A scale
 * flag, set once in the constructor from the organization name, chooses between two layouts. One
 * is a five-step bar with scores 0 to 5. The other is a twenty-step bar with scores 0 to 10 in
 * half steps. progressFor and valueFor convert between score and bar progress, and
 * onCreateViewHolder sets the matching bar maximum.
 */
package app.ui.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.CustomApplication;
import com.prirovo.healthcare.DataTypes.Symptom;
import com.prirovo.healthcare.R;

import java.util.List;

import app.ui2.HostActivity;

public class SymptomAdapter extends RecyclerView.Adapter
{
	private HostActivity listener;
	private List<Symptom> symptoms;
	private boolean fivePointScale = false;
	public SymptomAdapter( HostActivity listener, List<Symptom> symptoms )
	{
		this.listener = listener;
		this.symptoms = symptoms;
		// Only one fixed organization name selects the five-point scale, and every other name
		// keeps the ten-point scale.
		this.fivePointScale = AppUtils.getOrganizationName().equals( "Sample Partner Clinic" );
	}

	/**
	 * The thresholds are on a ten-point scale: above 7 is high, above 4 is medium, and anything
	 * else gets the default marker color. Five-point scores are doubled before the call, so a
	 * score of 4 becomes 8 and shows as high.
	 */
	private int colorFor( double value )
	{
		if ( value > 7.0 )
			return CustomApplication.getAppContext().getResources().getColor( R.color.bar_high );
		if ( value > 4.0 )
			return CustomApplication.getAppContext().getResources().getColor( R.color.bar_medium );
		return CustomApplication.getAppContext().getResources().getColor( R.color.daily_cards_meal_marker );
	}

	private int progressFor( float value )
	{
		int min = 0;
		float max = 5.0f;
		int containerSize = 5;
		if ( fivePointScale )
		{
			max = 5.0f;
			containerSize = 5;
		}
		else
		{
			max = 20.0f;
			containerSize = 10;
		}
		// On the ten-point scale the factor is 20/10 = 2, so 3.5 gives progress 7. On the
		// five-point scale the factor is 1, so 3.4 rounds to 3.
		return min + (int) Math.round( (double) value * ( max / containerSize ) );
	}

	private float valueFor( int progress )
	{
		int min = 0;
		float max = 5.0f;
		int containerSize = 5;
		if ( fivePointScale )
		{
			max = 5.0f;
			containerSize = 5;
		}
		else
		{
			max = 20.0f;
			containerSize = 10;
		}
		// This is the inverse of progressFor: progress 7 on the ten-point bar gives 7 * 10/20 =
		// 3.5.
		return (float) min + progress * ( (float) containerSize / max );
	}

	@Override
	public int getItemCount() { return symptoms.size(); }

	public List<Symptom> getSymptoms() { return symptoms; }

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		if ( holder instanceof SymptomHolder )
		{
			Symptom symptom = symptoms.get( position );
			final SymptomHolder symptomHolder = (SymptomHolder) holder;
			String label = symptoms.get( position ).label;
			symptomHolder.labelView.setText( label );
			symptomHolder.seekBar.setProgress( progressFor( symptom.value ) );
			// Formats with the default locale, so the decimal separator can differ from device to
			// device.
			symptomHolder.scoreView.setText( String.format( "%.1f", symptom.value ) );
			if ( fivePointScale ) symptomHolder.scoreView.setTextColor( colorFor( symptom.value * 2 ) );
			else symptomHolder.scoreView.setTextColor( colorFor( symptom.value ) );
			symptomHolder.seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
					// Ignores programmatic changes such as the setProgress during a rebind. That
					// call fires the recycled holder's old listener, which would otherwise
					// overwrite the previous row's Symptom.
					if ( fromUser == false ) return;
					float value = valueFor( progress );
					symptomHolder.scoreView.setText( String.format( "%.1f", value ) );
					symptomHolder.scoreView.setTextColor( colorFor( value ) );
					// On the five-point scale this replaces the color just set, doubling the value
					// as binding does.
					if ( fivePointScale ) symptomHolder.scoreView.setTextColor( colorFor( 2 * value ) );
					symptom.value = value;
				}
				@Override
				public void onStartTrackingTouch( SeekBar seekBar ) {}
				@Override
				public void onStopTrackingTouch( SeekBar seekBar ) {}
			} );
		}
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder( @NonNull ViewGroup parent, int viewType )
	{
		View container = LayoutInflater.from( parent.getContext() ).inflate( R.layout.item_patient_symptom_holder, parent, false );
		SymptomHolder symptomHolder = new SymptomHolder( container );
		// The maximum must match the factor used in progressFor and valueFor: 5 steps for the
		// five-point scale, 20 half steps for the ten-point one.
		if ( fivePointScale )
			symptomHolder.seekBar.setMax( 5 );
		else
			symptomHolder.seekBar.setMax( 20 );
		return symptomHolder;
	}

	public static class SymptomHolder extends RecyclerView.ViewHolder
	{

		TextView labelView, scoreView;
		SeekBar seekBar;

		SymptomHolder( View itemView )
		{
			super( itemView );
			itemView.findViewById( R.id.label_row_container );
			RelativeLayout rl_custom = itemView.findViewById( R.id.rl_custom );
			labelView = itemView.findViewById( R.id.tv_symptom_name );
			scoreView = itemView.findViewById( R.id.tv_score );
			TextView scoreDot = itemView.findViewById( R.id.score_dot );
			seekBar = itemView.findViewById( R.id.seekbar );
		}
	}
}
