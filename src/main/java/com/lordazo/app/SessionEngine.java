/*
 * Runs a training session of one or more exercises, each of one or more rounds, as a phase machine
 * over a Port and reports to a Listener. begin checks the request and copies the queue; prepare
 * sends each round's program, waits, and issues START; machineStatus and tick then move the phases
 * on machine reports and on clock deadlines. A generation counter goes up on every begin, prepare
 * and finish, and each scheduled callback captures it, so replies and timers from an earlier phase
 * do nothing. Stop and pause requests end the session at once and then wait in terminalAction
 * until a status report confirms them.
 */
package com.lordazo.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Orquestador puro de sesiones; no conoce BLE, Activity ni dibujos.
 * Estados de la máquina: 1 en marcha, 2 en pausa, 3 detenida.
 * Controles: 1 inicio, 2 parada, 3 pausa.
 */
public final class SessionEngine {
    /**
     * begin starts at PREPARING; each round goes PREPARING, WORK, STOPPING, REST and back to
     * PREPARING; finish moves any phase to FINISHED, and IDLE holds only until the first begin.
     */
    public enum Phase { IDLE, PREPARING, WORK, STOPPING, REST, FINISHED }

    /**
     * Limit for reaching WORK after prepare; when tick sees it pass in PREPARING, it sends a stop.
     */
    private static final long PREPARE_TIMEOUT = 15_000L;
    /**
     * Wait after the program is sent and before the machine state is checked and START issued.
     */
    private static final long CONFIG_SETTLE = 550L;
    /**
     * Silence allowed in a counted (by-sequence) work phase; it restarts each time the shot total
     * grows.
     */
    private static final long PROGRESS_TIMEOUT = 60_000L;
    /**
     * Limit for the STOPPING phase, and also how long a requested pause or stop may wait for
     * confirmation.
     */
    private static final long STOP_TIMEOUT = 10_000L;

    /**
     * Millisecond time source; every deadline is a value of now() plus a duration in milliseconds.
     */
    public interface Clock { long now(); }

    /**
     * Callbacks passed here can arrive late; the engine checks the generation captured when it
     * made each call.
     */
    public interface Port {
        boolean available();
        void configure(byte[] payload, Runnable onSent);
        int machineState();
        /**
         * onDispatched marks START as issued or a terminal control as sent; onReply can trigger
         * state rereads.
         */
        void control(int control, Runnable onDispatched, Runnable onReply);
        default void readStateAfterControl(int control) {}
        void schedule(long delayMs, Runnable task);
        void invalidate();
        /**
         * Called once per round, only for trainings with random sides, so each of those rounds
         * gets a fresh randomized copy.
         */
        default Training prepareRound(Training source) {
            return ExerciseRun.randomized(source, new Random());
        }
    }

    public interface Listener {
        void changed(Snapshot snapshot);
        void finished(String name, long duration, String reason, boolean started);
        void message(String text);
        void trace(String text);
    }

    /**
     * remainingMillis is non-zero only in a timed phase, and shotIndex is -1 when no progress
     * tracker exists yet.
     */
    public static final class Snapshot {
        public final Phase phase;
        public final String sessionName, exerciseName, outcome;
        public final int exerciseIndex, exerciseCount, round, rounds;
        public final int progress, count, shotIndex;
        public final boolean repeat, managed, bySequence;
        public final long remainingMillis, elapsedMillis;
        private Snapshot(Phase phase, String sessionName, String exerciseName, String outcome,
                         int exerciseIndex, int exerciseCount, int round, int rounds,
                         int progress, int count, int shotIndex, boolean repeat, boolean managed,
                         boolean bySequence, long remainingMillis, long elapsedMillis) {
            this.phase=phase; this.sessionName=sessionName; this.exerciseName=exerciseName;
            this.outcome=outcome; this.exerciseIndex=exerciseIndex; this.exerciseCount=exerciseCount;
            this.round=round; this.rounds=rounds; this.progress=progress; this.count=count;
            this.shotIndex=shotIndex; this.repeat=repeat; this.managed=managed;
            this.bySequence=bySequence; this.remainingMillis=remainingMillis;
            this.elapsedMillis=elapsedMillis;
        }
        public boolean active() { return phase == Phase.PREPARING || phase == Phase.WORK
                || phase == Phase.STOPPING || phase == Phase.REST; }
    }

