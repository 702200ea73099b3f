/*
 * Copies the function's input fields into a parameter map and hands it to a static entry method in
 * a separately stored .dat library, which is loaded at run time through its own URLClassLoader.
 * bibliothek finds the library file in three stages, and lade/freigeben share one loader across
 * runs. lade reloads when the file changes, and freigeben closes replaced loaders once the run
 * counter drops to zero. Each successful lade must be paired with one freigeben, which lauf does
 * in its finally block. A run happens inline or in the background, and messages go through
 * protokolliere to the environment's log or to standard output.
 */
import de.vertico.starface.module.core.model.VariableType;
import de.vertico.starface.module.core.model.Visibility;
import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.annotations.Function;
import de.vertico.starface.module.core.runtime.annotations.InputVar;
import de.vertico.starface.module.core.runtime.annotations.OutputVar;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * STARFACE-Hülle für den Microsoft-365-Kontaktabgleich.
 *
 * Die eigentliche Logik steckt in der Bibliothek {@code rnm365k.dat}, die diese Hülle zur
 * Laufzeit mit einem eigenen Klassenlader lädt. Der Zugriff auf deren Einstiegsklasse erfolgt
 * ausschließlich per Reflection.
 */
@Function(
        visibility = Visibility.Public,
        rookieFunction = false,
        description = "Nordwind Systeme: Microsoft-365-Kontakte in die STARFACE-Adressbücher abgleichen"
)
public class RnM365KontakteAbgleich implements IBaseExecutable {

    /**
     * Every input field except imHintergrund is copied into the parameter map. imHintergrund only
     * decides whether execute waits for the run.
     */
    @InputVar(label = "Verbindungscode", description = "Ausgabe des Einrichtungsskripts (RNM365.…)", type = VariableType.STRING)
    public String verbindungscode = "";

    @InputVar(label = "Lizenzschluessel", description = "Steht auf Ihrer Rechnung. Leer lassen = 7 Tage kostenlos testen.", type = VariableType.STRING)
    public String lizenzschluessel = "";

    @InputVar(label = "GemeinsamesPostfach", description = "E-Mail-Adresse des Postfachs mit dem gemeinsamen Kontaktordner (leer = keiner)", type = VariableType.STRING)
    public String gemeinsamesPostfach = "";

    @InputVar(label = "Kontaktordner", description = "z. B. Kontakte oder Kontakte/Firmenkontakte", type = VariableType.STRING)
    public String gemeinsamerOrdner = "Kontakte";

    @InputVar(label = "PersoenlicheKontakte", description = "Outlook-Kontakte jedes Benutzers in sein persönliches Adressbuch", type = VariableType.BOOLEAN)
    public boolean persoenlicheKontakte = true;

    @InputVar(label = "OhneTelefonUeberspringen", description = "Kontakte ohne Telefonnummer nicht übernehmen", type = VariableType.BOOLEAN)
    public boolean ohneTelefonUeberspringen = true;

    /**
     * The value is passed to the library exactly as given; this class never inspects its type or
     * content.
     */
    @InputVar(label = "GemeinsameKontaktordner", description = "Liste: je Eintrag postfach@firma.de oder postfach@firma.de/Ordner/Unterordner → zentrales Adressbuch (ersetzt GemeinsamesPostfach/Kontaktordner)", type = VariableType.OBJECT)
    public Object gemeinsameQuellen = null;

    @InputVar(label = "Unterordner", description = "Bei den gemeinsamen Kontaktordnern auch alle Unterordner abgleichen", type = VariableType.BOOLEAN)
    public boolean unterordner = false;

    @InputVar(label = "PersoenlicheUnterordner", description = "Bei den persönlichen Kontakten auch die Unterordner von „Kontakte“ abgleichen", type = VariableType.BOOLEAN)
    public boolean persoenlicheUnterordner = false;

    @InputVar(label = "AllesEntfernen", description = "Alle vom Modul übertragenen Kontakte entfernen und nicht mehr abgleichen", type = VariableType.BOOLEAN)
    public boolean allesEntfernen = false;

    @InputVar(label = "ImHintergrund", description = "true = Abgleich im Hintergrund starten und sofort zurückkehren (für Konfiguration angelegt/geändert)", type = VariableType.BOOLEAN)
    public boolean imHintergrund = false;

