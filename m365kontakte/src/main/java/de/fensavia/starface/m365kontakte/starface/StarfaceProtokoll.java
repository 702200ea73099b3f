/*
 * Forwards protocol lines to the log object returned by the host's getLog, calling its info, warn
 * or error method with one Object argument. It falls back to System.out when no log was found or
 * the call fails. Each line is prefixed with "M365K|".
 */
package de.fensavia.starface.m365kontakte.starface;

import de.fensavia.starface.m365kontakte.kern.Protokoll;

/**
 * Protokoll über das Log des STARFACE-Host-Objekts (getLog()), ersatzweise
 * über System.out. Zeilen mit dem Präfix "M365K|".
 */
public final class StarfaceProtokoll implements Protokoll {

    private final Object log;

    public StarfaceProtokoll(Object host) {
        // If getLog fails, the exception is swallowed and log stays null, so every line goes to
        // System.out.
        Object lg = null;
        try {
            lg = Rf.rufe(host, "getLog");
        } catch (Exception ignoriert) {
        }
        this.log = lg;
    }

    @Override
    public void info(String text) {
        schreibe("info", text);
    }

    @Override
    public void warnung(String text) {
        schreibe("warn", text);
    }

    @Override
    public void fehler(String text, Throwable cause) {
        // The cause is appended only through its toString after " – ", so no stack trace is passed
        // on.
        schreibe("error", text + (cause != null ? " – " + cause : ""));
    }

    private void schreibe(String stufe, String text) {
        String zeile = "M365K|" + text;
        if (log != null) {
            try {
                // Resolved on every call, and needs a method named after the level that takes a
                // single Object.
                java.lang.reflect.Method m = Rf.finde(log, stufe, Object.class);
                m.invoke(log, zeile);
                return;
            } catch (Exception ignoriert) {
                // weiter mit System.out
            }
        }
        // Fallback format, for example "[warn] M365K|text".
        System.out.println("[" + stufe + "] " + zeile);
    }
}