    private final Clock clock; private final Port port; private final Listener listener;
    private final List<Training> queue = new ArrayList<>();
    private Phase phase = Phase.IDLE; private String sessionName = "", outcome = "";
    private Training plan; private MachineProgress progress; private byte[] firstPayload;
    /**
     * managed means the engine itself ends WORK, by block timer or by shot count; otherwise WORK
     * ends only when the machine reports state 2 or 3.
     */
    private boolean managed, hadStarted, startQueued, startIssued, terminalDispatched;
    /**
     * deadline serves whichever timed phase is current; terminalDeadline limits how soon a
     * repeated stop is resent.
     */
    private long deadline, startedAt, endedElapsed, generation, terminalDeadline;
    /**
     * terminalAction is 0 when no pause or stop awaits confirmation, otherwise the control that
     * was sent.
     */
    private int exerciseIndex, round, terminalAction; private String terminalOutcome = "";

    public SessionEngine(Clock clock, Port port, Listener listener) {
        if (clock == null || port == null || listener == null)
            throw new IllegalArgumentException("Falta el reloj, transporte u observador");
        this.clock = clock; this.port = port; this.listener = listener;
    }

    public boolean active() { return activePhase(); }
    public boolean awaitingStop() { return terminalAction == Protocol.STOP; }
    public boolean awaitingControl() { return terminalAction != 0; }
    /**
     * A pending pause or stop blocks a new session until machineStatus confirms it.
     */
    public boolean canBegin() {
        int state = port.machineState();
        return port.available() && !activePhase() && !awaitingControl()
                && (state == 2 || state == 3);
    }
    public Training currentTraining() { return plan == null ? null : plan.copy(); }
    public Snapshot snapshot() {
        long now = clock.now();
        // In a counted WORK phase the deadline is only a silence limit, so no countdown is shown.
        long remaining = phase == Phase.PREPARING || phase == Phase.STOPPING
                || phase == Phase.REST || (phase == Phase.WORK && managed && !bySequence())
                ? Math.max(0L, deadline - now) : 0L;
        // Elapsed time runs while active, freezes at endedElapsed after finish, and stays 0 if
        // WORK was never reached.
        long elapsed = hadStarted ? activePhase() ? Math.max(0L, now - startedAt) : endedElapsed : 0L;
        return new Snapshot(phase, sessionName, plan == null ? "" : plan.name, outcome,
                exerciseIndex, queue.size(), round, plan == null ? 0 : plan.rounds,
                progress == null ? 0 : progress.total(), plan == null ? 0 : plan.shots.size(),
                progress == null ? -1 : progress.index(), plan != null && plan.repeatUntilStopped,
                managed, bySequence(), remaining, elapsed);
    }
    private boolean activePhase() {
        return phase == Phase.PREPARING || phase == Phase.WORK || phase == Phase.STOPPING
                || phase == Phase.REST;
    }
    private boolean bySequence() { return plan != null && plan.bySequence; }
    private void publish() { listener.changed(snapshot()); }

