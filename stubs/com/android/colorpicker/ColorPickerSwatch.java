// Stand-in for the colour picker library's ColorPickerSwatch (com.android.colorpicker); not the
// real library. Only its listener interface is used.
package com.android.colorpicker;

public class ColorPickerSwatch {

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }
}
