/*
 * Draws each ShiftEntry as one list row and reuses recycled row views through a ViewHolder kept in
 * the view's tag. A row whose shift lies between MainActivity.minShift and maxShift, both ends
 * included, gets a red name and shift.
 */
package com.fenrirex.nmrsolvsql;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;

public class ShiftArrayAdapter extends ArrayAdapter<ShiftEntry> {

    public ShiftArrayAdapter(Context context, ArrayList<ShiftEntry> shiftEntries) {
        super(context, R.layout.rowlayout, shiftEntries);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        ShiftEntry shiftEntry = getItem(position);

        ViewHolder viewHolder;
        int titleColor;
        if (convertView == null) {

            viewHolder = new ViewHolder();

            convertView = LayoutInflater.from(getContext()).inflate(R.layout.rowlayout, parent, false);

            viewHolder.nameView = convertView.findViewById(R.id.name);
            viewHolder.shiftView = convertView.findViewById(R.id.shift);
            viewHolder.multiplicityView = convertView.findViewById(R.id.multiplicity);
            viewHolder.formulaView = convertView.findViewById(R.id.what);

            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The formula text's colour is never changed, so it serves as the default colour to
        // restore on recycled rows that were red before.
        titleColor = viewHolder.formulaView.getCurrentTextColor();

        // Example: a range of 7.0 to 7.5 colours a 7.26 row red and leaves a 1.56 row in the
        // default colour.
        if (MainActivity.minShift <= shiftEntry.getShift() && MainActivity.maxShift >= shiftEntry.getShift()) {
            viewHolder.nameView.setTextColor(Color.RED);
            viewHolder.shiftView.setTextColor(Color.RED);
        } else {
            viewHolder.nameView.setTextColor(titleColor);
            viewHolder.shiftView.setTextColor(titleColor);
        }

        String formula = shiftEntry.getFormula();
        // Turns H2 and H3 into subscript digits, so CH3 shows as CH₃.
        formula = formula.replace("H2", "H\u2082");
        formula = formula.replace("H3", "H\u2083");

        viewHolder.nameView.setText(shiftEntry.getName());
        viewHolder.shiftView.setText(shiftEntry.getShift().toString());
        viewHolder.multiplicityView.setText(shiftEntry.getMultiplicity());
        viewHolder.formulaView.setText(formula);

        // Return the completed view to render on screen
        return convertView;
    }

    // View lookup cache
    private static class ViewHolder {
        TextView nameView;
        TextView shiftView;
        TextView multiplicityView;
        TextView formulaView;
    }
}
