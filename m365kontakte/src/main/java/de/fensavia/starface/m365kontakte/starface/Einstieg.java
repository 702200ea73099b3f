/*
 * Reads the plug-in's configuration map into an Einstellungen object and takes a file lock in the
 * storage folder so only one sync run proceeds at a time. It then wires StarfaceAnlage,
 * StarfaceSpeicher, StarfaceProtokoll and the standard HTTP access into a Lauf and runs it. Every
 * outcome, including a held lock and any Throwable, ends in a returned report string rather than a
 * thrown exception, and each outcome is also written to the protocol.
 */
package de.fensavia.starface.m365kontakte.starface;

import de.fensavia.starface.m365kontakte.kern.Einstellungen;
import de.fensavia.starface.m365kontakte.kern.HttpZugang;
import de.fensavia.starface.m365kontakte.kern.Lauf;
import de.fensavia.starface.m365kontakte.kern.Lizenz;
import de.fensavia.starface.m365kontakte.kern.Protokoll;

import java.io.File;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.StandardOpenOption;
import java.util.Map;

/**
 * Einstiegspunkt des Plug-ins. Baut aus den Konfigurationswerten die
 * Einstellungen, verdrahtet sie mit STARFACE-Anlage, Speicher, Protokoll und
 * HTTP-Zugang und startet einen Abgleichlauf.
 */
public final class Einstieg {

    /**
     * Private constructor, so the class is used only through its static entry method.
     */
    private Einstieg() {}

    /**
     * Führt einen Abgleichlauf aus – mit einer Dateisperre gegen Doppelaufrufe.
     *
     * @param host  das STARFACE-Host-Objekt
     * @param werte die Konfigurationswerte
     * @return der Berichtstext
     */
    public static String ausfuehren(Object host, Map<String, Object> werte) {
        // Created before the try, so the outer catch can log failures from reading the settings,
        // setting up storage or running the sync.
        Protokoll protokoll = new StarfaceProtokoll(host);
        try {
            Einstellungen e = new Einstellungen();
            e.verbindungscode = text(werte.get("verbindungscode"));
            e.lizenzschluessel = text(werte.get("lizenzschluessel"));
            e.gemeinsamesPostfach = text(werte.get("gemeinsamesPostfach"));
            // An absent, null or blank folder value falls back to "Kontakte". The value is read
            // and trimmed twice, once for the test and once for the result.
            e.gemeinsamerOrdner = text(werte.get("gemeinsamerOrdner")).isEmpty()
                    ? "Kontakte" : text(werte.get("gemeinsamerOrdner"));
            // Personal contacts and skipping entries without a phone number default to on, while
            // the flags below default to off. For example, "JA" lowercases to "ja" and gives true,
            // "no" gives false, and "" gives the default.
            e.persoenlicheKontakte = ja(werte.get("persoenlicheKontakte"), true);
            e.ohneTelefonUeberspringen = ja(werte.get("ohneTelefonUeberspringen"), true);
            e.gemeinsameQuellen = Einstellungen.listeAusWert(werte.get("gemeinsameQuellen"));
            e.unterordner = ja(werte.get("unterordner"), false);
            e.persoenlicheUnterordner = ja(werte.get("persoenlicheUnterordner"), false);
            e.allesEntfernen = ja(werte.get("allesEntfernen"), false);

            // The lock file lives in this storage folder. It is created if absent, and both the
            // file and its channel are closed when the try-with-resources block ends, after the
            // run has returned.
            StarfaceSpeicher speicher = new StarfaceSpeicher(host);

            // Dateisperre: nur ein Lauf zur Zeit
            try (var kanal = FileChannel.open(
                    new File(speicher.ordner(), "lauf.sperre").toPath(),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                 FileLock sperre = kanal.tryLock()) {
                // tryLock returns null when another process holds the lock, so that caller gets
                // the "already running" answer without starting a run.
                if (sperre == null) {
                    protokoll.info("Abgleich läuft bereits – dieser Aufruf wird übersprungen.");
                    return "Abgleich läuft bereits";
                }

                // This constructor throws if the host's Spring context or contact service bean
                // cannot be reached, and the outer catch turns that into a report string.
                StarfaceAnlage anlage = new StarfaceAnlage(host, speicher, protokoll);
                Lauf lauf = new Lauf(e, anlage, speicher, HttpZugang.STANDARD,
                        Lizenz.standard(HttpZugang.STANDARD, protokoll), protokoll);
                Lauf.Bericht bericht = lauf.ausfuehren();
                String text = bericht.toString();
                // The log line flattens the multi-line report with " | ", while the returned text
                // keeps its newlines.
                protokoll.info("Abgleich " + (bericht.ok ? "fertig" : "mit Hinweisen") + ": "
                        + text.replace("\n", " | "));
                return text;
            } catch (OverlappingFileLockException gesperrt) {
                protokoll.info("Abgleich läuft bereits – dieser Aufruf wird übersprungen.");
                return "Abgleich läuft bereits";
            }
        } catch (Throwable t) {
            // Catches Throwable, so even Errors end as a report string, which includes the
            // throwable's toString.
            protokoll.fehler("Abgleich abgebrochen", t);
            return "Abgleich abgebrochen: " + t;
        }
    }

    /**
     * Null becomes "", and any other value goes through String.valueOf and trim, so an Integer 5
     * becomes "5".
     */
    private static String text(Object wert) {
        return wert == null ? "" : String.valueOf(wert).trim();
    }

    /**
     * A Boolean is taken as is. Text is compared in lowercase against true, 1, ja, on and yes, and
     * any other non-empty text, such as "nein" or "0", gives false.
     */
    private static boolean ja(Object wert, boolean vorgabe) {
        if (wert instanceof Boolean b) return b;
        String s = text(wert).toLowerCase();
        if (s.isEmpty()) return vorgabe;
        return s.equals("true") || s.equals("1") || s.equals("ja")
                || s.equals("on") || s.equals("yes");
    }
}
