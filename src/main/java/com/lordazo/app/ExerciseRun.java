package com.lordazo.app;

import java.util.Random;

/** Returns a copy of the training; random sides are rejected. */
public final class ExerciseRun {
    /**
     * Trainings with random sides are refused; any other is returned as a copy.
     */
    public static Training randomized(Training selection, Random random) {
        if (selection.hasRandomSides()) {
            throw new IllegalArgumentException("Random exercises are not in the demo");
        }
        return selection.copy();
    }
}
