package com.bramerel.collagemaker.text;

/**
 * A text box on the collage. hasFocus and getId are View's own methods.
 */
public interface TextEditable {

    void hideControls();

    void showControls();

    void releaseEditButton();

    void setPressedEditButton(TextEditable textEditable);

    void setTextSize(float size);

    void setTextColor(int color);

    boolean hasFocus();

    int getId();
}
