/*
 * Turns Spanish interface text into English by whole-phrase lookup and, in both languages,
 * rewrites internal terms into the names users see. The static blocks fill a dictionary grouped by
 * lowercased first character. They also build a list of regex rules for sources that contain
 * printf-style tokens. The last static block sorts each group longest-first, and the lookup
 * depends on that order. t checks a 512-entry LRU cache; in English it then applies the format
 * rules, scans the text keeping user strings verbatim and taking the longest dictionary match, and
 * finishes with clean. setLanguage and keepUserText clear the cache because each changes what a
 * given source translates to.
 */
package com.lordazo.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Traducción determinista del castellano de origen al inglés visible, incluidos mensajes
 * dinámicos de la máquina, errores y estadísticas.
 */
public final class UiText {
    /**
     * One dictionary pair: the source is matched case-insensitively at a scan position, and the
     * target is appended in its place.
     */
    private static final class Entry {
        final String source;
        final String target;

        Entry(String source, String target) {
            this.source = source;
            this.target = target;
        }
    }

    /**
     * Regex rule for a message with printf-style tokens: captures the values in the Spanish text
     * and reinserts them into the English text.
     */
    private static final class FormatEntry {
        final Pattern pattern;
        final String replacement;

        FormatEntry(String source, String target) {
            // Token grammar covering %d, %s and %f with optional flags, width or precision such as
            // %-5s or %.1f; add uses the same grammar to decide whether to build a rule.
            Pattern token = Pattern.compile("%[-0-9.]*[dfs]");
            Matcher sources = token.matcher(source);
            StringBuilder regex = new StringBuilder();
            int start = 0;
            while (sources.find()) {
                // Literal text between tokens is quoted, so parentheses, dots and question marks
                // in messages match as themselves.
                regex.append(Pattern.quote(source.substring(start, sources.start())));
                // %s becomes a lazy group that cannot cross a newline; %d and %f become a signed
                // number whose decimal part may follow a dot or a comma, so both "0,5" and "0.5"
                // are captured.
                regex.append(sources.group().endsWith("s") ? "([^\\n]+?)" : "(-?\\d+(?:[.,]\\d+)?)");
                start = sources.end();
            }
            // The pattern has no anchors, so a message embedded in longer text still matches, and
            // replaceAll rewrites every occurrence.
            regex.append(Pattern.quote(source.substring(start)));
            pattern = Pattern.compile(regex.toString());

            // Target tokens are numbered in the order they appear, so the n-th token in the
            // English text receives the n-th value captured from the Spanish text; the token
            // letters themselves are not compared.
            Matcher targets = token.matcher(target);
            StringBuilder out = new StringBuilder();
            int group = 0;
            start = 0;
            while (targets.find()) {
                // quoteReplacement escapes $ and backslashes in the literal English text, so only
                // the inserted $n references act as group references.
                out.append(Matcher.quoteReplacement(target.substring(start, targets.start())));
                out.append('$').append(++group);
                start = targets.end();
            }
            out.append(Matcher.quoteReplacement(target.substring(start)));
            replacement = out.toString();
        }
    }

