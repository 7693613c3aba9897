/*
 * Builds a framed sticker from a drawable resource. The image fills the view, inset on every side
 * by half the remove button's size, so the button pinned to the top right straddles the border's
 * corner. hideControls drops the border and hides the button, and showControls puts both back.
 * Touches go first to a DragMover, which moves the whole view by the finger's raw travel.
 */
package com.bramerel.collagemaker.sticker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.collagemaker.filter.textonphotos.stickers.frames.R;
import com.bramerel.collagemaker.views.DragMover;

/**
 * A sticker image over the collage, framed by a border with a remove button on its top right
 * corner. Dragging it moves it; remove takes it off its parent.
 */
public class StickerView extends FrameLayout implements StickerItem {

    private final ImageView imageView;
    private final ImageButton removeButton;
    private final GradientDrawable border;
    private final DragMover dragMover = new DragMover(this);

    public StickerView(Context context, int drawableId) {
        super(context);
        int buttonSize = dp(24);
        // The inset is half the 24dp button. At density 2 the button is 48 px and the image sits
        // 24 px in from each side, so the button's centre falls on the border's top right corner.
        int inset = buttonSize / 2;

        border = new GradientDrawable();
        border.setColor(Color.TRANSPARENT);
        border.setStroke(dp(2), ContextCompat.getColor(context, R.color.colorPrimary));

        imageView = new ImageView(context);
        imageView.setImageResource(drawableId);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setPadding(dp(2), dp(2), dp(2), dp(2));
        imageView.setBackground(border);
        LayoutParams imageParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        imageParams.setMargins(inset, inset, inset, inset);
        addView(imageView, imageParams);

        removeButton = new ImageButton(context);
        removeButton.setImageResource(R.drawable.icon_remove);
        removeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        removeButton.setPadding(0, 0, 0, 0);
        removeButton.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
        removeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removal happens only while attached, so a click on an already detached sticker
                // does nothing.
                if (getParent() != null) {
                    ((ViewGroup) getParent()).removeView(StickerView.this);
                }
            }
        });
        addView(removeButton, new LayoutParams(buttonSize, buttonSize, Gravity.TOP | Gravity.END));
    }

    @Override
    public void hideControls() {
        imageView.setBackground(null);
        // With INVISIBLE the button is neither drawn nor touchable but is still laid out, so
        // hiding it does not change the frame's measured size.
        removeButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showControls() {
        imageView.setBackground(border);
        removeButton.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // DragMover claims down and move. Up, cancel and other actions fall through to
        // FrameLayout's own handling.
        return dragMover.onTouchEvent(event) || super.onTouchEvent(event);
    }

    private int dp(int value) {
        // Converts dp to whole pixels by the display density, rounding: 2dp at density 1.5 gives 3
        // px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
