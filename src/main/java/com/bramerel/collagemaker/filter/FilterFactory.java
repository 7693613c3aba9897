package com.bramerel.collagemaker.filter;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.GPUImageColorMatrixFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Builds the filter for each row of FilterAdapter, by position: 0 NORMAL, 1 AMARO, 2 RISE,
 * 3 HUDSON, 4 XPROII, 5 SIERRA, 6 LOMOFI, 7 EARLYBIRD, 8 SUTRO, 9 TOASTER, 10 BRANNAN, 11 INKWELL,
 * 12 WALDEN, 13 HEFE, 14 VALENCIA, 15 NASHVILLE, 16 1977, 17 LORDKELVIN.
 */
public class FilterFactory {

    /**
     * The colour rows (R, G, B) of each look from AMARO on: out = row . (r, g, b). Alpha is kept.
     */
    private static final float[][] LOOKS = {
            {1.10f, 0.00f, 0.00f, 0.00f, 1.10f, 0.05f, 0.00f, 0.05f, 1.15f},       // AMARO: bright, cool
            {1.08f, 0.05f, 0.00f, 0.03f, 1.02f, 0.02f, 0.00f, 0.03f, 0.88f},       // RISE: soft warm glow
            {0.90f, 0.05f, 0.00f, 0.00f, 1.00f, 0.05f, 0.05f, 0.05f, 1.15f},       // HUDSON: cool
            {1.30f, -0.20f, -0.05f, -0.10f, 1.20f, -0.05f, -0.15f, -0.25f, 1.20f}, // XPROII: contrast
            {0.80f, 0.20f, 0.05f, 0.12f, 0.80f, 0.05f, 0.10f, 0.20f, 0.65f},       // SIERRA: faded warm
            {1.40f, -0.30f, -0.06f, -0.15f, 1.25f, -0.06f, -0.15f, -0.30f, 1.45f}, // LOMOFI: saturated
            {0.60f, 0.35f, 0.10f, 0.30f, 0.60f, 0.08f, 0.20f, 0.30f, 0.45f},       // EARLYBIRD: vintage
            {0.85f, 0.05f, 0.05f, 0.05f, 0.70f, 0.05f, 0.05f, 0.05f, 0.80f},       // SUTRO: dark purple
            {1.20f, 0.10f, 0.00f, 0.05f, 0.90f, 0.00f, 0.00f, 0.00f, 0.70f},       // TOASTER: orange
            {0.90f, 0.20f, 0.02f, 0.10f, 0.95f, 0.02f, 0.10f, 0.20f, 0.75f},       // BRANNAN: muted
            {0.299f, 0.587f, 0.114f, 0.299f, 0.587f, 0.114f, 0.299f, 0.587f, 0.114f}, // INKWELL: B&W
            {1.10f, 0.05f, 0.00f, 0.05f, 1.10f, 0.00f, 0.00f, 0.05f, 0.80f},       // WALDEN: yellow
            {1.25f, -0.10f, -0.05f, -0.05f, 1.10f, -0.05f, -0.10f, -0.10f, 0.95f}, // HEFE: warm contrast
            {0.95f, 0.10f, 0.05f, 0.10f, 0.90f, 0.05f, 0.10f, 0.10f, 0.75f},       // VALENCIA: faded
            {1.10f, 0.05f, 0.05f, 0.00f, 0.90f, 0.10f, 0.10f, 0.05f, 0.95f},       // NASHVILLE: pink
            {1.15f, 0.05f, 0.05f, 0.05f, 0.85f, 0.05f, 0.10f, 0.05f, 0.90f},       // 1977: rosy
            {1.30f, 0.10f, 0.00f, 0.10f, 1.00f, 0.00f, 0.00f, 0.00f, 0.60f},       // LORDKELVIN: burnt
    };

    public static GPUImageFilter createFilter(Context context, int position) {
        if (position < 1 || position > LOOKS.length) {
            return new GPUImageFilter();
        }
        float[] rgb = LOOKS[position - 1];
        return new GPUImageColorMatrixFilter(1.0f, new float[]{
                rgb[0], rgb[1], rgb[2], 0f,
                rgb[3], rgb[4], rgb[5], 0f,
                rgb[6], rgb[7], rgb[8], 0f,
                0f, 0f, 0f, 1f});
    }
}
