/*
 * Turns warning packets into a user message and a diagnostic line, and watches status fields to
 * clear a feeder warning once feeding is seen to progress. accept() reads field 3 as the code: 0
 * clears the notice, and anything else, including an unparseable payload, is recorded. In
 * observeStatus(), startDispatched() arms the tracking, a running status with no local count
 * activates it with zeroed baselines, and a later rise in the feed counters clears a code 1 or 2
 * warning. linkLost() and a non-running status disarm it.
 */
package com.lordazo.app;

import java.util.Map;

/** Tracks the machine's warning code and clears feeder warnings once feeding advances. */
public final class MachineNotice {
    private String message = "";
    private String diagnostic = "";
    private Long activeCode;
    /**
     * True while a received warning is held; linkLost() resets it without erasing the message.
     */
    private boolean confirmed;

    private enum FeedRun { INACTIVE, STARTING, ACTIVE }
    private FeedRun feedRun = FeedRun.INACTIVE;
    /**
     * Highest total and local feed counters seen since activation; progress is judged against this
     * pair.
     */
    private long feedTotal;
    private long feedLocal;

    public void linkLost() {
        feedRun = FeedRun.INACTIVE;
        confirmed = false;
    }

    public void startDispatched() { feedRun = FeedRun.STARTING; }

    public boolean confirmed() { return confirmed; }

    public boolean feeder() { return Long.valueOf(1).equals(activeCode) || Long.valueOf(2).equals(activeCode); }

    public boolean accept(byte[] payload) {
        if (payload == null || payload.length == 0) return false;
        Long code;
        try {
            code = Protocol.scalarFields(payload).get(3);
        } catch (IllegalArgumentException invalidLength) {
            code = null;
        }
        if (code != null && code == 0L) {
            clear();
            return false;
        }
        activeCode = code;
        confirmed = true;
        String explanation = description(code);
        // Code 2 gives the blocked-feeder text followed by " · Código 2."; a null code ends with
        // "sin interpretar".
        message = explanation + " · Código " + (code == null ? "sin interpretar" : code) + ".";
        diagnostic = "FFF3 " + Protocol.hex(payload) + " · " + message;
        return true;
    }

    /** Clears a feeder warning once the feed counters advance after a start was dispatched. */
    public void observeStatus(Map<Integer, Long> fields) {
        Long runState = fields.get(3);
        if (runState == null) return;
        if (runState != 1) {
            feedRun = FeedRun.INACTIVE;
            return;
        }
        Long total = fields.get(6);
        Long local = fields.get(7);
        // After a start, the run activates on a running status whose local counter is absent or
        // zero. A STARTING run that sees a positive local count stays STARTING, because the next
        // check returns.
        if (feedRun == FeedRun.STARTING && (local == null || local == 0L)) {
            feedRun = FeedRun.ACTIVE;
            feedTotal = 0;
            feedLocal = 0;
            return;
        }
        if (feedRun != FeedRun.ACTIVE || Long.valueOf(0).equals(fields.get(5))) return;
        if (total == null || local == null || total <= 0 || local <= 0) return;
        // A higher total always counts as progress, while an equal total needs a higher local
        // count. With baseline (0,0), a first status of (1,1) advances, and a repeat of (1,1) does
        // not.
        boolean advanced = total > feedTotal || (total == feedTotal && local > feedLocal);
        if (!advanced) return;
        feedTotal = total;
        feedLocal = local;
        if (feeder()) clear();
    }

    public void reset() {
        linkLost();
        clear();
    }

    private void clear() {
        message = "";
        diagnostic = "";
        activeCode = null;
        confirmed = false;
    }

    private static String description(Long code) {
        // Codes below 0 or above 9, and code 3 through the default case, share the generic text.
        // Code 0 never arrives here because accept() clears on it.
        if (code != null && (code < 0 || code > 9)) {
            return "Aviso de la Y1 no identificado. Revisa la máquina y conserva el diagnóstico";
        }
        if (code == null) return "Mensaje de aviso no reconocido. Revisa el diagnóstico de Y1";
        switch (code.intValue()) {
            case 1: return "La Y1 no detecta una pelota. Comprueba las pelotas y la entrada del alimentador";
            case 2: return "El alimentador está bloqueado. Detén y apaga la Y1 antes de revisarlo";
            case 4: return "El movimiento horizontal está bloqueado. Detén la Y1 y comprueba que puede girar sin obstáculos";
            case 5: return "El movimiento vertical está bloqueado. Detén la Y1 y comprueba que no hay obstáculos";
            case 6: return "Tensión de alimentación baja. Comprueba la batería y la alimentación de la Y1";
            case 7: return "Bloqueo del control de motores. Apaga la Y1 y contacta con soporte si se repite";
            case 8: return "Fallo de comunicación del eje horizontal. Reinicia la Y1 y contacta con soporte si continúa";
            case 9: return "Fallo de comunicación del eje vertical. Reinicia la Y1 y contacta con soporte si continúa";
            default: return "Aviso de la Y1 no identificado. Revisa la máquina y conserva el diagnóstico";
        }
    }

    public String message() { return message; }
    public String diagnostic() { return diagnostic; }
    public boolean present() { return !message.isEmpty(); }
}
