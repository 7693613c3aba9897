package com.bramerel.collagemaker.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A seek bar over whole degrees from min to max (progress 0..max-min). Changes are reported to
 * the ScrollingListener as degree values.
 */
public class DegreeSeekBar extends SeekBar {

    public interface ScrollingListener {
        void onScrollStart();

        void onScroll(int value);

        void onScrollEnd();
    }

    private int minDegrees;
    private int maxDegrees;
    private ScrollingListener scrollingListener;

    public DegreeSeekBar(Context context) {
        super(context);
        init();
    }

    public DegreeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Until setDegreeRange is called the range is the bar's own 0..max.
        minDegrees = 0;
        maxDegrees = getMax();
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (scrollingListener != null) {
                    scrollingListener.onScroll(minDegrees + progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (scrollingListener != null) {
                    scrollingListener.onScrollStart();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (scrollingListener != null) {
                    scrollingListener.onScrollEnd();
                }
            }
        });
    }

    /**
     * Sets the range; the current value is kept, clamped into the new range.
     */
    public void setDegreeRange(int min, int max) {
        int current = minDegrees + getProgress();
        minDegrees = min;
        maxDegrees = Math.max(min, max);
        setMax(maxDegrees - minDegrees);
        setCurrentDegrees(current);
    }

    public void setCurrentDegrees(int value) {
        setProgress(Math.max(minDegrees, Math.min(maxDegrees, value)) - minDegrees);
    }

    public void setScrollingListener(ScrollingListener listener) {
        scrollingListener = listener;
    }
}
