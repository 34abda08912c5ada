/*
 * Encodes commands as protocol-buffer wire-format messages built from varint fields: a control
 * order, per-ball settings, and a program of 1 to 24 balls. Ball settings flow from ball or
 * boundedBall into encodeBall, which maps steps through lookup tables to raw values and splits
 * speed into two motor values by spin. sequence, continuous and single wrap those ball bytes as
 * length-delimited entries. Before wrapping, validateBall decodes each ball with scalarFields and
 * compares it with a fresh re-encoding. minSpeed and maxSpeed find workable speed steps by calling
 * ball and catching its rejections.
 */
package com.lordazo.app;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Protocol {
    public static final int START = 1, STOP = 2, PAUSE = 3;
    /**
     * Raw base values for speed steps 1..9, indexed by speed - 1. The PB_ tables serve model Y1PB,
     * and validateBall accepts horizontal and vertical values from either set.
     */
    private static final int[] SPEED = {147,154,168,182,196,205,224,238,250};
    private static final int[] HORIZONTAL = {2700,2400,2100,1850,1500};
    private static final int[] VERTICAL = {1305,1500,1630,1745,1890,2025,2215,2320,2465,2590,2740,2900};
    private static final int[] PB_SPEED = {158,162,168,175,186,196,210,224,238};
    private static final int[] PB_HORIZONTAL = {3000,2600,2100,1850,1300};
    private static final int[] PB_VERTICAL = {1305,1450,1595,1740,1885,2030,2175,2320,2465,2610,2755,2900};

    private Protocol() {}

    /**
     * Writes v as little-endian base-128, seven bits per byte, with the high bit set while more
     * bytes follow; 250 becomes 0xfa then 0x01.
     */
    private static void varint(ByteArrayOutputStream b, long v) {
        if (v < 0) throw new IllegalArgumentException("Valor negativo en protocolo");
        do {
            int low = (int) (v & 0x7f);
            v >>>= 7;
            b.write(low | (v == 0 ? 0 : 0x80));
        } while (v != 0);
    }

    /**
     * The tag is the field number shifted left by three with wire type 0, so field 3 with value 1
     * is written as 0x18 0x01.
     */
    private static void field(ByteArrayOutputStream b, int n, long v) {
        varint(b, n << 3);
        varint(b, v);
    }

    /**
     * The message holds only field 3, so START encodes as 0x18 0x01.
     */
    public static byte[] control(int op) {
        if (op < START || op > PAUSE) throw new IllegalArgumentException("Orden desconocida");
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        field(b, 3, op);
        return b.toByteArray();
    }

    public static byte[] custom(int speed, int angle, int spin, int feed) {
        return single(speed, angle, spin, feed, 0);
    }

    /**
     * Builds one ball with effect 1 and wraps it as a sequence in mode 0. Directions above 4 are
     * rejected later, by encodeBall.
     */
    public static byte[] single(int speed, int angle, int spin, int feed, int direction) {
        if (direction < 0) throw new IllegalArgumentException("Preset no válido");
        return encodeSequence(Collections.singletonList(ball(speed, angle, spin, feed, direction)), 0);
    }

    public static byte[] ball(int speed, int angle, int spin, int feed, int direction) {
        return ball(speed, angle, spin, feed, direction, 1);
    }

    public static byte[] ball(int speed, int angle, int spin, int feed, int direction, int effect) {
        return encodeBall(speed, angle, spin, feed, direction, effect, false);
    }

    /**
     * Uses model Y1 with clamping turned on.
     */
    public static byte[] boundedBall(int speed, int angle, int spin, int feed, int direction, int effect) {
        return boundedBall("Y1", speed, angle, spin, feed, direction, effect);
    }

    public static byte[] boundedBall(String model, int speed, int angle, int spin, int feed, int direction, int effect) {
        // A null model throws NullPointerException at the equals call.
        if (!model.equals("Y1") && !model.equals("Y1PB")) throw new IllegalArgumentException("Modelo no compatible");
        return encodeBall(model, speed, angle, spin, feed, direction, effect, true);
    }

    /**
     * Reports whether an unclamped Y1 ball would push a motor outside 140..250, which is the case
     * where boundedBall moves the base. Only the Y1 table is read, and a speed outside 1..9 fails
     * on the array index.
     */
    public static boolean powerLimited(int speed, int spin, int effect) {
        int delta = Math.abs(spin) * 7 * effect;
        return SPEED[speed - 1] - delta < 140 || SPEED[speed - 1] + delta > 250;
    }

    private static byte[] encodeBall(int speed, int angle, int spin, int feed, int direction,
            int effect, boolean power) {
        return encodeBall("Y1", speed, angle, spin, feed, direction, effect, power);
    }

    private static byte[] encodeBall(String model, int speed, int angle, int spin, int feed, int direction,
            int effect, boolean power) {
        boolean pb = model.equals("Y1PB");
        int[] speedRange = pb ? PB_SPEED : SPEED;
        int[] horizontalRange = pb ? PB_HORIZONTAL : HORIZONTAL;
        int[] verticalRange = pb ? PB_VERTICAL : VERTICAL;
        if (speed < 1 || speed > 9 || feed < 1 || feed > 9 || angle < 5 || angle > 60
                || angle % 5 != 0 || spin < -1 || spin > 1 || direction < 0 || direction > 4) {
            throw new IllegalArgumentException("Ajustes fuera del intervalo implementado");
        }
        if (effect < 1 || effect > 5) {
            throw new IllegalArgumentException("Intensidad de efecto fuera de rango");
        }
        int base = speedRange[speed - 1];
        int delta = Math.abs(spin) * 7 * effect;
        // Clamps base so both motors fit. With spin 1 and effect 5, delta is 35, so a speed-9 base
        // of 250 drops to 215, giving left 250 and right 180.
        if (power) base = Math.max(140 + delta, Math.min(250 - delta, base));
        // The sign of spin decides which motor runs faster. Speed 5 (base 196) with spin 1 and
        // effect 2 gives left 210 and right 182.
        int left = base + spin * 7 * effect;
        int right = base - spin * 7 * effect;
        // Effect is capped at 5, so delta is at most 35 and clamped bases always fit; only
        // unclamped balls can fail here.
        if (left < 140 || right < 140 || left > 250 || right > 250) {
            throw new IllegalArgumentException("Reduce velocidad o efecto para mantener ambos motores dentro del rango implementado");
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        field(b, 3, left); field(b, 4, right);
        // Direction 0..4 picks one of five horizontal entries. Angle 5..60 in steps of 5 maps to
        // vertical index 0..11.
        field(b, 5, horizontalRange[direction]); field(b, 6, verticalRange[angle / 5 - 1]);
        // Field 8 reverses feed, so 1..9 becomes 9..1. Fields 7 and 9 are fixed values that
        // validateBall insists on.
        field(b, 7, 1); field(b, 8, 10 - feed); field(b, 9, 0);
        return b.toByteArray();
    }

    /**
     * Example: spin 1 with effect 5 needs a Y1 base of at least 175, so the first step that passes
     * is 4 (base 182).
     */
    public static int minSpeed(int spin, int effect) {
        for (int speed = 1; speed <= 9; speed++) {
            try {
                // Probes with fixed angle, feed and direction and no clamping, so only the
                // motor-range check decides. Each speed that does not fit throws and the next is
                // tried.
                ball(speed, 20, spin, 5, 2, effect);
                return speed;
            } catch (IllegalArgumentException ignored) {}
        }
        throw new IllegalArgumentException("Efecto no válido");
    }

    /**
     * Mirrors minSpeed from the top. For spin 1 with effect 5 the base must be at most 215, giving
     * step 6 (base 205). If effect is outside 1..5, every probe throws and this method throws too.
     */
    public static int maxSpeed(int spin, int effect) {
        for (int speed = 9; speed >= 1; speed--) {
            try {
                ball(speed, 20, spin, 5, 2, effect);
                return speed;
            } catch (IllegalArgumentException ignored) {}
        }
        throw new IllegalArgumentException("Efecto no válido");
    }

    public static byte[] sequence(List<byte[]> balls) { return encodeSequence(balls, 0); }
    public static byte[] continuous(List<byte[]> balls) { return encodeSequence(balls, 1); }

    /**
     * Mode goes in field 3, with 0 from sequence and single and 1 from continuous. Balls form
     * repeated field 4, and a trailing field 5 is always 0.
     */
    private static byte[] encodeSequence(List<byte[]> balls, int mode) {
        if (balls == null || balls.isEmpty() || balls.size() > 24) {
            throw new IllegalArgumentException("El programa debe tener de 1 a 24 bolas");
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        field(b, 3, mode);
        for (byte[] ball : balls) {
            // Each ball is checked before its bytes are written, so one bad ball aborts the whole
            // message.
            validateBall(ball);
            // Field 4, length-delimited wire type
            varint(b, 34);
            varint(b, ball.length);
            b.write(ball, 0, ball.length);
        }
        field(b, 5, 0);
        return b.toByteArray();
    }

    private static boolean contains(int[] values, long value) {
        for (int item : values) if (item == value) return true;
        return false;
    }

    private static void validateBall(byte[] ball) {
        if (ball == null || ball.length == 0 || ball.length > 32) {
            throw new IllegalArgumentException("Bola no válida");
        }
        Map<Integer, Long> f = scalarFields(ball);
        for (int i = 3; i <= 9; i++) if (!f.containsKey(i)) throw new IllegalArgumentException("Bola incompleta");
        long speed = f.get(3), reversedFeed = f.get(8);
        // The size check counts only varint fields, because scalarFields records no others. Fields
        // 7 and 9 must equal the fixed 1 and 0 that encodeBall writes.
        if (f.size() != 7 ||
                speed < 140 || speed > 250 || f.get(4) < 140 || f.get(4) > 250
                || (!contains(HORIZONTAL, f.get(5)) && !contains(PB_HORIZONTAL, f.get(5)))
                || (!contains(VERTICAL, f.get(6)) && !contains(PB_VERTICAL, f.get(6)))
                || f.get(7) != 1 || reversedFeed < 1 || reversedFeed > 9 || f.get(9) != 0) {
            throw new IllegalArgumentException("Bola fuera del intervalo implementado");
        }
        // Re-encode to reject non-canonical encodings
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        for (int i = 3; i <= 9; i++) field(expected, i, f.get(i));
        // This comparison also catches extra fields of other wire types, repeated fields (the map
        // keeps only the last value), fields not in order 3..9, and padded varints, since none of
        // these match the re-encoded bytes.
        if (!Arrays.equals(ball, expected.toByteArray())) {
            throw new IllegalArgumentException("Bola con codificación no admitida");
        }
    }

    /**
     * Writes two lowercase hex digits per byte, masking each byte to 0..255 so negative bytes do
     * not sign-extend.
     */
    public static String hex(byte[] data) {
        StringBuilder out = new StringBuilder();
        for (byte b : data) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return out.toString();
    }

    /**
     * Returns varint fields in first-seen order; a repeated field keeps its first position but
     * takes its last value. Fixed64, fixed32 and length-delimited fields are skipped without being
     * recorded, wire types 3, 4, 6 and 7 are rejected, and input over 16 KiB is refused.
     */
    public static Map<Integer, Long> scalarFields(byte[] data) {
        if (data.length > 16 * 1024) throw new IllegalArgumentException("Mensaje demasiado largo");
        Map<Integer, Long> out = new LinkedHashMap<>();
        int[] pos = {0};
        while (pos[0] < data.length) {
            long key = readVarint(data, pos);
            int field = (int) (key >>> 3), wire = (int) (key & 7);
            if (field == 0) throw new IllegalArgumentException("Campo cero");
            if (wire == 0) out.put(field, readVarint(data, pos));
            else if (wire == 1) pos[0] += 8;
            else if (wire == 5) pos[0] += 4;
            else if (wire == 2) {
                long length = readVarint(data, pos);
                // Compared before the cast, so a huge or negative length cannot move pos outside data.
                if (length < 0 || length > data.length - pos[0]) throw new IllegalArgumentException("Campo truncado");
                pos[0] += (int) length;
            } else throw new IllegalArgumentException("Tipo de campo no admitido");
            // Catches the fixed-width skips for wire types 1 and 5 running past the end of data.
            if (pos[0] > data.length) throw new IllegalArgumentException("Mensaje truncado");
        }
        return out;
    }

    /**
     * Reads at most ten bytes, for shifts 0 to 63; ten bytes in a row that all have the
     * continuation bit set throw.
     */
    private static long readVarint(byte[] data, int[] pos) {
        long value = 0;
        for (int shift = 0; shift < 64; shift += 7) {
            if (pos[0] >= data.length) throw new IllegalArgumentException("Varint truncado");
            int b = data[pos[0]++] & 0xff;
            value |= (long) (b & 0x7f) << shift;
            if (b < 0x80) return value;
        }
        throw new IllegalArgumentException("Varint no válido");
    }
}