    /**
     * All checks run before any field changes, so a rejected call leaves the previous session's
     * state as it was.
     */
    public void begin(String name, List<Training> source, boolean exercise, byte[] payload) {
        if (activePhase()) throw new IllegalStateException("Ya hay una sesión en marcha");
        if (!port.available()) throw new IllegalStateException("La máquina no está conectada");
        if (!canBegin()) throw new IllegalStateException(
                "Espera a que la Y1 confirme la pausa o la parada");
        if (source == null || source.isEmpty())
            throw new IllegalArgumentException("La sesión no contiene ejercicios");
        List<Training> validQueue = new ArrayList<>();
        for (Training training : source) {
            if (training == null || training.shots.isEmpty())
                throw new IllegalArgumentException("Ejercicio vacío");
            // Allowed ranges: 1 to 10 rounds, rest from 0 to MAX_REST_SECONDS, and blocks from 5
            // to 120 seconds.
            if (training.rounds < 1 || training.rounds > 10 || training.restSeconds < 0
                    || training.restSeconds > Training.MAX_REST_SECONDS || training.blockSeconds < 5
                    || training.blockSeconds > 120)
                throw new IllegalArgumentException("Tiempos de ejercicio fuera de rango");
            // The queue holds copies, not the caller's objects, and each copy is encoded once
            // here.
            Training copy = training.copy(); copy.encode(); validQueue.add(copy);
        }
        if (payload == null || payload.length == 0) throw new IllegalArgumentException("Programa vacío");
        Training first = validQueue.get(0);
        // The caller's payload is accepted if it matches either the sequence or the continuous
        // encoding of the first training.
        if (!Arrays.equals(payload, first.encode())
                && !Arrays.equals(payload, first.encodeContinuous()))
            throw new IllegalArgumentException("El programa enviado no coincide con las bolas preparadas");
        // Invalidating the port and raising generation first drops any callback still pending from
        // an earlier session.
        port.invalidate(); generation++; queue.clear(); queue.addAll(validQueue);
        sessionName = name == null ? "" : name;
        managed = exercise || validQueue.get(0).hasRandomSides();
        firstPayload = payload.clone(); exerciseIndex = 0; round = 1; plan = queue.get(0); hadStarted=false;
        startedAt=0; endedElapsed=0; outcome = "";
        prepare();
    }

    /**
     * Called for each round; a failure here either cancels (no connection) or stops (randomizing
     * failed).
     */
    private void prepare() {
        if (!port.available()) { cancel("Inicio cancelado"); return; }
        if (queue.get(exerciseIndex).hasRandomSides()) {
            try { plan = port.prepareRound(queue.get(exerciseIndex).copy()); plan.encode(); }
            catch (RuntimeException e) { failWithStop(e.getMessage()); return; }
        }
        // The new generation ends any callbacks left over from the previous round.
        generation++; phase=Phase.PREPARING; startIssued=false; startQueued=false;
        deadline=clock.now()+PREPARE_TIMEOUT;
        progress=new MachineProgress(plan.shots.size());
        long token=generation;
        // Only the very first round reuses the caller's payload; randomized and later rounds are
        // encoded again from plan.
        byte[] payload = exerciseIndex == 0 && round == 1 && !plan.hasRandomSides()
                ? firstPayload.clone() : plan.bySequence ? plan.encode() : plan.encodeContinuous(); publish();
        listener.message("Enviando programa…");
        // Checked again because the listener calls just made could have cancelled or restarted the
        // session.
        if (!valid(token) || phase != Phase.PREPARING) return;
        port.configure(payload, () -> {
            if (!valid(token) || phase != Phase.PREPARING) return;
            port.schedule(CONFIG_SETTLE, () -> {
                if (!valid(token) || phase != Phase.PREPARING) return;
                // startQueued prevents a second START if this settle task runs more than once.
                if (startQueued) return;
                int state = port.machineState();
                // START is sent only from state 2 or 3, the same states canBegin accepts.
                if (state != 2 && state != 3) {
                    cancel("No se confirmó la parada");
                    return;
                }
                startQueued = true;
                controlWithStateCheck(Protocol.START,
                        () -> { if (phase == Phase.PREPARING) listener.message(
                                "Inicio aceptado · esperando estado"); });
            });
        });
    }

    private boolean valid(long token) { return token==generation && activePhase() && port.available(); }

