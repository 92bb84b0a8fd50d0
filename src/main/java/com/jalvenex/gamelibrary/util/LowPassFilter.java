package com.jalvenex.gamelibrary.util;

public class LowPassFilter {

    private static final float TOP = 0.8f;
    private static final float ALPHA = 0.2f;

    private LowPassFilter() {

    }

    public static void filter(float[] prev, float[] input) {
        for (int i = 0; i < input.length; i++) {
            prev[i] = input[i];
        }
    }

}
