package app.ui2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovo.healthcare.DataTypes.NotificationType;
import com.prirovo.healthcare.R;

import java.util.Calendar;

import app.data.ReminderAdapter;

/**
 * The reminders screen opened from settings: the user's reminders as ReminderAdapter lists and
 * edits them, a button that adds one (every day, at the current time, for food), and a swipe that
 * deletes one. Changes are sent to the server when the screen is left. The host must be a
 * HostActivity.
 */
public class ReminderTabFragment extends Fragment {

    private ReminderAdapter adapter;
    private RecyclerView list;

    public ReminderTabFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reminder_list, container, false);
        HostActivity host = (HostActivity) requireActivity();
        adapter = new ReminderAdapter(requireContext(), host.getUserId());

        list = view.findViewById(R.id.reminders_rv);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);
        // Binding sets a row's spinners, which report their selection later, from the row's layout:
        // the adapter saves only what the user changes, from a touch on the list until rows are
        // bound again.
        list.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    adapter.setListening(true);
                }
                return false;
            }
        });
        list.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View row) {
                adapter.setListening(false);
            }

            @Override
            public void onChildViewDetachedFromWindow(View row) {
            }
        });

        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                  RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                adapter.removeReminderAt(viewHolder.getAdapterPosition());
            }
        }).attachToRecyclerView(list);

        view.findViewById(R.id.add_reminder_button).setOnClickListener(v -> addReminder());
        return view;
    }

    private void addReminder() {
        Calendar now = Calendar.getInstance();
        int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        adapter.addReminder(NotificationType.FOOD, 1, minutes);
        list.scrollToPosition(adapter.getItemCount() - 1);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adapter != null) {
            adapter.uploadReminders((HostActivity) requireActivity());
        }
    }
}
