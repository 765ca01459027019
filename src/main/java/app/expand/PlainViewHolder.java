/*
 * Row view holder with no behaviour beyond the base RecyclerView holder.
 */
package app.expand;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class PlainViewHolder extends RecyclerView.ViewHolder {

    public PlainViewHolder(View itemView) {
        super(itemView);
    }
}
