/*
 * Defines a drill as session settings plus an ordered list of per-ball Shot settings, which is the
 * data passed to Protocol to build machine packets. Each Shot works out one of four kinds, "lob",
 * "volley", "deep" or "mid", and builds signature strings. These strings tie its calibration,
 * observed landing point and measured timing to the exact parameters, and for most records also to
 * the machine placement, that were current when they were recorded. Training.reference() supplies
 * that placement part. copy() gives each Training its own Shot objects.
 */
package com.lordazo.app;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

public final class Training {
    public static final int DEFAULT_REST_SECONDS = 5;
    public static final int DEFAULT_INTERVAL_SECONDS = 3;
    /**
     * Default for effectOverride.
     */
    public static final int PER_BALL_EFFECT = 2;
    public static final int MAX_REST_SECONDS = 30;

    /**
     * Fields are public and mutable; calibration, observedFor and measuredFor hold signature
     * strings, so changing any parameter in a signature makes the matching record stale without
     * clearing it.
     */
    public static final class Shot {
        /**
         * Combining marks; after NFD splits "ó" into "o" plus a mark, removing them folds
         * "Aproximación" to "aproximacion".
         */
        private static final Pattern DIACRITICS = Pattern.compile("\\p{M}");

        public String machineModel = "Y1", shotKind = "", name = "Bola centrada", calibration = "", observation = "", observedFor = "", measuredFor = "";
        public int speed = 1, angle = 20, spin = 0, spinStrength = 1, feed = 1, direction = 2;
        /**
         * observedX and observedY start at -1 to mean no observation, since hasObservation needs
         * both to be at least 0.
         */
        public float targetX = 0.5f, targetY = 0.23f, observedX = -1f, observedY = -1f;
        /**
         * Zero means not measured: hasTiming needs a finite value above 0.
         */
        public double measuredInterval = 0;
        public boolean manualSettings = false, contactTarget = false, randomSide = false, padelCustom = false;
        public int measuredFeed = 0;

        /**
         * A stored shotKind wins only if it is one of the four known kinds. Otherwise the name is
         * tested in order for lob, volley, deep and mid words, so "Globo profundo" is "lob" and
         * "Volea profunda" is "volley". The default "Bola centrada" matches no word and has
         * targetY 0.23, so it is "mid". A null name is treated as empty.
         */
        public String kind() {
            if ("deep".equals(shotKind) || "mid".equals(shotKind)
                    || "volley".equals(shotKind) || "lob".equals(shotKind)) return shotKind;
            final String ascii = Normalizer.normalize(name == null ? "" : name, Normalizer.Form.NFD);
            final String folded = DIACRITICS.matcher(ascii).replaceAll("").toLowerCase(Locale.ROOT);
            if (folded.contains("globo") || folded.contains("moonball")
                    || folded.contains("lob") || folded.contains("remate")
                    || folded.contains("overhead") || folded.contains("toss")) return "lob";
            // contactTarget is tested after the lob words, so a lob name still wins over it.
            if (contactTarget || folded.contains("volea") || folded.contains("volley")) return "volley";
            if (folded.contains("profund") || folded.contains("deep")
                    || folded.contains("baseline")) return "deep";
            if (folded.contains("media") || folded.contains("mid")
                    || folded.contains("aproxim") || folded.contains("approach")
                    || folded.contains("corta")) return "mid";
            // Without a stored kind or a telling name, fall back to the target's depth.
            return targetY < 0.22f ? "deep" : "mid";
        }

        /**
         * Copies field by field; each new field must be added here or copies will drop it.
         */
        public Shot copy() {
            final Shot copy = new Shot();
            copy.machineModel = machineModel; copy.padelCustom = padelCustom; copy.name = name; copy.randomSide = randomSide;
            copy.shotKind = shotKind;
            copy.manualSettings = manualSettings; copy.contactTarget = contactTarget;
            copy.speed = speed; copy.angle = angle; copy.spin = spin;
            copy.spinStrength = spinStrength; copy.feed = feed; copy.direction = direction;
            copy.targetX = targetX; copy.targetY = targetY; copy.calibration = calibration;
            copy.observation = observation; copy.observedFor = observedFor;
            copy.observedX = observedX; copy.observedY = observedY;
            copy.measuredInterval = measuredInterval; copy.measuredFeed = measuredFeed;
            copy.measuredFor = measuredFor;
            return copy;
        }

        /**
         * Example: reference "R" with the default shot gives "R|1|20|0|1|2|0.5|0.23"; with spin 0
         * no strength part is added.
         */
        public String signature(String reference) {
            return reference + "|" + speed + "|" + angle + "|" + spin
                    + strengthSignature() + "|" + feed + "|" + direction + "|"
                    + targetX + "|" + targetY;
        }

        // Flight is identical when the rendered feed speed and shot parameters
        // match, even if the human target circle is placed elsewhere.
        public String timingSignature() {
            // Leaves out the reference and target, so the default shot gives
            // "timing:v1|1|20|0|1|2".
            return "timing:v1|" + speed + "|" + angle + "|" + spin
                    + strengthSignature() + "|" + feed + "|" + direction;
        }

        /**
         * Only spin other than 0 with strength other than 1 adds text, e.g. spin 3 and strength 2
         * add "|strength=2". Any spin-0 shot and any strength-1 shot therefore sign the same.
         */
        private String strengthSignature() {
            return spin != 0 && spinStrength != 1
                    ? "|strength=" + spinStrength : "";
        }

