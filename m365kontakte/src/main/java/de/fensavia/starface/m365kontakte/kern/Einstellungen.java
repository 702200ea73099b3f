/*
 * Holds the user configuration and turns its loosely typed stored form into checked values. ausMap
 * reads a stored map back and replaces missing or odd values with defaults, and alsMap writes the
 * same keys out again. listeAusWert and quelleAusText turn free text, lists or maps into
 * mailbox/folder sources. quellen merges these into a list without case-insensitive duplicates,
 * and pruefen collects every configuration error as a readable message instead of stopping at the
 * first.
 */
package de.fensavia.starface.m365kontakte.kern;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Benutzerkonfiguration. */
public final class Einstellungen {

    /**
     * Ein einzelner gemeinsamer Kontaktordner: das freigegebene Postfach und
     * der Ordner darin. Der Ordner kann eine Unterordnung beschreiben, z. B.
     * "Kontakte/Lieferanten" (Trenner "/").
     */
    public static final class Quelle {
        public final String postfach;
        public final String ordner;

        public Quelle(String postfach, String ordner) {
            this.postfach = postfach;
            this.ordner = (ordner == null || ordner.isBlank()) ? "Kontakte" : ordner.trim();
        }

        @Override
        public String toString() {
            return postfach + "/" + ordner;
        }
    }

    /**
     * Erzeugt aus dem Textfeld "postfach/ordner" eine Quelle. Fehlte der
     * Ordner ganz, gilt der Hauptordner "Kontakte" als Vorgabe.
     */
    public static Quelle quelleAusText(String text) {
        // Splits at the first slash only. "p / A / B /" gives mailbox "p" and folder "A/B",
        // because spaces around slashes and trailing slashes are removed. Without a slash, or with
        // nothing after it, the folder is empty and Quelle replaces it with "Kontakte". Null text
        // yields an empty mailbox.
        String eintrag = text == null ? "" : text.trim();
        int trenner = eintrag.indexOf('/');
        String postfach = (trenner < 0 ? eintrag : eintrag.substring(0, trenner)).trim();
        String ordner = trenner < 0 ? ""
                : eintrag.substring(trenner + 1).trim()
                        .replaceAll("\\s*/\\s*", "/")
                        .replaceAll("/+$", "");
        return new Quelle(postfach, ordner);
    }

    /** Alle Quellenfelder derselben Form: Maps, Listen oder Textzeilen werden erkannt. */
    public static List<String> listeAusWert(Object wert) {
        List<String> roh = new ArrayList<>();
        // Maps give one entry per key, as "key/value" or just the key when the value is empty.
        // Lists and arrays recurse, so their elements are split again by the same rules.
        if (wert instanceof Map<?, ?> alsMap) {
            for (Map.Entry<?, ?> eintrag : alsMap.entrySet()) {
                String postfach = eintrag.getKey() == null ? "" : String.valueOf(eintrag.getKey()).trim();
                String ordner = eintrag.getValue() == null ? "" : String.valueOf(eintrag.getValue()).trim();
                roh.add(ordner.isEmpty() ? postfach : postfach + "/" + ordner);
            }
        } else if (wert instanceof Iterable<?> liste) {
            for (Object eintrag : liste) roh.addAll(listeAusWert(eintrag));
        } else if (wert instanceof Object[] liste) {
            for (Object eintrag : liste) roh.addAll(listeAusWert(eintrag));
        } else if (wert != null) {
            // Listen in Textdarstellung ("[a, b]") oder mit Zeilen-, Semikolon-
            // bzw. Kommatrennern werden zerlegt.
            String text = String.valueOf(wert).trim();
            // Brackets are stripped only when both are present. "[a, b;c]" then becomes "a", " b"
            // and "c", which the final pass trims. A comma therefore always splits, even inside a
            // folder name.
            if (text.startsWith("[") && text.endsWith("]")) {
                text = text.substring(1, text.length() - 1);
            }
            for (String eintrag : text.split("[\\r\\n;,]+")) {
                roh.add(eintrag);
            }
        }

        List<String> ergebnis = new ArrayList<>();
        // Trimming and dropping blanks here covers all three branches, so the result never holds
        // an empty string.
        for (String eintrag : roh) {
            String bereinigt = eintrag == null ? "" : eintrag.trim();
            if (!bereinigt.isEmpty()) ergebnis.add(bereinigt);
        }
        return ergebnis;
    }

