package com.lordazo.app;

final class DemoDefaults {
    /** Flat speed and angle pairs for the deep, mid and volley demo depths. */
    static int[][] flat() {
        // Rows follow depth index 0..2 as {speed, angle}, new on each call.
        return new int[][] {{9, 20}, {8, 20}, {8, 15}};
    }
}