    /**
     * While a control is pending, reports serve only to confirm it: 3 confirms pause or stop, 2
     * confirms only a pause, and neither counts before the control was dispatched.
     */
    public void machineStatus(int status, byte[] countBytes) {
        if (awaitingControl()) {
            if (terminalDispatched && (status==3
                    || (terminalAction==Protocol.PAUSE && status==2))) {
                terminalAction=0;
                outcome=terminalOutcome; listener.message(outcome); publish();
            }
            return;
        }
        if (!activePhase()) return;
        if (status < 1 || status > 3) {
            failWithStop("Estado de la Y1 sin confirmar");
            return;
        }
        // A pause from another controller in STOPPING or REST cancels without sending a control.
        // While PREPARING the machine may still report the pause it began from.
        if (status == 2 && (phase == Phase.STOPPING || phase == Phase.REST)) {
            cancel("Pausa desde otro control"); return;
        }
        // A state 1 report moves to WORK only after START was dispatched. For example, a timed
        // block of 30 s sets the deadline to now plus 30000; counted mode gets 60000, and
        // unmanaged mode gets 0, which is never checked.
        if (status == 1 && phase == Phase.PREPARING && startIssued) {
            if (!hadStarted) { hadStarted = true; startedAt = clock.now(); }
            phase = Phase.WORK;
            deadline = clock.now() + (managed ? bySequence() ? PROGRESS_TIMEOUT
                    : plan.blockSeconds * 1000L : 0);
        }

        // The shot count is read only outside a pause, and the deadline is renewed only when the
        // total grows.
        if (phase == Phase.WORK && managed && bySequence()
                && status != 2 && countBytes != null) {
            try {
                int before = progress.total(); progress.accept(countBytes);
                if (progress.total() > before)
                    deadline = clock.now() + PROGRESS_TIMEOUT;
                if (progress.complete()) {
                    // When the count completes, STOP is sent unless the same report is already
                    // state 3, which then falls through to the REST check below.
                    phase=Phase.STOPPING; deadline=clock.now()+STOP_TIMEOUT;
                    if (status!=3)
                        controlWithStateCheck(Protocol.STOP, () -> {});
                }
            } catch (IllegalArgumentException e) {
                listener.trace(e.getMessage());
                failWithStop("Conteo no confirmado. Se cancela la sesión; revisa la máquina.");
                return;
            }
        }

        if (status == 3 && phase == Phase.STOPPING) {
            // For example, with rounds = 3 and round = 3 on the last exercise, the session
            // finishes; repeatUntilStopped never finishes here.
            if (!anotherRound() && exerciseIndex >= queue.size() - 1) {
                finish("Sesión completada"); return;
            }
            phase = Phase.REST; deadline = clock.now() + plan.restSeconds * 1000L;
            listener.trace("REST begin " + plan.restSeconds + " s");
        } else if ((status == 2 || status == 3) && phase == Phase.WORK) {
            finish(status == 2
                    ? "Pausa desde otro control" : "Detenida desde la máquina");
            return;
        }
        publish();
    }

    private boolean anotherRound() { return plan.repeatUntilStopped || round < plan.rounds; }

    /**
     * Meant to be called repeatedly; it alone enforces the deadlines set by prepare and
     * machineStatus.
     */
    public void tick() {
        if (!activePhase()) return;
        if (!port.available()) { cancel("Sesión interrumpida"); return; }
        long now = clock.now();
        if ((phase == Phase.PREPARING || phase == Phase.STOPPING) && now >= deadline) {
            failWithStop("No llegó confirmación de la Y1. Comprueba la máquina."); return;
        }
        if (phase == Phase.WORK && managed && bySequence() && now >= deadline) {
            failWithStop("No llegó avance durante 60 segundos. Se cancela la sesión."); return;
        }
        if (phase == Phase.WORK && managed && !bySequence() && now >= deadline) {
            phase=Phase.STOPPING; deadline=now+STOP_TIMEOUT;
            controlWithStateCheck(Protocol.STOP, () -> {});
        } else if (phase == Phase.REST && now >= deadline) {
            int state=port.machineState();
            // The next round begins only from state 3; any other state cancels.
            if (state!=3) {
                listener.trace("REST blocked state " + state);
                cancel("No se confirmó la parada"); return;
            }
            listener.trace("REST elapsed");
            // The index cannot run past the queue, because machineStatus enters REST only when
            // another round or exercise remains.
            if (!anotherRound()) { exerciseIndex++; plan = queue.get(exerciseIndex); round=1; }
            else round++; prepare(); return;
        }
        publish();
    }

    private void failWithStop(String reason) {
        requestControl(Protocol.STOP, reason);
        listener.message(reason);
    }

