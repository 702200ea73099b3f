/*
 * Logging interface through which the core writes info, warning and error messages. It also has a
 * helper that shortens confidential values before they are logged.
 */
package de.fensavia.starface.m365kontakte.kern;

/** Ausgabe von Meldungen in das Protokoll der Anlage. */
public interface Protokoll {

    void info(String text);

    void warnung(String text);

    /** @param ursache darf {@code null} sein */
    void fehler(String text, Throwable ursache);

    /** Kürzt einen vertraulichen Wert für das Protokoll auf seine ersten vier Zeichen. */
    static String kuerzen(String wert) {
        // Only a short prefix is logged, e.g. "ABCD-1234-EFGH" becomes "ABCD…".
        if (wert == null || wert.isBlank()) return "(leer)";
        String w = wert.trim();
        // Keeps at most four characters after trimming, so a short value such as "AB" becomes
        // "AB…".
        return w.substring(0, Math.min(4, w.length())) + "…";
    }
}
