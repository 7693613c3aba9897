// Stand-in for the colour picker library's ColorPickerDialog (com.android.colorpicker); not the
// real library. Shows the colours as square swatches in a grid, with a check mark on the
// selected one; a tap reports the colour and dismisses.
package com.android.colorpicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

public class ColorPickerDialog extends DialogFragment {

    private ColorPickerSwatch.OnColorSelectedListener listener;

    public ColorPickerDialog() {
    }

    /** Keeps the values in the arguments; size is accepted and not used. */
    public void initialize(int titleResId, int[] colors, int selectedColor, int columns, int size) {
        if (getArguments() == null) {
            setArguments(new Bundle());
        }
        Bundle args = getArguments();
        args.putInt("title", titleResId);
        args.putIntArray("colors", colors);
        args.putInt("selected", selectedColor);
        args.putInt("columns", columns);
    }

    public void setOnColorSelectedListener(ColorPickerSwatch.OnColorSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        int selected = args.getInt("selected");
        float density = getResources().getDisplayMetrics().density;
        // Every swatch is 48 dp square whatever size was passed, while the library's
        // ColorPickerDialog uses size to choose between its large and small swatch dimensions.
        int side = (int) (48 * density);
        int margin = (int) (4 * density);
        GridLayout grid = new GridLayout(getActivity());
        grid.setColumnCount(Math.max(1, args.getInt("columns")));
        grid.setPadding(margin * 4, margin * 4, margin * 4, margin * 4);
        for (final int color : args.getIntArray("colors")) {
            TextView swatch = new TextView(getActivity());
            swatch.setBackgroundColor(color);
            swatch.setGravity(Gravity.CENTER);
            if (color == selected) {
                int light = Color.red(color) * 299 + Color.green(color) * 587
                        + Color.blue(color) * 114;
                swatch.setText("\u2713");
                swatch.setTextColor(light > 128000 ? Color.BLACK : Color.WHITE);
            }
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onColorSelected(color);
                    }
                    dismiss();
                }
            });
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = side;
            params.height = side;
            params.setMargins(margin, margin, margin, margin);
            grid.addView(swatch, params);
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(args.getInt("title")))
                .setView(grid)
                .create();
    }
}
