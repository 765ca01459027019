/*
 * Lists the tables of the signed-in user's database in a spinner and prints the chosen table's
 * rows as text beneath it. onCreate opens the database from the uid pref and fills the spinner
 * from sqlite_master. Each selection calls showTable, which reads the whole table through
 * executeRawQuery and writes a row count, the column names and one " | "-separated line per row
 * into the scrolling text view.
 */
package com.prirovo.healthcare;

import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import data.DatabaseHelper;

/**
 * The admin menu's local database browser: pick a table of the user's database and see its rows.
 */
public class AndroidDatabaseManager extends AppCompatActivity {
    private DatabaseHelper database;
    private TextView rowsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int uid = PreferenceManager.getDefaultSharedPreferences(this).getInt("uid", -1);
        // The name is "user" plus the uid pref, as the other screens open it; with no uid stored,
        // -1 gives "user-1".
        database = DatabaseHelper.getInstance(this, "user" + uid);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Spinner tables = new Spinner(this);
        rowsView = new TextView(this);
        rowsView.setTextIsSelectable(true);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(rowsView);
        root.addView(tables);
        root.addView(scroll);
        setContentView(root);

        final List<String> names = new ArrayList<>();
        Cursor c = database.executeRawQuery("SELECT name FROM sqlite_master WHERE type='table' ORDER BY name").get(0);
        if (c != null) {
            // The loop reads before it moves, so a non-null cursor from executeRawQuery must
            // already be on its first row.
            do {
                names.add(c.getString(0));
            } while (c.moveToNext());
            c.close();
        }
        tables.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));
        tables.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes names, the same list the adapter was built from.
                showTable(names.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                rowsView.setText("");
            }
        });
    }

    private void showTable(String table) {
        // Double quotes make the table name an identifier, so names with spaces or keywords still
        // select.
        ArrayList<Cursor> result = database.executeRawQuery("SELECT * FROM \"" + table + "\"");
        Cursor c = result.get(0);
        StringBuilder text = new StringBuilder();
        if (c == null) {
            // With no row cursor, the second cursor of the result holds a message, shown from its
            // first column.
            Cursor message = result.get(1);
            message.moveToFirst();
            text.append(table).append(": no rows (").append(message.getString(0)).append(")");
        } else {
            text.append(table).append(": ").append(c.getCount()).append(" rows\n")
                    .append(TextUtils.join(" | ", c.getColumnNames())).append('\n');
            do {
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // Blob columns print as "(blob)" in place of their bytes.
                    text.append(i == 0 ? "" : " | ").append(c.getType(i) == Cursor.FIELD_TYPE_BLOB ? "(blob)" : c.getString(i));
                }
                text.append('\n');
            } while (c.moveToNext());
            c.close();
        }
        rowsView.setText(text);
    }
}
