package com.jalvenex.gamelibrary.util;

public class LowPassFilter {

    private static final float TOP = 0.8f;
    private static final float ALPHA = 0.2f;

    private LowPassFilter() {

    }

    /**
     * Updates prev in place, so prev must be at least as long as input.
     */
    public static void filter(float[] prev, float[] input) {
        // Each value moves a fifth of the way to the new reading.
        for (int i = 0; i < input.length; i++) {
            prev[i] = TOP * prev[i] + ALPHA * input[i];
        }
    }

}
