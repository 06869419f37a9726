/*
 * Robolectric tests that start MainActivity, drive its spinner, range fields, proton/carbon
 * toggle, sort popup and theme button, then read back the residual text, list rows, toasts and
 * saved state. Every test calls start first, because it registers the controller, runs queued
 * main-looper work and fills the shared activity field that every reading helper uses. Each list
 * row is flattened by describe into one comparable string. Before each test a static helper field
 * is cleared, and after each test any activity still alive is destroyed.
 */
package com.fenrirex.nmrsolvsql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Drives the real screen on the bundled database and reads what it shows. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Expected THF proton rows in display order, shown at first start and again once an empty
     * range clears the highlight.
     */
    private static final List<String> THF_PROTON_ROWS = Arrays.asList(
            "water 2.46 s H₂O", "acetone 2.05 s CH₃", "benzene 7.31 s CH", "chloroform 7.89 s CH",
            "dichloromethane 5.51 s CH₂", "diethyl ether 1.12 t CH₃", "diethyl ether 3.38 q CH₂",
            "ethanol 1.1 t CH₃", "ethanol 3.51 q CH₂", "n-hexane 0.89 t CH₃", "n-hexane 1.29 m CH₂",
            "methanol 3.27 s CH₃", "toluene 2.31 s CH₃");

    /**
     * Every controller created by start, kept so endActivities can reach the ones a test leaves
     * running.
     */
    private final List<ActivityController<MainActivity>> started = new ArrayList<>();
    /**
     * Latest activity from start, or the current instance after the theme switch; the helpers read
     * views only from it.
     */
    private MainActivity activity;

    @Before
    public void forgetFormerContext() {
        // Sets the static field named instance to null, so nothing kept from an earlier test's run
        // carries into this one.
        ReflectionHelpers.setStaticField(ShiftDatabaseHelper.class, "instance", null);
    }

    /** AppCompat keeps live activities in a static set, so every one started here is ended. */
    @After
    public void endActivities() {
        for (ActivityController<MainActivity> controller : started) {
            // Controllers a test already destroyed itself, as in the theme and persistence tests,
            // are skipped.
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
    }

    private ActivityController<MainActivity> start() {
        // setup drives the activity through create, start and resume; the controller is recorded
        // before any assertion can fail, so cleanup still reaches it.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(controller);
        // Runs the main-looper tasks posted during setup, so the spinner selection and list are
        // settled before the test reads them.
        idle();
        activity = controller.get();
        return controller;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String residual() {
        return ((TextView) activity.findViewById(R.id.nmrresidual)).getText().toString();
    }

    /** Each row as "name shift multiplicity group", with " red" where name and shift are red. */
    private List<String> rows() {
        ListView list = activity.findViewById(R.id.nmrtext);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each position, so rows
            // can be read without the ListView being laid out.
            rows.add(describe(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    private static String describe(View row) {
        TextView name = row.findViewById(R.id.name);
        TextView shift = row.findViewById(R.id.shift);
        TextView what = row.findViewById(R.id.what);
        // The what field's colour serves as the normal colour: " red" is added only when the name
        // is red and that baseline is not.
        int normal = what.getCurrentTextColor();
        // Highlighting must colour name and shift together, so a row with only one of them red
        // fails here.
        assertEquals(name.getCurrentTextColor(), shift.getCurrentTextColor());
        // Carbon rows have an empty multiplicity, which leaves two spaces, as in "acetone 207.07
        // CO".
        return name.getText() + " " + shift.getText() + " "
                + ((TextView) row.findViewById(R.id.multiplicity)).getText() + " " + what.getText()
                + (name.getCurrentTextColor() == Color.RED && normal != Color.RED ? " red" : "");
    }

    private void chooseSolvent(int position) {
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(position);
        // The spinner's selection callback is delivered through the looper, so it must be idled
        // before reading.
        idle();
    }

    private void search(String from, String to) {
        ((EditText) activity.findViewById(R.id.edit_from)).setText(from);
        ((EditText) activity.findViewById(R.id.edit_to)).setText(to);
        // Both bounds are set before the click; an empty field leaves that end of the range open,
        // as searchColoursTheRowsInsideTheRange shows.
        click(R.id.search);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private void sortBy(int entry) {
        click(R.id.sort);
        // The sort button opens a popup, found through the application shadow as the most recent
        // popup window.
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        ListView menu = findList(popup.getContentView());
        ListAdapter entries = menu.getAdapter();
        // Entries by position: 0 publication order, 1 name A–Z, 2 name Z–A, 3 shift rising, 4
        // shift falling.
        assertEquals(5, entries.getCount());
        // Passes the entry's view, position and id, so the menu's item-click listener runs as if
        // the entry were tapped.
        menu.performItemClick(entries.getView(entry, null, menu), entry, entries.getItemId(entry));
        idle();
    }

    /**
     * Depth-first search that returns the first ListView in child order, or null when a subtree
     * holds none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            ListView list = findList(group.getChildAt(i));
            if (list != null) return list;
        }
        return null;
    }

    @Test
    public void startOpensOnThfWithItsResidualAndProtonRowsInPublicationOrder() {
        start();
        assertEquals(0, ((Spinner) activity.findViewById(R.id.spinner)).getSelectedItemPosition());
        assertEquals("¹H: 1.72\u00a0(1), 3.58\u00a0(1) ppm ¹³C: 67.21\u00a0(5), 25.31\u00a0(5) ppm", residual());
        assertEquals(THF_PROTON_ROWS, rows());
        // After the first start the database file exists at the app's database path.
        assertTrue(activity.getDatabasePath("NMR_shift_database.db").exists());
    }

    @Test
    public void choosingASolventShowsItsResidualAndOnlyItsFilledRows() {
        start();
        chooseSolvent(1);
        assertEquals("¹H: 5.32\u00a0(3) ppm ¹³C: 53.84\u00a0(5) ppm", residual());
        List<String> rows = rows();
        // Solvent 1 shows 14 rows and no tetrahydrofuran row at all, rather than a blank one.
        assertEquals(14, rows.size());
        assertEquals("water 1.52 s H₂O", rows.get(0));
        assertFalse(rows.toString().contains("tetrahydrofuran"));

        chooseSolvent(6);
        assertEquals("¹H: 2.05 (5) ppm ¹³C: 29.84\u00a0(7), 206.26\u00a0(1) ppm", residual());
        rows = rows();
        assertEquals(16, rows.size());
        // Solvent 6 has 16 rows, and tetrahydrofuran is among them at index 14.
        assertEquals("tetrahydrofuran 3.63 m CH₂O", rows.get(14));
    }

    @Test
    public void searchColoursTheRowsInsideTheRange() {
        start();
        // Rows at 2.05, 2.31 and 2.46 fall inside 2–3 and turn red, while methanol at 3.27 and
        // benzene at 7.31 stay plain.
        search("2", "3");
        List<String> rows = rows();
        assertEquals("water 2.46 s H₂O red", rows.get(0));
        assertEquals("acetone 2.05 s CH₃ red", rows.get(1));
        assertEquals("benzene 7.31 s CH", rows.get(2));
        assertEquals("toluene 2.31 s CH₃ red", rows.get(12));
        assertEquals(3, red(rows).size());

        // Empty upper bound: everything from 7 up, so 7.31 and 7.89.
        search("7", "");
        assertEquals(Arrays.asList("benzene 7.31 s CH red", "chloroform 7.89 s CH red"), red(rows()));
        // Empty lower bound: only 0.89 lies at or below .95, since the next lowest shift is 1.1.
        search("", ".95");
        assertEquals(Collections.singletonList("n-hexane 0.89 t CH₃ red"), red(rows()));
        // A negative lower bound is accepted and gives the same single row as the open-ended
        // search.
        search("-1", "1");
        assertEquals(Collections.singletonList("n-hexane 0.89 t CH₃ red"), red(rows()));
        // A lone "-" is not a number, so a toast with the valid_value string appears.
        search("-", "1");
        assertEquals(activity.getString(R.string.valid_value), ShadowToast.getTextOfLatestToast());
        search("", "");
        // Two empty fields clear all highlighting and restore the plain THF rows.
        assertEquals(THF_PROTON_ROWS, rows());
    }

    private static List<String> red(List<String> rows) {
        List<String> red = new ArrayList<>();
        for (String row : rows) if (row.endsWith(" red")) red.add(row);
        return red;
    }

    @Test
    public void toggleSwitchesBetweenProtonAndCarbonKeepingTheRange() {
        start();
        chooseSolvent(2);
        // The range 30–32 is set in proton mode, where nothing matches, and it carries over when
        // the toggle switches to carbon.
        search("30", "32");
        click(R.id.protonorcarbon);
        List<String> rows = rows();
        // Solvent 2 has 22 carbon rows, the first being acetone's carbonyl at 207.07.
        assertEquals(22, rows.size());
        assertEquals("acetone 207.07  CO", rows.get(0));
        // In carbon mode only 30.92 and 31.64 fall within 30–32.
        assertEquals(Arrays.asList("acetone 30.92  CH₃ red", "n-hexane 31.64  CH₂(3) red"), red(rows));

        click(R.id.protonorcarbon);
        // Toggling back restores proton rows, and water at 1.56 is not red because it lies outside
        // 30–32.
        assertEquals("water 1.56 s H₂O", rows().get(0));
    }

    @Test
    public void eachSortEntryReordersTheList() {
        start();
        chooseSolvent(2);
        click(R.id.protonorcarbon);
        // Publication order is captured in carbon mode, so that sortBy(0) can be checked against
        // it later.
        List<String> publication = rows();

        sortBy(1);
        assertListedIn(Comparator.comparing(ShiftEntry::getName));
        sortBy(2);
        assertListedIn(Comparator.comparing(ShiftEntry::getName).reversed());
        sortBy(3); // as numbers: 30.92 before 128.37, which text order would swap
        assertListedIn(Comparator.comparing(ShiftEntry::getShift));
        sortBy(4);
        assertListedIn(Comparator.comparing(ShiftEntry::getShift).reversed());
        sortBy(0);
        assertEquals(publication, rows());
    }

    private void assertListedIn(Comparator<ShiftEntry> order) {
        ListView list = activity.findViewById(R.id.nmrtext);
        for (int i = 1; i < list.getCount(); i++) {
            // Each adjacent pair must be in order; a result of 0 lets equal names or shifts sit in
            // either order.
            assertTrue(order.compare((ShiftEntry) list.getItemAtPosition(i - 1), (ShiftEntry) list.getItemAtPosition(i)) <= 0);
        }
    }

    @Test
    public void themeButtonSwitchesNightAndDayBelowApi29AndIsGoneFrom29() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 28 before start, so the activity takes the below-29 branch; the
        // finally block restores it even if an assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            ActivityController<MainActivity> controller = start();
            View button = activity.findViewById(R.id.themeButton);
            assertEquals(View.VISIBLE, button.getVisibility());
            assertEquals(R.drawable.dark_theme_circle_30x30, shadowOf(button.getBackground()).getCreatedFromResId());
            // Below API 29 the screen opens in night mode with the dark circle drawable on the
            // button.
            assertEquals(Configuration.UI_MODE_NIGHT_YES, night());

            button.performClick();
            idle();
            // The activity and button are fetched again after the click, so the checks read the
            // current instance.
            activity = controller.get();
            button = activity.findViewById(R.id.themeButton);
            assertEquals(R.drawable.light_theme_circle_30x30, shadowOf(button.getBackground()).getCreatedFromResId());
            assertEquals(Configuration.UI_MODE_NIGHT_NO, night());
            // Destroyed inside the try block, while SDK_INT still reads 28.
            controller.pause().stop().destroy();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        start();
        // At the restored SDK level the button is gone; this test expects that level to be 29 or
        // higher.
        assertEquals(View.GONE, activity.findViewById(R.id.themeButton).getVisibility());
    }

    private int night() {
        // The mask keeps only the night bits of uiMode.
        return activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    }

    @Test
    public void solventSortAndDatabaseFlagAreRememberedBetweenStarts() {
        ActivityController<MainActivity> first = start();
        chooseSolvent(6);
        // Name Z–A puts water first, so the first shown row is water at 2.84.
        sortBy(2);
        List<String> shown = rows();
        // The first activity is destroyed before its database file is edited directly.
        first.pause().stop().destroy();
        // A copy at the next start would bring the deleted row back
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                activity.getDatabasePath("NMR_shift_database.db").getPath(), null, 0);
        // Removes every water row from the Proton table in the app's copy of the database.
        db.delete("Proton", "SolName = ?", new String[] {"water"});
        db.close();

        start();
        assertEquals(6, ((Spinner) activity.findViewById(R.id.spinner)).getSelectedItemPosition());
        assertEquals("water 2.84 s H₂O", shown.get(0));
        // Solvent and sort order are restored, and the list equals the earlier one minus the
        // deleted water row.
        assertEquals(shown.subList(1, shown.size()), rows());
    }

    @Test
    public void recycledRowTakesTheNewEntryAndDropsTheOldHighlight() {
        start();
        search("2", "3");
        ListView list = activity.findViewById(R.id.nmrtext);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("water 2.46 s H₂O red", describe(row));
        // Reusing the red water view for benzene must replace its text and reset its colour to
        // normal.
        assertEquals("benzene 7.31 s CH", describe(list.getAdapter().getView(2, row, list)));
    }
}