    /**
     * Holds the library result turned into text by String.valueOf, an error message from lauf, or
     * the fixed start text of a background run.
     */
    @OutputVar(label = "Bericht", description = "Ergebnis des letzten Abgleichs", type = VariableType.STRING)
    public String bericht = "";

    private static final String BIBLIOTHEK = "rnm365k.dat";
    // Alternativer Dateiname der Bibliothek; genommen wird, was vorhanden ist.
    private static final String BIBLIOTHEK_ALT = "rn-m365k.dat";
    /**
     * The loaded library must contain this class with a public static ausfuehren(Object, Map),
     * because lauf invokes it with a null target.
     */
    private static final String EINSTIEG = "de.fensavia.starface.m365kontakte.starface.Einstieg";

    /**
     * Shared by all instances and read and written only inside the synchronized methods lade and
     * freigeben.
     */
    private static URLClassLoader lader;
    /**
     * XOR of lastModified and length of the file the current loader was built from. For example,
     * time 1000 and length 24 give 1000 ^ 24 = 1008.
     */
    private static long ladeStand;
    // Replaced loaders stay open until no run uses them any more.
    private static final List<URLClassLoader> abgeloest = new ArrayList<URLClassLoader>();
    /**
     * Number of runs that received a loader from lade and have not yet called freigeben.
     */
    private static int laeufe;

    @Override
    public void execute(IRuntimeEnvironment environment) throws Exception {
        // The map is built before branching, so a background task sees the values as they were
        // when execute was called, in insertion order.
        Map<String, Object> p = new LinkedHashMap<String, Object>();
        p.put("verbindungscode", verbindungscode);
        p.put("lizenzschluessel", lizenzschluessel);
        p.put("gemeinsamesPostfach", gemeinsamesPostfach);
        p.put("gemeinsamerOrdner", gemeinsamerOrdner);
        p.put("persoenlicheKontakte", persoenlicheKontakte);
        p.put("ohneTelefonUeberspringen", ohneTelefonUeberspringen);
        p.put("gemeinsameQuellen", gemeinsameQuellen);
        p.put("unterordner", unterordner);
        p.put("persoenlicheUnterordner", persoenlicheUnterordner);
        p.put("allesEntfernen", allesEntfernen);

        // The foreground path stores the library's report or lauf's error message directly in
        // bericht.
        if (!imHintergrund) {
            bericht = lauf(environment, p);
            return;
        }

        // Hintergrundlauf: bevorzugt über submit(Callable) der Laufzeitumgebung; fehlt diese
        // Methode, läuft der Abgleich in einem eigenen Daemon-Thread.
        try {
            // getMethod only finds a public submit(Callable). Any Throwable from the lookup or
            // from invoke falls through to the thread below.
            Method submit = environment.getClass().getMethod("submit", Callable.class);
            // lauf never throws, so the task always returns a string. The value submit returns is
            // discarded, so a background report never reaches bericht.
            Callable<String> aufgabe = new Callable<String>() {
                public String call() { return lauf(environment, p); }
            };
            submit.invoke(environment, aufgabe);
        } catch (Throwable ohneApi) {
            Thread t = new Thread(new Runnable() {
                public void run() { lauf(environment, p); }
            }, "rn-m365k-sofortabgleich");
            // As a daemon thread it does not keep the JVM alive after the other threads end.
            t.setDaemon(true);
            t.start();
        }
        // In background mode bericht only confirms the start, not the outcome of the sync.
        bericht = "Abgleich im Hintergrund gestartet";
        protokolliere(environment, "info", bericht);
    }