    /**
     * While control is still the pending terminal action it counts as unconfirmed, so rereads keep
     * running until machineStatus clears it.
     */
    private boolean controlStateConfirmed(int control) {
        if (control == Protocol.START) return phase != Phase.PREPARING;
        if (control == terminalAction) return false;
        int state = port.machineState();
        return state == 3
                || (control == Protocol.PAUSE && state == 2);
    }

    /**
     * After a reply that is not yet confirmed, the state is read again 350 ms and 1500 ms later,
     * and each read is skipped if confirmation came or the generation changed.
     */
    private void controlWithStateCheck(int control, Runnable onReply) {
        long token = generation;
        port.control(control, () -> {
            if (token != generation) return;
            if (control == Protocol.START) startIssued = true;
            if (control == terminalAction) terminalDispatched = true;
        }, () -> {
            if (token != generation) return;
            onReply.run();
            if (!port.available() || controlStateConfirmed(control)) return;
            long[] delays = { 350L, 1_500L };
            for (long delay : delays) port.schedule(delay, () -> {
                if (token == generation && port.available()
                        && !controlStateConfirmed(control))
                    port.readStateAfterControl(control);
            });
        });
    }

    /** PAUSE y STOP publican de inmediato el mismo estado. Después deben confirmarse. */
    public void requestControl(int control, String reason) {
        // Repeats are ignored: a pause while a stop or pause is pending, and a second stop before
        // terminalDeadline; a stop after that deadline is sent again.
        if (control != Protocol.STOP && control != Protocol.PAUSE)
            throw new IllegalArgumentException("Control no admitido");
        if (awaitingStop() && (control == Protocol.PAUSE
                || clock.now() < terminalDeadline)) return;
        if (terminalAction == Protocol.PAUSE && control == Protocol.PAUSE) return;
        boolean canQuery=port.available();
        // With no connection, nothing is sent and nothing is awaited: the session just finishes
        // with the reason.
        terminalAction=canQuery?control:0; terminalDispatched=false; terminalOutcome=reason;
        terminalDeadline=clock.now()+STOP_TIMEOUT;
        finish(reason, !canQuery ? reason : control==Protocol.STOP
                ? "Parada solicitada · esperando estado"
                : "Pausa solicitada · esperando estado");
        port.invalidate();
        if (!canQuery) return;
        // The token is taken after finish raised generation, so only a later begin, prepare or
        // finish voids these callbacks.
        long token=generation;
        // If nothing confirms the control within STOP_TIMEOUT, the outcome switches to the
        // unconfirmed message, pause included.
        port.schedule(STOP_TIMEOUT, () -> {
            if (token==generation && awaitingControl()) {
                outcome="Parada sin confirmar. Si la Y1 sigue en marcha, deténla desde la máquina.";
                listener.message(outcome); publish();
            }
        });
        controlWithStateCheck(control, () -> {
            if (!controlStateConfirmed(control)) listener.message(control == Protocol.STOP
                    ? "Parada aceptada · esperando estado"
                    : "Pausa aceptada · esperando estado");
        });
    }

    /**
     * Drops any pending control without sending one, unlike failWithStop.
     */
    public void cancel(String reason) {
        terminalAction=0;terminalDispatched=false;finish(reason); port.invalidate();
    }
    public void disconnected() { cancel("Conexión cerrada"); }
    /**
     * While connected the machine is paused; without a connection the session is cancelled
     * locally.
     */
    public void background() {
        if (activePhase()) {
            if (port.available()) requestControl(Protocol.PAUSE,
                    "App en segundo plano");
            else cancel("App en segundo plano");
        }
    }

    public void transportFailed(String reason) { if (activePhase()) failWithStop(reason); }

    private void finish(String reason) { finish(reason, reason); }
    /**
     * listener.finished fires only on the first finish from an active phase, so later finishes
     * just raise generation and publish.
     */
    private void finish(String reason, String shown) {
        boolean wasActive = activePhase();
        if (wasActive && hadStarted) endedElapsed = Math.max(0L, clock.now() - startedAt);
        generation++; phase=Phase.FINISHED; outcome=shown==null?"":shown;
        if (wasActive) listener.finished(sessionName, endedElapsed,
                reason==null?"":reason, hadStarted);
        publish();
    }
}
