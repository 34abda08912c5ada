/*
 * Reads a machine model name from a characteristic value as trimmed UTF-8 text and accepts only
 * the names Y1 and Y1PB. problem() gives the fixed user message for an unsupported model.
 */
package com.lordazo.app;

import java.nio.charset.StandardCharsets;

public final class MachineIdentity {
    private MachineIdentity() {}

    public static String name(byte[] characteristic) {
        if (characteristic == null || characteristic.length == 0) return "";
        return new String(characteristic, StandardCharsets.UTF_8).trim();
    }

    public static boolean supported(byte[] characteristic) {
        String name = name(characteristic);
        // The match is exact and case-sensitive after trimming, so bytes padded with spaces, such
        // as "Y1PB ", still pass.
        return name.equals("Y1") || name.equals("Y1PB");
    }

    public static String problem(byte[] characteristic) {
        return "El modelo de esta máquina no es compatible con esta versión de Y1 Studio."
                + " Se admiten Y1 de tenis y Y1PB de pickleball."
                + " No se ha enviado ningún ejercicio. Consulta el registro de conexión.";
    }
}
