/*
 * Follows the machine's per-configuration counter through one pass of a program of 1 to 24
 * configurations, checking each status packet against the pass it expects. accept() ignores
 * packets that come before counting begins and throws on any field that does not fit. Total and
 * index change only after every check passes, so a rejected packet leaves progress as it was.
 * complete() reports when the counter reaches the configuration count.
 */
package com.lordazo.app;

import java.util.Map;

/** Accepts only the exact program pass acknowledged by the machine. */
public final class MachineProgress {
    private final int expectedConfigurations;
    private int total = 0;
    private int index = -1;

    public MachineProgress(int expectedConfigurations) {
        if (expectedConfigurations < 1 || expectedConfigurations > 24)
            throw new IllegalArgumentException("El programa debe tener de 1 a 24 configuraciones");
        this.expectedConfigurations = expectedConfigurations;
    }

    public void accept(byte[] fff1) {
        Map<Integer, Long> fields = Protocol.scalarFields(fff1);
        Long totalField = fields.get(6);
        Long repeatField = fields.get(5);
        // A packet without field 6, or with field 5 equal to 0, is skipped silently.
        if (totalField == null || (repeatField != null && repeatField == 0L)) return;
        Long local = fields.get(7);
        // Before the first counted configuration, wait for the first local cycle to be reported.
        if (total == 0 && (local == null || local != 1L)) return;
        Long machineState = fields.get(3);
        if (machineState == null || machineState < 1L || machineState > 3L)
            throw new IllegalArgumentException("Estado de máquina no reconocido");
        if (repeatField != null && repeatField != expectedConfigurations)
            throw new IllegalArgumentException("El estado pertenece a otro programa");
        long nextTotal = totalField;
        // A missing index counts as 0. With 4 configurations, total 3 requires index 2; since
        // total never exceeds the count, the modulo only enforces index = total − 1.
        long nextIndex = fields.containsKey(4) ? fields.get(4) : 0L;
        if (nextTotal < 1 || nextTotal > expectedConfigurations)
            throw new IllegalArgumentException("Contador fuera de esta pasada");
        if (nextIndex != (nextTotal - 1) % expectedConfigurations)
            throw new IllegalArgumentException("Orden de configuraciones no confirmado");
        // Only a single local cycle per configuration is accepted.
        if (local != null && local != 1L) throw new IllegalArgumentException("Repetición local no admitida");
        // The same total may repeat, but it may only advance by one: at total 2, totals 2 and 3
        // pass, while 1 or 4 throws.
        if (nextTotal < total || nextTotal > total + 1)
            throw new IllegalArgumentException("Salto o retroceso en el contador");
        total = (int) nextTotal;
        index = (int) nextIndex;
    }

    public int total() { return total; }
    public int index() { return index; }
    public boolean complete() { return total == expectedConfigurations; }
    public void reset() { total = 0; index = -1; }
}
