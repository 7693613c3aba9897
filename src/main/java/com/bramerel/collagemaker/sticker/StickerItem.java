package com.bramerel.collagemaker.sticker;

/**
 * A sticker on the collage whose on-screen controls can be hidden, e.g. while it is captured.
 */
public interface StickerItem {

    void hideControls();

    void showControls();
}
