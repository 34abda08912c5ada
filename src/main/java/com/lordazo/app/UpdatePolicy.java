/*
 * Checks app updates: newer screens offered update details, and archive throws SecurityException
 * for a downloaded archive that fails.
 */
package com.lordazo.app;

public final class UpdatePolicy {
    public static final long MAX_BYTES = 20_000_000L;

    /**
     * True only if latest is above current and fits in an int, minimum SDK is from 24 up to
     * android, size is from 1,000 to 20,000,000 bytes, and the hash is 64 lowercase hex
     * characters.
     */
    public static boolean newer(long current, long latest, int minimum, int android, long size, String sha256) {
        return latest > current && latest <= Integer.MAX_VALUE && minimum >= 24 && minimum <= android
                && size >= 1_000 && size <= MAX_BYTES && sha256 != null && sha256.matches("[a-f0-9]{64}");
    }

    public static void archive(String expectedPackage, long installed, long expected,
                               String archivePackage, long archived, boolean signatureOk) {
        if (!expectedPackage.equals(archivePackage) || archived != expected
                || archived <= installed || !signatureOk) {
            throw new SecurityException("Invalid app update");
        }
    }
}