    /** Startet den Abgleich über die geladene Bibliothek. Wirft nie. */
    private static String lauf(Object env, Map<String, Object> p) {
        // cl stays null until lade succeeds, so finally calls freigeben only for runs that
        // incremented laeufe, which keeps the counter balanced.
        ClassLoader cl = null;
        try {
            StringBuilder sicht = new StringBuilder();
            File b = bibliothek(env, sicht);
            if (b == null) {
                // sicht holds the resources and errors that bibliothek noted along the way, to
                // help find the file by hand.
                String meldung = "Bibliothek rnm365k.dat nicht gefunden – Modul bitte neu importieren. Gesehen: " + sicht;
                protokolliere(env, "error", meldung);
                return meldung;
            }
            cl = lade(b);
            Method ausfuehren = cl.loadClass(EINSTIEG).getMethod("ausfuehren", Object.class, Map.class);
            Object ergebnis = ausfuehren.invoke(null, env, p);
            return String.valueOf(ergebnis);
        } catch (Throwable t) {
            // Walks to the innermost cause so that an exception thrown inside the library is
            // reported itself rather than the InvocationTargetException wrapping it. The identity
            // check stops at a self-referencing cause.
            Throwable ursache = t;
            while (ursache.getCause() != null && ursache.getCause() != ursache) {
                ursache = ursache.getCause();
            }
            String meldung = "Abgleich abgebrochen: " + ursache;
            protokolliere(env, "error", meldung);
            return meldung;
        } finally {
            if (cl != null) freigeben();
        }
    }

    /**
     * Findet die Bibliotheksdatei: erst über die bekannten Namen, dann über die Liste aller
     * Dateiressourcen der Umgebung und zuletzt über eine .dat-Datei neben der eigenen Klasse.
     * Gesehene Ressourcen und Fehler werden in {@code sicht} notiert.
     */
    private static File bibliothek(Object env, StringBuilder sicht) {
        // 1) Bekannte Namen
        for (String name : new String[]{BIBLIOTHEK, BIBLIOTHEK_ALT}) {
            // resourceDatei returns a file only if it exists, so the first known name that
            // resolves wins.
            File f = resourceDatei(env, name);
            if (f != null) return f;
        }

        // 2) Alle Dateiressourcen der Umgebung durchsehen
        try {
            // If the environment has no such method, the exception is noted in sicht and the
            // search goes on to stage 3.
            Object alle = env.getClass().getMethod("getAllFileResources").invoke(env);
            if (alle instanceof Iterable) {
                for (Object r : (Iterable<?>) alle) {
                    String name = text(r, "getName");
                    String id = text(r, "getId");
                    String ext = text(r, "getRealFileExtension");
                    sicht.append('[').append(name).append(" id=").append(id).append(" ext=").append(ext).append("] ");
                    // Any resource with extension dat or a name ending in .dat qualifies, so the
                    // first such resource in iteration order is taken.
                    boolean bibliothek = BIBLIOTHEK.equalsIgnoreCase(name)
                            || BIBLIOTHEK_ALT.equalsIgnoreCase(name)
                            || "dat".equalsIgnoreCase(ext)
                            || (name != null && name.toLowerCase().endsWith(".dat"));
                    if (!bibliothek) continue;
                    // Zuerst eine parameterlose Methode der Ressource, die eine vorhandene Datei liefert
                    for (Method m : r.getClass().getMethods()) {
                        // Only public no-argument methods declared to return File are tried, and
                        // the first one that yields an existing file wins.
                        if (m.getParameterCount() == 0 && File.class.isAssignableFrom(m.getReturnType())) {
                            try {
                                m.setAccessible(true);
                                Object o = m.invoke(r);
                                if (o instanceof File && ((File) o).isFile()) return (File) o;
                            } catch (Throwable ignoriert) {
                                // nächste Methode probieren
                            }
                        }
                    }
                    // Sonst: die gängigen Pfadformen probieren
                    for (String versuch : new String[]{id + "." + ext, id + ".dat", id, name}) {
                        // Each candidate goes through resourceDatei, which skips forms built from
                        // a null id or ext.
                        File f = resourceDatei(env, versuch);
                        if (f != null) return f;
                    }
                }
            } else {
                sicht.append("getAllFileResources=").append(alle).append(' ');
            }
        } catch (Throwable t) {
            sicht.append("getAllFileResources: ").append(t).append(' ');
        }

        // 3) Notanker: direkt neben der eigenen Klasse
        try {
            // For a jar this is the jar file, so its parent directory is searched; for a classes
            // directory the directory itself is searched.
            URL herkunft = RnM365KontakteAbgleich.class.getProtectionDomain().getCodeSource().getLocation();
            File ort = new File(herkunft.toURI());
            File ordner = ort.isDirectory() ? ort : ort.getParentFile();
            sicht.append("Klassenort=").append(ordner).append(' ');
            File[] kandidaten = ordner == null ? null : ordner.listFiles();
            if (kandidaten != null) {
                for (File f : kandidaten) {
                    // Takes the first .dat file in listFiles order, which File.listFiles does not
                    // guarantee to be sorted.
                    if (f.isFile() && f.getName().endsWith(".dat")) return f;
                }
            }
        } catch (Throwable t) {
            sicht.append("Klassenort: ").append(t).append(' ');
        }

        // lauf turns null into the "not found" message that includes sicht.
        return null;
    }