        /**
         * The measurement counts only if it was taken at the current feed and stored under either
         * signature form; with a null reference only the timing form can match.
         */
        public boolean hasTiming(String reference) {
            return measuredFeed == feed && Double.isFinite(measuredInterval) && measuredInterval > 0
                    && (timingSignature().equals(measuredFor)
                    || reference != null && signature(reference).equals(measuredFor));
        }
        /**
         * signature() always contains "|", so the default empty calibration never matches.
         */
        public boolean calibrated(String reference) { return calibration.equals(signature(reference)); }
        /**
         * An observation stored under an older signature is still accepted while the shot is
         * calibrated for this reference.
         */
        public boolean hasObservation(String reference) {
            return observedX >= 0 && observedY >= 0
                    && (observedFor.equals(signature(reference)) || calibrated(reference));
        }
        /**
         * Only the flight parameters reach Protocol.boundedBall; the target and observation fields
         * are not sent.
         */
        public byte[] encode() {
            return Protocol.boundedBall(machineModel, speed, angle, spin, feed, direction, spinStrength);
        }
    }

    /**
     * Each new Training gets a random id, but copy() overwrites it, so a copy keeps the source id.
     */
    public String id = UUID.randomUUID().toString(), name = "Mi entrenamiento", sport = "tennis",
            placement = "Y1 en el centro de la línea de fondo", player = "Jugador al otro lado de la red",
            notes = "", presetKind = "", presetEffect = "Plano";
    public String conditions = "", courtReference = "";
    public int effectOverride = PER_BALL_EFFECT, padelLaunchMode = 0, padelSpeed = 5, padelAngle = 25;
    public boolean randomSides = false, favorite = false, bySequence = false, repeatUntilStopped = false, neoTiming = false;
    public double shotIntervalSeconds = 0.0;
    public int presetTopspinSign = 1, coordinateVersion = 1, blockSeconds = 30, restSeconds = DEFAULT_REST_SECONDS, rounds = 3;
    public float machineX = 0.5f, machineY = 1f, playerX = 0.8f, playerY = 0.08f;
    /**
     * The initializer leaves every new Training with one default shot.
     */
    public final List<Shot> shots = new ArrayList<>();
    { shots.add(new Shot()); }

    public Training copy() {
        final Training copy = new Training();
        copy.id = id; copy.name = name; copy.sport = sport; copy.placement = placement;
        copy.player = player; copy.notes = notes; copy.conditions = conditions; copy.courtReference = courtReference;
        copy.machineX = machineX; copy.machineY = machineY; copy.playerX = playerX; copy.playerY = playerY;
        copy.effectOverride = effectOverride; copy.padelLaunchMode = padelLaunchMode;
        copy.padelSpeed = padelSpeed; copy.padelAngle = padelAngle;
        copy.randomSides = randomSides; copy.favorite = favorite; copy.bySequence = bySequence;
        copy.repeatUntilStopped = repeatUntilStopped; copy.neoTiming = neoTiming;
        copy.presetKind = presetKind; copy.presetEffect = presetEffect;
        copy.shotIntervalSeconds = shotIntervalSeconds; copy.presetTopspinSign = presetTopspinSign;
        copy.coordinateVersion = coordinateVersion;
        copy.blockSeconds = blockSeconds; copy.restSeconds = restSeconds; copy.rounds = rounds;
        // Clearing removes the default shot the constructor added; without it, each copy would
        // gain an extra first shot.
        copy.shots.clear();
        for (Shot shot : shots) copy.shots.add(shot.copy());
        return copy;
    }

    public boolean isRandomSide(Shot shot) { return randomSides || shot.randomSide; }

    public boolean hasRandomSides() {
        if (randomSides) return true;
        for (Shot shot : shots) if (shot.randomSide) return true;
        return false;
    }

    /**
     * Moves the drill-wide flag onto every shot, so isRandomSide gives the same answers, and then
     * clears the flag.
     */
    public void individualSides() {
        if (!randomSides) return;
        for (Shot shot : shots) shot.randomSide = true;
        randomSides = false;
    }

    /**
     * Defaults give "Y1 en el centro de la línea de fondo|0.5|1.0". Conditions and the court
     * reference are appended only when not empty, so moving the machine invalidates every shot's
     * calibration.
     */
    public String reference() { return placement + "|" + machineX + "|" + machineY + (conditions.isEmpty() ? "" : "|" + conditions) + (courtReference.isEmpty() ? "" : "|" + courtReference); }

    /**
     * An empty shot list counts as not calibrated; one stale shot makes the whole drill
     * uncalibrated.
     */
    public boolean calibrated() {
        for (Shot shot : shots) if (!shot.calibrated(reference())) return false;
        return !shots.isEmpty();
    }

    /**
     * One packet per shot in list order, joined by Protocol.sequence; encodeContinuous uses
     * Protocol.continuous on the same packets.
     */
    public byte[] encode() {
        final List<byte[]> packets = new ArrayList<>();
        for (Shot shot : shots) packets.add(shot.encode());
        return Protocol.sequence(packets);
    }
    public byte[] encodeContinuous() {
        final List<byte[]> packets = new ArrayList<>();
        for (Shot shot : shots) packets.add(shot.encode());
        return Protocol.continuous(packets);
    }
}