    /**
     * Starts as "es", so until setLanguage picks another code, t only runs clean.
     */
    private static String language = "es";
    /**
     * Strings the user typed, which t copies verbatim; insertion order settles ties between user
     * strings of equal length.
     */
    private static final Set<String> userText = new LinkedHashSet<String>();
    /**
     * Applied in registration order, each rule working on the output of the previous one.
     */
    private static final List<FormatEntry> formats = new ArrayList<FormatEntry>();
    /**
     * Buckets keyed by the lowercased first character of each source; t and keepUserText lower the
     * character at the lookup point the same way.
     */
    private static final Map<Character, List<Entry>> byFirst = new HashMap<Character, List<Entry>>();
    /**
     * With access order set to true, each get moves an entry to the end, so removeEldestEntry
     * drops the least recently used result once there are more than 512. Keys are the source text
     * alone, so the stored results are only valid for the current language and user-text set.
     */
    private static final Map<String, String> cache = new LinkedHashMap<String, String>(128, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > 512;
        }
    };

    /**
     * Requires a non-empty source because its first character picks the bucket. A source with
     * format tokens is registered twice: as a regex rule and as a plain entry, which only matches
     * the literal token text.
     */
    private static void add(String source, String target) {
        if (source.matches("(?s).*%[-0-9.]*[dfs].*")) formats.add(new FormatEntry(source, target));
        Entry entry = new Entry(source, target);
        char key = Character.toLowerCase(source.charAt(0));
        List<Entry> bucket = byFirst.get(key);
        if (bucket == null) {
            bucket = new ArrayList<Entry>();
            byFirst.put(key, bucket);
        }
        bucket.add(entry);
    }

    static {
        // Static blocks run in textual order, so every block that calls add must come before the
        // sorting block at the end.
        add("Falta el ejercicio", "Missing exercise");
        add("Bola ", "Ball ");
        add("Detener Y1", "Stop Y1");
    }

    static {
        add("Prueba ", "Test ");
        // Begins and ends with a space, so onWordBoundaries checks neither end, and it matches
        // between any two words.
        add(" de ", " of ");
        add("Revisa las pruebas", "Review the tests");
        add("Sesión completada", "Session completed");
    }

    static {
        add("Cola sin transporte o plazo válido", "Queue has no transport or valid deadline");
        add("Operación incompleta", "Incomplete operation");
    }

    static {
        // Tried before the shorter "Revés" entry because buckets are sorted longest-first, so
        // "Revés profundo" becomes "Deep backhand" and not "Backhand deep" built from two separate
        // entries.
        add("Revés profundo", "Deep backhand");
        add("Revés", "Backhand");
        add("Peloteo al centro", "Central rally");
    }

    static {
        add("Tiempo no válido", "Invalid time");
    }

    static {
        add("Modelo de máquina no compatible", "Unsupported machine model");
        // The source is whatever MachineIdentity.problem(null) returns; it must be non-empty for
        // add to pick a bucket.
        add(MachineIdentity.problem(null), "This machine's model is not supported by this version of Y1 Studio."
                + " Y1 for tennis and Y1PB for pickleball are supported. No exercise was sent. See the connection log.");
        // Also becomes a format rule. For example, "Bluetooth desconectado (GATT 133). Libera…"
        // captures 133 in group 1 and is rewritten to "Bluetooth disconnected (GATT 133). Free…".
        add("Bluetooth desconectado (GATT %d). Libera otras conexiones a la máquina y vuelve a buscar.",
                "Bluetooth disconnected (GATT %d). Free other connections to the machine and search again.");
        add("No se pudo abrir la conexión Bluetooth. Vuelve a buscar la Y1.",
                "Could not open the Bluetooth connection. Search for Y1 again.");
        add("La conexión no terminó. Desconecta la otra app y vuelve a buscar.",
                "The connection did not finish. Disconnect the other app and search again.");
        // A leading fragment: the matched prefix is translated, and the text after it is scanned
        // on its own.
        add("Respuesta cancelada ignorada: ", "Cancelled answer ignored: ");
    }

    static {
        add("media pista", "mid-court");
        add("entre bolas", "between balls");
        add(" intervalos", " intervals");
    }

    static {
        add(", altura ", ", height ");
        add("Continúa la medida antes de marcar una salida", "Continue measuring before marking a launch");
        add("Has alcanzado 120 intervalos. Revisa o reinicia la medida.",
                "You reached 120 intervals. Review or restart the measurement.");
        add("Intervalo fuera de 0,1 a 100 s. Si has perdido una salida, reinicia la medida.",
                "Interval outside 0.1 to 100 s. If you missed a launch, restart the measurement.");
        add("sin interpretar", "uninterpreted");
        add("El programa debe tener de 1 a 24 configuraciones", "The programme must have 1 to 24 configurations");
        add("Estado de máquina no reconocido", "Unrecognised machine state");
        add("El estado pertenece a otro programa", "The state belongs to another programme");
        add("Contador fuera de esta pasada", "Counter outside this pass");
        add("Orden de configuraciones no confirmado", "Configuration order not confirmed");
        add("Repetición local no admitida", "Local repeat is not supported");
        add("Salto o retroceso en el contador", "Counter skipped or moved backwards");
        add("Falta la configuración medida", "Measured configuration missing");
        add("Estadísticas de tiempo no válidas", "Invalid timing statistics");
        add("Hay una medida de tiempo vacía", "Empty timing measurement");
        add("Falta la medida de tiempo", "Timing measurement missing");
        add("El perfil ya contiene 256 configuraciones distintas. Puedes repetir una prueba guardada; las medidas anteriores se conservan.",
                "The profile already has 256 different configurations. You can repeat a saved test; previous measurements are kept.");
        // "Ritmo del ejercicio" sits in the same bucket and is longer, so it is tried first and
        // wins where the whole phrase appears.
        add("Ritmo ", "Feed ");
        add("Comprobar ritmo 5 · liftado", "Check feed 5 · topspin");
        add("Comprobar ritmo 3 · potencia baja", "Check feed 3 · low power");
        add("Comprobar ritmo 6 · liftado", "Check feed 6 · topspin");
        add("Comprobar ritmo 9 · cortado", "Check feed 9 · backspin");
        add("El perfil de tiempos no es válido. Revísalo en Y1.", "The timing profile is invalid. Review it in Y1.");
        add("Hay una medida de tiempo vacía. Revísala en Y1.", "An empty timing measurement was found. Review it in Y1.");
        add("Los ritmos no siguen un orden consistente. Repite los ritmos 1, 5 y 9 o usa las pruebas avanzadas.",
                "Feed levels do not follow a consistent order. Repeat levels 1, 5 and 9 or use advanced tests.");
        add("La relación de tiempos no permite estimar todos los ritmos. Revisa las pruebas en Y1.",
                "The timing relationship cannot estimate all feed levels. Review the tests in Y1.");
        add("El ritmo ", "Feed level ");
        add(" no encaja con la relación medida. Repite esa prueba o usa las pruebas avanzadas.",
                " does not fit the measured relationship. Repeat that test or use advanced tests.");
        add("Siguiente prueba: ", "Next test: ");
        add(" de 4).", " of 4).");
        add("Repite ", "Repeat ");
        add(": los intervalos varían demasiado. La medida anterior sigue guardada.",
                ": intervals vary too much. The previous measurement is still saved.");
        add(": el tiempo cambia con la potencia, altura o efecto. Sólo se usarán configuraciones medidas exactamente.",
                ": timing changes with power, height or spin. Only exactly measured configurations will be used.");
        add("No se pudo leer el perfil de tiempos. Revisa Y1.", "Could not read the timing profile. Review Y1.");
        add("Elige un intervalo válido entre bolas.", "Choose a valid interval between balls.");
        add(": no hay un ritmo medido o estimado con las comprobaciones a ",
                ": no measured or estimated feed level matches ");
    }

    static {
        add("Permiso necesario para buscar y conectar la Y1", "Permission required to find and connect Y1");
        add("Android 7 necesita la ubicación activada para encontrar dispositivos Bluetooth. La app no solicita ni guarda tu posición.",
                "Android 7 requires location to be enabled to find Bluetooth devices. The app does not request or store your location.");
        add("Abrir ajustes", "Open settings");
        add("Buscando tu máquina durante 12 segundos…", "Searching for your machine for 12 seconds…");
        add("No se encontró una Y1. Comprueba que está encendida y libre de otra conexión.",
                "No Y1 found. Check that it is on and not connected to another controller.");
        add("Selecciona tu máquina", "Select your machine");
        add("No se pudo iniciar la búsqueda", "Could not start search");
        add("Búsqueda Bluetooth fallida (", "Bluetooth search failed (");
        add("Conexión solicitada por el usuario", "Connection requested by user");
        add("Conexión cerrada", "Connection closed");
        add("Bluetooth sin conectar", "Bluetooth disconnected");
        add("Batería —", "Battery —");
        add("No se pudo enviar la orden", "Could not send command");
        add("No se pudo completar la orden", "Could not complete command");
        add("La máquina rechazó una operación (", "The machine rejected an operation (");
        add(" resultado ", " result ");
        add("Conectada · leyendo servicios…", "Connected · reading services…");
        add("No se pudieron consultar los servicios", "Could not query services");
        add("Desconexión GATT ", "GATT disconnect ");
        add("La máquina no expone los servicios Y1 esperados",
                "The machine does not expose the expected Y1 services");
        add("Conectada · comprobando modelo…", "Connected · checking model…");
        add("Firmware ", "Firmware ");
        add("Batería ", "Battery ");
        add("Batería no disponible", "Battery unavailable");
        add("Entrenamiento en marcha", "Training running");
        add("Entrenamiento en pausa", "Training paused");
        add("Preparada · detenida", "Ready · stopped");
        add("en marcha", "running");
        add("Mensaje no interpretado: ", "Uninterpreted message: ");
        add("Conecta tu Y1", "Connect your Y1");
    }

    static {
        add("Lanzar una bola", "Launch one ball");
        add("Inicio cancelado", "Start cancelled");
        add("No se pudo iniciar", "Could not start");
        add("pasos ", "steps ");
        add("Esperando confirmación de Y1…", "Waiting for Y1 confirmation…");
        add("Detenida por ti", "Stopped by you");
        add("Pausada por ti", "Paused by you");
        add(" profundo", " deep");
        add("Ritmo del ejercicio", "Exercise feed");
    }

    static {
        add("Más opciones", "More options");
        add("Valor negativo en protocolo", "Negative protocol value");
        add("Orden desconocida", "Unknown command");
        add("Preset no válido", "Invalid preset");
        add("Ajustes fuera del intervalo implementado", "Settings outside supported range");
        add("Reduce velocidad o efecto para mantener ambos motores dentro del rango implementado",
                "Reduce speed or spin to keep both motors within the supported range");
        add("El programa debe tener de 1 a 24 bolas", "The programme must have 1 to 24 balls");
        add("Bola no válida", "Invalid ball");
        add("Bola incompleta", "Incomplete ball");
        add("Bola fuera del intervalo implementado", "Ball outside supported range");
        add("Bola con codificación no admitida", "Unsupported ball encoding");
        add("Mensaje demasiado largo", "Message too long");
        add("Campo cero", "Zero field");
        add("Campo truncado", "Truncated field");
        add("Tipo de campo no admitido", "Unsupported field type");
        add("Mensaje truncado", "Truncated message");
        add("Varint truncado", "Truncated varint");
        add("Varint no válido", "Invalid varint");
        add("Sesión interrumpida", "Session interrupted");
        add("la sesión", "the session");
        add("el ejercicio", "the exercise");
        add("La sesión", "The session");
        add("El ejercicio", "The exercise");
        add("Ejercicio ", "Exercise ");
        add("Repetición ", "Repeat ");
    }

    static {
        add(" segundos.", " seconds.");
        add("Falta el reloj, transporte u observador", "Clock, transport or observer missing");
        add("Ya hay una sesión en marcha", "A session is already running");
        add("La máquina no está conectada", "The machine is not connected");
        add("La sesión no contiene ejercicios", "The session has no exercises");
        add("Ejercicio vacío", "Empty exercise");
        add("Programa vacío", "Empty programme");
        add("Enviando programa…", "Sending programme…");
        add("Inicio aceptado · esperando estado", "Start accepted · waiting for state");
        add("Pausa desde otro control", "Paused from another controller");
        add("Conteo no confirmado. Se cancela la sesión; revisa la máquina.",
                "Count not confirmed. Session cancelled; check the machine.");
        add("Detenida desde la máquina", "Stopped from the machine");
        add("No llegó confirmación de la Y1. Comprueba la máquina.",
                "No Y1 confirmation received. Check the machine.");
        add("No llegó avance durante 60 segundos. Se cancela la sesión.",
                "No progress for 60 seconds. Session cancelled.");
        add("No se confirmó la parada", "Stop was not confirmed");
        add("Control no admitido", "Unsupported control");
        add("Parada aceptada · esperando estado", "Stop accepted · waiting for state");
        add("Pausa aceptada · esperando estado", "Pause accepted · waiting for state");
        add("App en segundo plano", "App in background");
        add(" bolas · ", " balls · ");
        add(" ejercicios", " exercises");
        add("Configuración", "Settings");
        add(" bola", " ball");
    }

    static {
        add("Pausar animación", "Pause animation");
        add("Repetir animación", "Replay animation");
    }

    static {
        add(". Seleccionada", ". Selected");
    }

    static {
        add("No se pudo guardar", "Could not save");
        add("Conectar Y1", "Connect Y1");
    }

    static {
        add("Buscar Y1", "Find Y1");
    }

    static {
        add("Registro de conexión", "Connection log");
        add("máquina", "machine");
    }

    static {
        add(" · potencia ", " · power ");
        add("Bola centrada", "Central ball");
        add("Mi entrenamiento", "My training");
        add("Jugador al otro lado de la red", "Player beyond the net");
        add("revés", "backhand");
        add("derecha y", "forehand and");
    }

    static {
        add("Defensa y recuperación", "Defence and recovery");
        add(" bolas", " balls");
        add("Idioma", "Language");
        add("plano", "flat");
        // Three entries of length 3 in one bucket. For the text "Red", "RED" and "red" match
        // ignoring case, but only "Red" matches exactly, so t picks it and writes "Net"; for "RED"
        // the exact entry wins and writes "NET".
        add("RED", "NET");
        add("Plano", "Flat");
        add("Cerrar", "Close");
        add("red", "net");
        add("Fondo", "Baseline");
        add("Red", "Net");
        add("Defensa", "Defence");
        add("centro", "centre");
        // The unaccented spelling needs its own entry, because matching ignores case but not
        // accents.
        add("reves", "backhand");
        add("derecha", "forehand");
        add("Derecha", "Forehand");
        add("volea", "volley");
        add("Ejercicio", "Exercise");
        add("Guardar", "Save");
        add("Detener", "Stop");
        add("Entendido", "OK");
        add("Cancelar", "Cancel");
    }

    static {
        add("Conectando…", "Connecting…");
        add("Conectada", "Connected");
        add("detenida", "stopped");
        add("pausa", "pause");
        add("Iniciar", "Start");
        add("Volea", "Volley");
        add("Volver", "Back");
        add("Jugador", "Player");
        add("Pausar", "Pause");
        add("Entrenamiento", "Training");
        add("Buscar", "Search");
        add("Efecto", "Spin");
        add("medido", "measured");
        add("estimado", "estimated");
    }

    static {
        add("Y1 en el centro de la línea de fondo", "Y1 at the centre of the baseline");
    }

    static {
        add("Potencia", "Power");
    }

    static {
        add("Elige otro intervalo o usa Ritmo del ejercicio.", "Choose another interval or use the exercise rhythm.");
    }

    static {
        add("Siguiente", "Next");
        add("Ver animación", "Preview animation");
        add("Modo bolsillo", "Pocket mode");
        add("Intensidad de efecto", "Spin intensity");
        add("Intensidad de efecto fuera de rango", "Spin intensity out of range");
        add("Efecto no válido", "Invalid spin");
    }

    static {
        add("Más tarde", "Later");
        add("La Y1 no detecta una pelota. Comprueba las pelotas y la entrada del alimentador",
                "The Y1 cannot detect a ball. Check the balls and the feeder entrance");
        add("El alimentador está bloqueado. Detén y apaga la Y1 antes de revisarlo",
                "The feeder is blocked. Stop and power off the Y1 before checking it");
        add("El movimiento horizontal está bloqueado. Detén la Y1 y comprueba que puede girar sin obstáculos",
                "Horizontal movement is blocked. Stop the Y1 and check that it can rotate freely");
        add("El movimiento vertical está bloqueado. Detén la Y1 y comprueba que no hay obstáculos",
                "Vertical movement is blocked. Stop the Y1 and check for obstructions");
        add("Tensión de alimentación baja. Comprueba la batería y la alimentación de la Y1",
                "Supply voltage is low. Check the Y1 battery and power supply");
        add("Bloqueo del control de motores. Apaga la Y1 y contacta con soporte si se repite",
                "Motor controller blocked. Power off the Y1 and contact support if it repeats");
        add("Fallo de comunicación del eje horizontal. Reinicia la Y1 y contacta con soporte si continúa",
                "Horizontal axis communication fault. Restart the Y1 and contact support if it continues");
        add("Fallo de comunicación del eje vertical. Reinicia la Y1 y contacta con soporte si continúa",
                "Vertical axis communication fault. Restart the Y1 and contact support if it continues");
        add("Aviso de la Y1 no identificado. Revisa la máquina y conserva el diagnóstico",
                "Unidentified Y1 warning. Check the machine and keep the diagnostic");
        add("Mensaje de aviso no reconocido. Revisa el diagnóstico de Y1",
                "Unrecognized warning message. Check the Y1 diagnostic");
        add("Código", "Code");
        add("Tenis", "Tennis");
        add("Pádel", "Padel");
        add("Deporte", "Sport");
    }

    static {
        add("Del fondo a la red", "From the baseline to the net");
    }

    static {
        add("Esperando volver a conectar con Y1…", "Waiting to reconnect to Y1…");
        add("Estado de la Y1 sin confirmar", "Y1 state unconfirmed");
        add("Espera a que la Y1 confirme la pausa o la parada", "Wait for Y1 to confirm it is paused or stopped");
        add("Pausa solicitada · esperando estado", "Pause requested · waiting for Y1 status");
        add("Parada solicitada · esperando estado", "Stop requested · waiting for Y1 status");
        add("Parada sin confirmar. Si la Y1 sigue en marcha, deténla desde la máquina.",
                "Stop unconfirmed. If Y1 is still running, stop it directly.");
        add("Conexión perdida. Si la Y1 sigue en marcha, deténla desde la máquina.",
                "Connection lost. If Y1 is still running, stop it directly.");
        add("Último aviso sin confirmar", "Last notice, unconfirmed");
        add("Aviso del alimentador", "Feeder warning");
        add("Pádel-Pickleball", "Padel-Pickleball");
    }

    static {
        // Las entradas más largas se prueban primero en cada grupo.
        for (List<Entry> bucket : byFirst.values()) {
            // Collections.sort is stable, so entries of equal length keep their add order. The
            // early break in t relies on each bucket running from longest to shortest.
            Collections.sort(bucket, (left, right) -> Integer.compare(right.source.length(), left.source.length()));
        }
    }

    /**
     * Word characters for boundary checks: letters, digits and underscore.
     */
    private static boolean word(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    /** Whether candidate, placed at position in text, has no word character joined to a word-edged end. */
    private static boolean onWordBoundaries(String text, int position, String candidate) {
        int end = position + candidate.length();
        // For example, "red" at position 1 of "Fred" is rejected because 'F' precedes it, while "
        // de " passes anywhere because both of its ends are spaces.
        return (!word(candidate.charAt(0)) || position <= 0 || !word(text.charAt(position - 1)))
                && (!word(candidate.charAt(candidate.length() - 1)) || end >= text.length()
                        || !word(text.charAt(end)));
    }

    /**
     * Any code other than "es", including null, selects English; the cache is cleared because
     * stored results belong to the previous language.
     */
    public static void setLanguage(String code) {
        language = "es".equals(code) ? "es" : "en";
        cache.clear();
    }

    public static String language() {
        return language;
    }

    /**
     * Registers text to be copied verbatim during English translation. Null or empty input is
     * ignored.
     */
    public static void keepUserText(String source) {
        if (source == null || source.isEmpty()) return;
        List<Entry> bucket = byFirst.get(Character.toLowerCase(source.charAt(0)));
        // Text equal to a dictionary source, ignoring case, is not kept, so a typed word such as
        // "cerrar" is still translated.
        if (bucket != null) for (Entry e : bucket) if (e.source.equalsIgnoreCase(source)) return;
        // The cache is cleared only when the string is new, because earlier results may have
        // translated parts of it.
        if (userText.add(source)) cache.clear();
    }

    /**
     * Translates through the String overload, so the result is a plain String; null stays null.
     */
    public static CharSequence t(CharSequence source) {
        return source == null ? null : t(source.toString());
    }

    /**
     * Returns a new array with each element translated; the input array is left unchanged and null
     * passes through.
     */
    public static CharSequence[] array(CharSequence[] source) {
        if (source == null) return null;
        CharSequence[] out = new CharSequence[source.length];
        for (int i = 0; i < source.length; i++) out[i] = t(source[i]);
        return out;
    }

    /**
     * Sustituye términos internos (sectores, calibración, nombres de otras apps) por los textos visibles.
     */
    public static String clean(String value) {
        // Runs in both languages: t calls it directly for Spanish and after the dictionary pass
        // for English. The replacements run in sequence, so a later rule sees the output of
        // earlier ones.
        boolean es = "es".equals(language);
        String[] names = new String[5];
        names[0] = es ? "Revés abierto" : "Wide backhand";
        names[1] = es ? "Revés" : "Backhand";
        names[2] = es ? "Centro" : "Center";
        names[3] = es ? "Derecha" : "Forehand";
        names[4] = es ? "Derecha abierta" : "Wide forehand";
        // Numbered sectors are rewritten first; if the generic rule below ran earlier, "sector 2"
        // would become "side 2". \s* also accepts "sector2".
        for (int i = 0; i < names.length; i++) {
            value = value.replaceAll("(?i)\\bsector\\s*" + i + "\\b", names[i]);
        }
        value = value.replaceAll("(?i)sectores|sectors", es ? "direcciones" : "directions");
        // Runs after the numbered and plural rules, so it only rewrites a bare "sector" standing
        // as a whole word.
        value = value.replaceAll("(?i)\\bsector\\b", es ? "lado" : "side");
        value = value.replace("Calibración de pista", "Calibración de la app en pista");
        value = value.replace("Calibrar pista", "Calibrar app en pista");
        // The longer phrase is replaced before "Tiempos de máquina", which would otherwise consume
        // its beginning and leave "calibrados" behind.
        value = value.replace("Tiempos de máquina calibrados", "App calibrada: tiempos de Y1");
        value = value.replace("Tiempos de máquina", "Tiempos de Y1 en la app");
        value = value.replace("Tiempos de la Y1", "Tiempos de Y1 en la app");
        // The negative lookahead skips text that already ends in "de la app", so cleaning an
        // already cleaned string does not append the suffix again.
        value = value.replaceAll("Calibrar tiempos(?! de la app)", "Calibrar tiempos de la app");
        value = value.replace("Calibrar Y1", "Calibrar app para Y1");
        value = value.replace("Pista calibrada", "App calibrada para esta pista");
        value = value.replace("Calibración Y1", "Calibración de la app para Y1");
        // The \b before 1 means "11 bolas" is left alone: there is no word boundary between the
        // two digits.
        value = value.replaceAll("\\b1 bolas\\b", "1 bola");
        // Specific phrasings are rewritten before the general name rules below; otherwise the
        // two-word form would become "Y1 Y1".
        value = value.replace("Nisplay Y1", "Y1");
        value = value.replace("Desconecta Neo", "Desconecta la otra app");
        value = value.replace("libera la conexión de Neo", "desconecta la otra app");
        value = value.replace("Para volver a Neo o al mando", "Para usar otra app o el mando");
        value = value.replaceAll("(?i)nisplay(?:\\s+neo)?", "Y1");
        value = value.replaceAll("(?i)\\bneo\\b", "Y1");
        // Has no word boundaries, so it also rewrites the name inside longer words.
        return value.replaceAll("(?i)nispath", "es".equals(language) ? "Patrón de direcciones" : "Direction pattern");
    }

    /**
     * Main entry point. Null and empty input are returned unchanged, and each other input is
     * cached under its original text.
     */
    public static String t(String source) {
        if (source == null || source.isEmpty()) return source;
        String cached = cache.get(source);
        // A cache hit also refreshes the entry's recency in the LRU order.
        if (cached != null) return cached;
        String result;
        if ("es".equals(language)) {
            result = clean(source);
        } else {
            // Primero los mensajes con parámetros.
            String patterns = source;
            // This pass covers the whole string before the scan. The scan then runs again over its
            // output, so the English it produces goes through the same dictionary lookup.
            for (FormatEntry pattern : formats) {
                patterns = pattern.pattern.matcher(patterns).replaceAll(pattern.replacement);
            }
            // Después los textos del usuario se conservan tal cual y el resto se traduce por la entrada más larga.
            StringBuilder out = new StringBuilder(patterns.length());
            int position = 0;
            // Each step either copies a kept user string, replaces one dictionary match, or copies
            // a single character, so position always advances.
            while (position < patterns.length()) {
                String preserved = null;
                // User text is checked at every position before the dictionary, on the same word
                // boundaries as the entries below. The longest candidate wins; on equal length the
                // earliest added wins, because the comparison is strict.
                for (String candidate : userText) {
                    if (patterns.startsWith(candidate, position) && onWordBoundaries(patterns, position, candidate)
                            && (preserved == null || candidate.length() > preserved.length())) preserved = candidate;
                }
                // A matched user string is copied verbatim and skipped, so no dictionary entry can
                // start inside it.
                if (preserved != null) {
                    out.append(preserved);
                    position += preserved.length();
                    continue;
                }

                Entry replacement = null;
                // Only entries whose first character matches case-insensitively are tried at this
                // position.
                List<Entry> bucket = byFirst.get(Character.toLowerCase(patterns.charAt(position)));
                if (bucket != null) {
                    for (Entry candidate : bucket) {
                        // Once a match is found, shorter entries are skipped; only entries of the
                        // same length are examined further, looking for an exact-case match.
                        if (replacement != null && candidate.source.length() < replacement.source.length()) break;
                        int end = position + candidate.source.length();
                        // The length check stops a candidate that would run past the end of the
                        // text.
                        if (end <= patterns.length() &&
                                patterns.regionMatches(true, position, candidate.source, 0, candidate.source.length()) &&
                                onWordBoundaries(patterns, position, candidate.source)) {
                            // The first case-insensitive match is kept as a fallback in case no
                            // equal-length entry matches exactly.
                            if (replacement == null) replacement = candidate;
                            // Entre coincidencias de igual longitud gana la que coincide exactamente en mayúsculas.
                            if (patterns.substring(position, end).equals(candidate.source)) {
                                replacement = candidate;
                                break;
                            }
                        }
                    }
                }
                // Without a match one character is copied. Inside an unknown word, an entry
                // starting with a word character cannot match, because the previous character is a
                // word character.
                if (replacement == null) {
                    out.append(patterns.charAt(position));
                    position++;
                } else {
                    String target = replacement.target;
                    String segment = patterns.substring(position, position + replacement.source.length());
                    // An all-capitals match of two or more characters gets a capitalised target:
                    // "CERRAR" matches "Cerrar" and becomes "CLOSE". Segments without letters
                    // equal their lowercase form, so they keep the target as written.
                    if (segment.length() > 1 && segment.equals(segment.toUpperCase(Locale.ROOT)) &&
                            !segment.equals(segment.toLowerCase(Locale.ROOT))) {
                        target = target.toUpperCase(Locale.ROOT);
                    }
                    out.append(target);
                    position += replacement.source.length();
                }
            }
            // The plural fixes run after clean, so "1 balls" built from a number and the " balls"
            // entry becomes "1 ball"; the \b rules leave "11 balls" alone.
            result = clean(out.toString()).replaceAll("\\b1 balls\\b", "1 ball")
                    .replaceAll("\\b1 shots\\b", "1 shot");
        }
        // Results in both languages are stored, keyed by the original source, until the LRU limit
        // or a clear removes them.
        cache.put(source, result);
        return result;
    }
}