    /** findResourceFile(name) der Engine — null, wenn nicht vorhanden oder API anders. */
    private static File resourceDatei(Object env, String name) {
        // Rejects names built from null parts: with id and ext null, the candidates "null.null"
        // and "null.dat" start with "null", and the bare null id is skipped too.
        if (name == null || name.isEmpty() || name.startsWith("null")) return null;
        try {
            // A missing findResourceFile method, a failing call or a non-File result all yield
            // null instead of an exception.
            Method m = env.getClass().getMethod("findResourceFile", String.class);
            Object datei = m.invoke(env, name);
            return (datei instanceof File && ((File) datei).isFile()) ? (File) datei : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** {@code obj.methode()} per Reflection als Text, null-tolerant. */
    private static String text(Object obj, String methode) {
        try {
            // Only public no-argument methods are found; any failure yields null.
            Method m = obj.getClass().getMethod(methode);
            try { m.setAccessible(true); } catch (Throwable ignoriert) {}
            Object o = m.invoke(obj);
            return o == null ? null : String.valueOf(o);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Lädt die Bibliothek neu, sobald sich Änderungszeit oder Größe der Datei ändern. */
    private static synchronized ClassLoader lade(File datei) throws Exception {
        // The value changes when the modification time or the size of the file changes.
        long stand = datei.lastModified() ^ datei.length();
        // The parent is this class's loader, so the library can resolve the module API classes.
        if (lader == null || stand != ladeStand) {
            // The old loader is not closed here, because another run may still be executing
            // classes from it.
            if (lader != null) {
                // The previous loader may still be in use by a running sync; freigeben closes it
                // once no run is left.
                abgeloest.add(lader);
            }
            lader = new URLClassLoader(new URL[]{datei.toURI().toURL()},
                    RnM365KontakteAbgleich.class.getClassLoader());
            ladeStand = stand;
        }
        // The counter rises even when the existing loader is reused, so every run is counted.
        laeufe++;
        return lader;
    }

    /** Beendet einen Lauf; läuft keiner mehr, werden die abgelösten Klassenlader geschlossen. */
    private static synchronized void freigeben() {
        // Only the last finishing run closes replaced loaders; the current lader is kept open for
        // later runs.
        if (--laeufe > 0) return;
        for (URLClassLoader alt : abgeloest) {
            try { alt.close(); } catch (Exception ignoriert) {}
        }
        abgeloest.clear();
    }

    /** Schreibt per Reflection ins Log der Umgebung, sonst auf die Konsole. */
    private static void protokolliere(Object env, String stufe, String meldung) {
        try {
            // stufe is used as the method name, e.g. "info" or "error", called with a single
            // Object argument.
            Object log = env.getClass().getMethod("getLog").invoke(env);
            Method m = null;
            // A Method taken from a public interface can be invoked even when the log's
            // implementation class itself is not public.
            for (Class<?> i : log.getClass().getInterfaces()) {
                try {
                    m = i.getMethod(stufe, Object.class);
                    break;
                } catch (NoSuchMethodException weiter) {
                    // nächstes Interface
                }
            }
            if (m == null) {
                // Falls back to the class's own public method; if none exists, the
                // NoSuchMethodException sends the message to the console.
                m = log.getClass().getMethod(stufe, Object.class);
                m.setAccessible(true);
            }
            m.invoke(log, "M365K|" + meldung);
        } catch (Throwable egal) {
            // Any failure, including a missing getLog or a null log, ends up here, so logging
            // never throws to the caller.
            System.out.println("M365K|" + meldung);
        }
    }
}