    public String verbindungscode;
    public String lizenzschluessel;

    /** Zusätzliche gemeinsame Kontaktordner. */
    public List<String> gemeinsameQuellen = new ArrayList<>();

    public boolean unterordner;

    public boolean persoenlicheUnterordner;

    /** Einzelnes gemeinsames Postfach; wird genutzt, wenn keine gemeinsamen Quellen eingetragen sind. */
    public String gemeinsamesPostfach;

    /** Ordner innerhalb des gemeinsamen Postfachs. */
    public String gemeinsamerOrdner = "Kontakte";

    /** Persönliche Kontakte abgleichen. */
    public boolean persoenlicheKontakte = true;

    public static final int INTERVALL_MIN = 5;
    public static final int INTERVALL_VORGABE = 15;

    /** Abstand zwischen zwei automatischen Durchläufen in Minuten. */
    public int intervallMinuten = INTERVALL_VORGABE;

    /** Kontakte ohne Telefonnummer nicht ins Telefonbuch übernehmen. */
    public boolean ohneTelefonUeberspringen = true;

    public boolean allesEntfernen;

    public List<Quelle> quellen() {
        List<String> roh = new ArrayList<>(gemeinsameQuellen == null ? List.of() : gemeinsameQuellen);
        // The single gemeinsamesPostfach is used only when gemeinsameQuellen is null or empty.
        // With a null folder it becomes "p/", which quelleAusText maps to "Kontakte".
        if (roh.isEmpty() && gemeinsamesPostfach != null && !gemeinsamesPostfach.isBlank()) {
            roh.add(gemeinsamesPostfach.trim() + "/"
                    + (gemeinsamerOrdner == null ? "" : gemeinsamerOrdner.trim()));
        }
        // Keyed by lower-cased mailbox and folder, so "P/A" and "p/a" count once and the first
        // spelling wins. Insertion order is kept, and entries with an empty mailbox are dropped.
        Map<String, Quelle> eindeutig = new LinkedHashMap<>();
        for (String eintrag : roh) {
            Quelle quelle = quelleAusText(eintrag);
            if (!quelle.postfach.isEmpty()) {
                eindeutig.putIfAbsent(quelle.postfach.toLowerCase() + "/" + quelle.ordner.toLowerCase(), quelle);
            }
        }
        return new ArrayList<>(eindeutig.values());
    }

    /** Liefert die Fehlermeldungen zur Konfiguration; leer, wenn alles gültig ist. */
    public List<String> pruefen() {
        List<String> fehler = new ArrayList<>();
        // Each check adds its own message, so one call reports every problem. parsen signals an
        // invalid connection code by an IllegalArgumentException whose message is shown directly.
        try {
            Verbindungscode.parsen(verbindungscode);
        } catch (IllegalArgumentException e) {
            fehler.add(e.getMessage());
        }
        // An empty or blank key is allowed; only a non-blank key that normalisieren rejects with
        // null counts as an error.
        if (lizenzschluessel != null && !lizenzschluessel.isBlank()
                && Lizenz.normalisieren(lizenzschluessel) == null) {
            fehler.add("Der Lizenzschlüssel hat ein ungültiges Format "
                    + "(steht auf Ihrer Rechnung). Für den kostenlosen "
                    + "Testzeitraum das Feld leer lassen.");
        }
        for (Quelle quelle : quellen()) {
            // The mailbox must hold exactly one @, no whitespace, and a dot after the @. The
            // folder part is not checked.
            if (!quelle.postfach.matches("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")) {
                fehler.add("Gemeinsamer Kontaktordner „" + quelle
                        + "“: muss mit der E-Mail-Adresse des Postfachs beginnen, "
                        + "z. B. info@firma.de/Lieferanten.");
            }
        }
        if (quellen().isEmpty() && !persoenlicheKontakte) {
            fehler.add("Es ist nichts zum Abgleichen ausgewählt: bitte einen gemeinsamen Kontaktordner "
                    + "eintragen oder persönliche Kontakte einschalten.");
        }
        if (intervallMinuten < INTERVALL_MIN) {
            fehler.add("Das Abgleichintervall muss mindestens " + INTERVALL_MIN + " Minuten betragen.");
        }
        return fehler;
    }

