/*
 * Shows NMR shift rows for one chosen solvent in a list, read from either the Proton or the Carbon
 * table of a SQLite database that is copied out of the app's assets before the first query. The
 * spinner, the search button and the proton/carbon toggle go through validateAndQuery, which turns
 * the two range fields into the static minShift and maxShift before calling queryShifts; the sort
 * menu calls queryShifts directly. ShiftArrayAdapter reads minShift and maxShift to colour
 * matching rows. onItemSelected sets solventName, the column that every query pastes into its SQL.
 * The solvent, sort order, theme and copy flag are saved in onStop and read back in onCreate.
 */
package com.fenrirex.nmrsolvsql;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.PopupMenu;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener{

    /**
     * Lower and upper bounds of the highlight range, read by ShiftArrayAdapter while it draws
     * rows; validateAndQuery sets both on every path before it queries.
     */
    public static Double minShift;
    public static Double maxShift;
    /**
     * Residual peak texts for the selected solvent, shown above the list.
     */
    private String hydrogenResidual = null;
    private String carbonResidual = null;
    /**
     * Column of the selected solvent in both tables; it is pasted into the SQL, so names that are
     * not plain identifiers carry their own double quotes.
     */
    private String solventName = null;
    /**
     * Spinner position and sort code (0 to 4, as handled in queryShifts); both are saved in
     * onStop.
     */
    private int solventIndex;
    private int orderBy;
    private boolean darkTheme;
    /**
     * Set once the asset database has been copied, and saved so later launches skip the copy.
     */
    private boolean databaseCreated;

    /**
     * Queries only when both bounds are numbers. Example: from "2.5" with an empty upper field
     * gives 2.5 to 1000, so every row with a shift of at least 2.5 is highlighted.
     */
    private void validateAndQuery() {
        EditText editFrom = findViewById(R.id.edit_from);
        EditText editTo = findViewById(R.id.edit_to);
        // An empty field becomes an open end of the range when the other field is filled
        if(TextUtils.isEmpty(editFrom.getText().toString()) && !TextUtils.isEmpty(editTo.getText().toString())) {
            minShift = -1000.0;
        } else if(!TextUtils.isEmpty(editFrom.getText().toString())) {
            // Double.valueOf reads ".5" and "-5" as they are; text that is no number becomes NaN,
            // which the check below rejects.
            try {
                minShift = Double.valueOf(editFrom.getText().toString());
            } catch (NumberFormatException e) {
                minShift = Double.NaN;
            }
        }
        // Mirrors the lower bound: an empty upper field with a filled lower field leaves the range
        // open upward.
        if(TextUtils.isEmpty(editTo.getText().toString()) && !TextUtils.isEmpty(editFrom.getText().toString())) {
            maxShift = 1000.0;
        } else if(!TextUtils.isEmpty(editTo.getText().toString())) {
            try {
                maxShift = Double.valueOf(editTo.getText().toString());
            } catch (NumberFormatException e) {
                maxShift = Double.NaN;
            }
        }
        // If both search fields are empty, use a range that highlights nothing
        if (TextUtils.isEmpty(editFrom.getText().toString()) && TextUtils.isEmpty(editTo.getText().toString())) {
            minShift = -1000.0;
            maxShift = -999.0;
        }
        // Dividing by one leaves any number unchanged, so this only rejects NaN
        if (maxShift / 1.0 == maxShift && minShift / 1.0 == minShift) {
            queryShifts();
        } else
            Toast.makeText(this, R.string.valid_value, Toast.LENGTH_LONG).show();
    }

    /**
     * Picks the table from the toggle and the sort from orderBy, then replaces the list's adapter
     * with a new one filled from the cursor. Column order matters: index 0 is the name, 1 the
     * formula, 2 the multiplicity and 3 the shift from the solvent's column.
     */
    private void queryShifts() {
        ToggleButton protonOrCarbon = findViewById(R.id.protonorcarbon);
        String table;
        String residual;
        String sortArg = "";
        String order = "ASC";
        String whereArg;
        String[] columns;
        if(protonOrCarbon.isChecked()) {
            table = "Carbon";
            residual = "SolventName";
            columns = new String[] {residual, "Carbon", "\"mult\"", solventName};
        } else {
            table = "Proton";
            residual = "SolName";
            columns = new String[] {residual, "proton", "\"mult\"", solventName};
        }
        // Example: orderBy 4 with CDCl3 gives "cast(CDCl3 as float) DESC;"; the cast sorts the
        // shift column by number rather than as text.
        switch(orderBy) {
            case 0: // Publication order
                sortArg = "";
                break;
            case 1: // Alphabet A-Z
            default:
                sortArg = "LOWER(" + residual + ") ";
                break;
            case 2: // Alphabet Z-A
                order = "DESC";
                sortArg = "LOWER(" + residual + ") ";
                break;
            case 3: // Position LowerFirst
                order = "ASC";
                sortArg = "cast(" + solventName + " as float) ";
                break;
            case 4: // Position HigherFirst
                order = "DESC";
                sortArg = "cast(" + solventName + " as float) ";
                break;
        }
        sortArg += order + ";";
        // For publication order the text null is passed, so the query ends in ORDER BY null and
        // rows keep the order SQLite returns them in.
        if (orderBy == 0) sortArg = "null";
        // Skips rows that have no value in the selected solvent's column.
        whereArg = solventName + " <> \"\"";
        ListView nmrtext = findViewById(R.id.nmrtext);
        // A new list and adapter for each query, so no rows from the previous solvent or table
        // remain.
        ArrayList<ShiftEntry> shiftEntries = new ArrayList<>();
        ArrayAdapter<ShiftEntry> adapter = new ShiftArrayAdapter(this, shiftEntries);
        adapter.clear();

        // The copy happens only before the first query. The helper is closed afterwards, so the
        // next open reads the copied file.
        if(!databaseCreated) {
            ShiftDatabaseHelper dbHelper = ShiftDatabaseHelper.getInstance(getApplicationContext());
            dbHelper.prepareDatabase();
            dbHelper.close();
            databaseCreated = true;
        }
        // The singleton helper opens the database for each query, and the database is closed again
        // at the end of this method.
        SQLiteDatabase db = ShiftDatabaseHelper.getInstance(getApplicationContext()).getReadableDatabase();
        Cursor cursor = db.query(table, columns, whereArg, null, null, null, sortArg);

        // getDouble reads the solvent column as a number, and that value decides whether the row
        // is highlighted.
        while (cursor.moveToNext()) {
            // adds new entries to the adapter
            adapter.add(new ShiftEntry(cursor.getString(0),
                    cursor.getDouble(3),
                    cursor.getString(2),
                    cursor.getString(1)));
        }
        nmrtext.setAdapter(adapter);
        cursor.close();
        db.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        SharedPreferences prefs;

        // Preferences are read before super.onCreate so the night mode is set before the layout is
        // inflated.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        databaseCreated = prefs.getBoolean("databaseCreatedAlready", false);

        setTheme(R.style.AppTheme);
        // Below Android 10 the app offers its own light/dark switch, dark by default. From Android
        // 10 it follows the system setting and the button is hidden.
        boolean darkModeButtonVisible = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;

        if (darkModeButtonVisible) {
            darkTheme = prefs.getBoolean("themeIsDark", true);
        }
        AppCompatDelegate.setDefaultNightMode(darkModeButtonVisible
                ? darkTheme ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO
                : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Button darkModeButton = findViewById(R.id.themeButton);

        if (darkModeButtonVisible) {
            darkModeButton.setBackgroundResource(darkTheme ?
                    R.drawable.dark_theme_circle_30x30 : R.drawable.light_theme_circle_30x30);
            // Flipping darkTheme and recreating works because onStop saves the new value before
            // the new instance reads it in onCreate.
            darkModeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    darkTheme = !darkTheme;
                    recreate();
                }
            });
        } else {
            darkModeButton.setVisibility(View.GONE);
        }

        // Variable to sort, by publication, alphabetical, etc.
        orderBy = prefs.getInt("orderby", 0);

        // Spinner positions come from the solvents array and must match the case numbers in
        // onItemSelected.
        String[] solvents = getResources().getStringArray(R.array.solvents);
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this, R.layout.spinner_center, solvents);
        Spinner mySpinner = findViewById(R.id.spinner);
        mySpinner.setAdapter(spinnerArrayAdapter);
        mySpinner.setOnItemSelectedListener(this);

        // Restoring the saved position makes the listener report that solvent, which fills the
        // residual text and the list.
        solventIndex = prefs.getInt("solventInt", 0);
        mySpinner.setSelection(solventIndex);

        // Keep the soft keyboard hidden when the activity is shown
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        final Button sort_view =  findViewById(R.id.sort);
        sort_view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                PopupMenu menu = new PopupMenu(MainActivity.this, sort_view);

                menu.getMenuInflater().inflate(R.menu.popup_menu, menu.getMenu());

                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Menu items map to the orderBy codes 0 to 4; an unknown item leaves
                        // orderBy unchanged but still re-queries.
                        switch (item.getItemId()) {
                            case R.id.orderByPaper:
                                orderBy = 0;
                                break;
                            case R.id.orderByNameAsc:
                                orderBy = 1;
                                break;
                            case R.id.orderByNameDes:
                                orderBy = 2;
                                break;
                            case R.id.orderByShiftAsc:
                                orderBy = 3;
                                break;
                            case R.id.orderByShiftDes:
                                orderBy = 4;
                                break;
                        default:
                            break;
                        }
                        hideKeyboard(MainActivity.this);
                        // Sorting skips validateAndQuery, so the last validated range stays in
                        // effect and the fields are not reread.
                        queryShifts();
                        return true;
                    }
                });
                menu.show();
            }
        });

        // Search button does querys also
        final Button button =  findViewById(R.id.search);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideKeyboard(MainActivity.this);
                validateAndQuery();
            }
        });

        // ToggleButton Carbon and protons to querys
        final ToggleButton toggleButton =  findViewById(R.id.protonorcarbon);
        // Switching between proton and carbon rereads the range fields and queries the other
        // table.
        toggleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideKeyboard(MainActivity.this);
                validateAndQuery();
            }
        });

    }

    /**
     * Static, so it works for any activity; it hides the soft keyboard of the window that holds
     * the focused view.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // solventName must equal that solvent's column name in both tables. A position with no
        // case keeps the previous solvent's values.
        solventIndex =  pos;

        switch(pos) {
            case 0: // THF
                hydrogenResidual = "1.72\u00a0(1), 3.58\u00a0(1)";
                carbonResidual = "67.21\u00a0(5), 25.31\u00a0(5)";
                solventName = "THF";
                break;
            case 1: // DCM
                hydrogenResidual = "5.32\u00a0(3)";
                carbonResidual = "53.84\u00a0(5)";
                solventName = "CD2Cl2";
                break;
            case 2: // Chloroform
                hydrogenResidual = "7.26";
                carbonResidual = "77.16\u00a0(3)";
                solventName = "CDCl3";
                break;
            case 3: // Toluene-d8
                hydrogenResidual = "2.08\u00a0(5), 6.97\u00a0(5), 7.01\u00a0(1), 7.09\u00a0(m)";
                carbonResidual = "137.48\u00a0(1), 128.87\u00a0(3), 127.96\u00a0(3), 125.13\u00a0(3), 20.43\u00a0(7)";
                solventName = "toluene";
                break;
            case 4: // Benzene
                hydrogenResidual = "7.16\u00a0(1)";
                carbonResidual = "128.06\u00a0(3)";
                solventName = "C6D6";
                break;
            case 5: // Chlorobenzene-d5
                hydrogenResidual = "6.96, 6.99, 7.14";
                carbonResidual = "134.19, 129.26, 128.25, 125.96";
                solventName = "C6D5Cl";
                break;
            case 6: // Acetone
                hydrogenResidual = "2.05 (5)";
                carbonResidual = "29.84\u00a0(7), 206.26\u00a0(1)";
                solventName = "\"(CD3)2CO\"";
                break;
            case 7: // DMSO
                hydrogenResidual = "2.50 (5)";
                carbonResidual = "39.52 (7)";
                solventName = "\"(CD3)2SO\"";
                break;
            case 8: // Acetonitrile
                hydrogenResidual = "1.94 (5)";
                carbonResidual = "1.32\u00a0(7), 118.26\u00a0(1)";
                solventName = "CD3CN";
                break;
            case 9: // Trifluoroethanol
                hydrogenResidual = "5.02 (1), 3.88 (4x3)";
                carbonResidual = "61.50\u00a0(4x5), 126.28\u00a0(4)";
                solventName = "TFE";
                break;
            case 10: // Methanol
                hydrogenResidual = "4.78\u00a0(1), 3.31\u00a0(5)";
                carbonResidual = "49.00\u00a0(7)";
                solventName = "CD3OD";
                break;
            case 11: // Water
                hydrogenResidual = "4.79";
                // Water has no carbon residual, so the carbon part of the line shows no value.
                carbonResidual = "";
                solventName = "D2O";
                break;
            default:
                break;
        }
        TextView residualText = findViewById(R.id.nmrresidual);
        residualText.setText("\u00b9H: " + hydrogenResidual + " ppm \u00b9\u00b3C: " + carbonResidual+" ppm");
        // Re-runs the search so the list shows the new solvent's column.
        validateAndQuery();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the four values that onCreate reads back. apply updates the in-memory preferences at
     * once and writes them to disk in the background.
     */
    @Override
    protected void onStop() {
        super.onStop();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("solventInt", solventIndex);
        editor.putInt("orderby", orderBy);
        editor.putBoolean("themeIsDark", darkTheme);
        editor.putBoolean("databaseCreatedAlready", databaseCreated);
        editor.apply();
    }
}
