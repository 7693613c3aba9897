/*
 * Builds a text box as an EditText inset by half a button size, with 24dp edit and remove buttons
 * on the two top corners over its border. The edit button focuses the text and tells the
 * CollageActivity which box is selected. The remove button detaches the box and clears the
 * activity's text state. onInterceptTouchEvent records the down point and primes the DragMover
 * without claiming the gesture. It takes the gesture over once the finger passes the touch slop,
 * and from then on onTouchEvent moves the box.
 */
package com.bramerel.collagemaker.text;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bramerel.collagemaker.activity.CollageActivity;
import com.bramerel.collagemaker.views.DragMover;
import com.collagemaker.filter.textonphotos.stickers.frames.R;

/**
 * An editable text box over the collage, in a border with an edit button (top left) and a remove
 * button (top right). Its context must be the CollageActivity. It carries RelativeLayout params
 * (a MarginLayoutParams) from the start. Dragging it, also from inside the text, moves it.
 */
public class TextStickerView extends RelativeLayout implements TextEditable {

    private static final String HINT = "Type here";

    private final EditText editText;
    private final ImageButton editButton;
    private final ImageButton removeButton;
    private final GradientDrawable border;
    private final int touchSlop;
    private final DragMover dragMover = new DragMover(this);
    private float downX, downY;

    public TextStickerView(Context context) {
        super(context);
        setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // The system's scaled distance a finger may wander before a touch counts as a drag.
        // onInterceptTouchEvent compares it with the raw travel on each axis.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        int buttonSize = dp(24);
        // The border starts at the buttons' centres, so each button straddles one top corner of
        // the text's frame.
        int inset = buttonSize / 2;
        int primary = ContextCompat.getColor(context, R.color.colorPrimary);

        border = new GradientDrawable();
        border.setColor(Color.TRANSPARENT);
        border.setStroke(dp(2), primary);

        editText = new EditText(context);
        editText.setHint(HINT);
        editText.setGravity(Gravity.CENTER);
        editText.setBackground(border);
        LayoutParams textParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        textParams.setMargins(inset, inset, inset, inset);
        addView(editText, textParams);

        editButton = makeButton(context, R.drawable.icon_edit, primary);
        editButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.requestFocus();
                ((CollageActivity) getContext()).selectText(TextStickerView.this);
            }
        });
        LayoutParams editParams = new LayoutParams(buttonSize, buttonSize);
        editParams.addRule(ALIGN_PARENT_TOP);
        editParams.addRule(ALIGN_PARENT_LEFT);
        addView(editButton, editParams);

        removeButton = makeButton(context, R.drawable.icon_remove, primary);
        removeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity's text state is cleared even when the box was already detached.
                if (getParent() != null) {
                    ((ViewGroup) getParent()).removeView(TextStickerView.this);
                }
                ((CollageActivity) getContext()).clearTextEditState();
            }
        });
        LayoutParams removeParams = new LayoutParams(buttonSize, buttonSize);
        removeParams.addRule(ALIGN_PARENT_TOP);
        removeParams.addRule(ALIGN_PARENT_RIGHT);
        addView(removeButton, removeParams);
    }

    /**
     * Both buttons share this styling: the icon fitted with no padding, on a solid colour that
     * releaseEditButton later restores.
     */
    private static ImageButton makeButton(Context context, int iconId, int color) {
        ImageButton button = new ImageButton(context);
        button.setImageResource(iconId);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setPadding(0, 0, 0, 0);
        button.setBackgroundColor(color);
        return button;
    }

    /**
     * Hides buttons, border, hint and cursor, leaving only the typed text.
     */
    @Override
    public void hideControls() {
        // INVISIBLE keeps the buttons in layout, so hiding them does not resize the box or shift
        // the text.
        editButton.setVisibility(View.INVISIBLE);
        removeButton.setVisibility(View.INVISIBLE);
        editText.setBackground(null);
        // Without a hint, an empty box draws nothing.
        editText.setHint(null);
        editText.setCursorVisible(false);
    }

    @Override
    public void showControls() {
        editButton.setVisibility(View.VISIBLE);
        removeButton.setVisibility(View.VISIBLE);
        editText.setBackground(border);
        editText.setHint(HINT);
        editText.setCursorVisible(true);
    }

    @Override
    public void releaseEditButton() {
        editButton.setSelected(false);
        editButton.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
    }

    /**
     * Marks this box's edit button as pressed until releaseEditButton. CollageActivity passes
     * this same box.
     */
    @Override
    public void setPressedEditButton(TextEditable textEditable) {
        // The background is a plain colour that ignores the selected state, so the pressed look
        // comes from switching it to grey.
        editButton.setSelected(true);
        editButton.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.grey));
    }

    @Override
    public void setTextSize(float size) {
        editText.setTextSize(size);
    }

    @Override
    public void setTextColor(int color) {
        editText.setTextColor(color);
    }

    /**
     * Takes over the touch from the text once the finger has moved past the touch slop, so the
     * box can be dragged from anywhere; taps still reach the text and the buttons.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The down is never intercepted, so the text and the buttons still receive it and
                // taps work. The DragMover is primed here because onTouchEvent does not see a down
                // that a child has taken.
                downX = event.getRawX();
                downY = event.getRawY();
                dragMover.start(event);
                return false;
            case MotionEvent.ACTION_MOVE:
                // Either axis alone is enough. With a slop of 8, a move of 9 px right and 0 down
                // starts a drag, while 6 px both ways does not.
                return Math.abs(event.getRawX() - downX) > touchSlop
                        || Math.abs(event.getRawY() - downY) > touchSlop;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // After interception, later moves arrive here and are measured from the down point primed
        // above. This also runs when no child takes the down.
        return dragMover.onTouchEvent(event) || super.onTouchEvent(event);
    }

    private int dp(int value) {
        // Converts dp to whole pixels by the display density, rounding: 24dp at density 2 gives 48
        // px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