    public boolean hatGemeinsamenOrdner() {
        return !quellen().isEmpty();
    }

    public Map<String, Object> alsMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("verbindungscode", verbindungscode);
        m.put("lizenzschluessel", lizenzschluessel);
        m.put("gemeinsamesPostfach", gemeinsamesPostfach);
        m.put("gemeinsamerOrdner", gemeinsamerOrdner);
        m.put("persoenlicheKontakte", persoenlicheKontakte);
        m.put("intervallMinuten", intervallMinuten);
        m.put("ohneTelefonUeberspringen", ohneTelefonUeberspringen);
        m.put("gemeinsameQuellen", new ArrayList<>(gemeinsameQuellen));
        m.put("unterordner", unterordner);
        m.put("persoenlicheUnterordner", persoenlicheUnterordner);
        m.put("allesEntfernen", allesEntfernen);
        return m;
    }

    public static Einstellungen ausMap(Map<String, Object> m) {
        var e = new Einstellungen();
        e.verbindungscode = Json.text(m, "verbindungscode");
        e.lizenzschluessel = Json.text(m, "lizenzschluessel");
        e.gemeinsamesPostfach = Json.text(m, "gemeinsamesPostfach");
        String ordner = Json.text(m, "gemeinsamerOrdner");
        e.gemeinsamerOrdner = ordner == null || ordner.isBlank() ? "Kontakte" : ordner;
        // Booleans that default to true stay true unless the stored value is Boolean.FALSE, so a
        // missing key or the string "false" still means true. The three flags that default to
        // false need Boolean.TRUE.
        e.persoenlicheKontakte = !Boolean.FALSE.equals(m.get("persoenlicheKontakte"));
        Object intervall = m.get("intervallMinuten");
        // Only a Number is read, truncated by intValue, so 7.9 gives 7. Anything else, such as the
        // string "20", falls back to 15, and values below the minimum are left for pruefen to
        // report.
        e.intervallMinuten = intervall instanceof Number n ? n.intValue() : INTERVALL_VORGABE;
        e.ohneTelefonUeberspringen = !Boolean.FALSE.equals(m.get("ohneTelefonUeberspringen"));
        e.gemeinsameQuellen = listeAusWert(m.get("gemeinsameQuellen"));
        e.unterordner = Boolean.TRUE.equals(m.get("unterordner"));
        e.persoenlicheUnterordner = Boolean.TRUE.equals(m.get("persoenlicheUnterordner"));
        e.allesEntfernen = Boolean.TRUE.equals(m.get("allesEntfernen"));
        return e;
    }

    /** Der Lizenzschlüssel wird nur gekürzt ausgegeben. */
    @Override
    public String toString() {
        // The connection code is left out of the text altogether.
        return "Einstellungen[quellen=" + quellen() + ", unterordner=" + unterordner
                + ", persönlich=" + persoenlicheKontakte
                + ", persönlicheUnterordner=" + persoenlicheUnterordner
                + ", allesEntfernen=" + allesEntfernen
                + ", intervall=" + intervallMinuten
                + ", ohneTelefonÜberspringen=" + ohneTelefonUeberspringen
                + ", lizenz=" + Protokoll.kuerzen(lizenzschluessel)
                + "]";
    }
}
