/*
 * Holds one Microsoft 365 contact reduced to a fixed set of text, list and address fields, and
 * normalizes them on construction: text is trimmed with blanks becoming null, lists are trimmed,
 * deduplicated and made unmodifiable, and an all-empty address becomes null. ausGraph reads the
 * same keys that GRAPH_FELDER names from a parsed Graph map and passes them to the constructor.
 * name picks a display label by fallback, and pruefsumme hashes the normalized fields into a short
 * fingerprint of the synchronized content.
 */
package de.fensavia.starface.m365kontakte.kern;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

/**
 * Ein Microsoft-365-Kontakt, reduziert auf Namen, Firma, Rufnummern, E-Mail-Adressen
 * und Geschäftsadresse. Leere Texte werden zu null, Listen werden bereinigt.
 */
public final class Kontakt {

    /** Diese Felder holen wir aus Graph — sonst nichts. */
    public static final String GRAPH_FELDER =
            "id,displayName,givenName,surname,companyName,department,jobTitle," +
            "businessPhones,mobilePhone,homePhones,emailAddresses,businessAddress";

    /**
     * Stored as given without trimming, and left out of pruefsumme, so the fingerprint reflects
     * only contact content.
     */
    private final String graphId;
    private final String anzeigename;
    private final String vorname;
    private final String nachname;
    private final String firma;
    private final String abteilung;
    private final String position;
    /**
     * The three list fields are never null, because bereinigt turns a null input into an empty
     * list.
     */
    private final List<String> telefonGeschaeftlich;
    private final String mobil;
    private final List<String> telefonPrivat;
    private final List<String> email;
    /**
     * Null when no address was given or every part of it was blank.
     */
    private final Adresse adresse;

    /** Anschrift des Kontakts. */
    public static final class Adresse {
        public final String strasse;
        public final String plz;
        public final String ort;
        public final String region;
        public final String land;

        /**
         * Each part goes through leerZuNull, so a street of "  " counts the same as a missing
         * street.
         */
        public Adresse(String strasse, String plz, String ort, String region, String land) {
            this.strasse = leerZuNull(strasse);
            this.plz = leerZuNull(plz);
            this.ort = leerZuNull(ort);
            this.region = leerZuNull(region);
            this.land = leerZuNull(land);
        }

        /**
         * Lets the Kontakt constructor drop an address whose parts were all blank.
         */
        boolean leer() {
            return strasse == null && plz == null && ort == null && region == null && land == null;
        }

        /**
         * Feeds pruefsumme, with null parts written as empty; street "Hauptstr. 1" and postcode
         * "12345" with the rest null give "Hauptstr. 1|12345|||".
         */
        @Override
        public String toString() { return String.join("|", n(strasse), n(plz), n(ort), n(region), n(land)); }
    }

    public Kontakt(String graphId, String anzeigename, String vorname, String nachname,
                   String firma, String abteilung, String position,
                   List<String> telefonGeschaeftlich, String mobil, List<String> telefonPrivat,
                   List<String> email, Adresse adresse) {
        this.graphId = graphId;
        this.anzeigename = leerZuNull(anzeigename);
        this.vorname = leerZuNull(vorname);
        this.nachname = leerZuNull(nachname);
        this.firma = leerZuNull(firma);
        this.abteilung = leerZuNull(abteilung);
        this.position = leerZuNull(position);
        this.telefonGeschaeftlich = bereinigt(telefonGeschaeftlich);
        this.mobil = leerZuNull(mobil);
        this.telefonPrivat = bereinigt(telefonPrivat);
        this.email = bereinigt(email);
        // The Adresse constructor has already normalized its parts, so leer() alone decides
        // whether the address is kept.
        this.adresse = (adresse == null || adresse.leer()) ? null : adresse;
    }

    /** Nimmt den gesamten Graph-Kontakt an und wirft alles weg, was wir nicht synchronisieren. */
    @SuppressWarnings("unchecked")
    public static Kontakt ausGraph(Map<String, Object> kontakt) {
        // Only entries that are maps with a non-null address are kept, and other keys of each
        // entry are ignored; duplicates are removed later by bereinigt.
        List<String> mails = new ArrayList<>();
        for (Object m : Json.liste(kontakt, "emailAddresses")) {
            if (m instanceof Map) {
                String adresse = Json.text((Map<String, Object>) m, "address");
                if (adresse != null) mails.add(adresse);
            }
        }

        Map<String, Object> geschaeft = Json.unterobjekt(kontakt, "businessAddress");
        // A missing businessAddress gives null here, and one whose values are all empty is turned
        // into null by the constructor.
        Adresse adr = (geschaeft == null) ? null : new Adresse(
                Json.text(geschaeft, "street"), Json.text(geschaeft, "postalCode"),
                Json.text(geschaeft, "city"), Json.text(geschaeft, "state"),
                Json.text(geschaeft, "countryOrRegion"));

        return new Kontakt(
                Json.text(kontakt, "id"),
                Json.text(kontakt, "displayName"),
                Json.text(kontakt, "givenName"),
                Json.text(kontakt, "surname"),
                Json.text(kontakt, "companyName"),
                Json.text(kontakt, "department"),
                Json.text(kontakt, "jobTitle"),
                texte(Json.liste(kontakt, "businessPhones")),
                Json.text(kontakt, "mobilePhone"),
                texte(Json.liste(kontakt, "homePhones")),
                mails,
                adr);
    }

    /**
     * Skips null elements and takes the string form of the others, so a non-string value in the
     * phone lists still becomes text.
     */
    private static List<String> texte(List<Object> roh) {
        List<String> t = new ArrayList<>();
        for (Object o : roh) if (o != null) t.add(o.toString());
        return t;
    }

    /** Hat der Kontakt überhaupt eine Telefonnummer? */
    public boolean hatTelefonnummer() {
        // Lists are already cleaned, so entries that held only blanks do not count as a number.
        return !telefonGeschaeftlich.isEmpty() || mobil != null || !telefonPrivat.isEmpty();
    }

    public String name() {
        if (anzeigename != null) return anzeigename;
        // Trim removes the joining space when one part is missing, so a surname "Meier" alone
        // gives "Meier", and both missing gives an empty string.
        String voll = (n(vorname) + " " + n(nachname)).trim();
        if (!voll.isEmpty()) return voll;
        if (firma != null) return firma;
        // Falls back to the company, then to the first address in email order, and only then to
        // the placeholder.
        return email.isEmpty() ? "(ohne Namen)" : email.get(0);
    }

    /**
     * Stabiler Inhaltsfingerabdruck über genau die übertragenen Felder.
     */
    public String pruefsumme() {
        // The unit separator keeps neighbouring fields from merging, so first name "An" with
        // surname "na" differs from "Anna" with no surname. Lists keep their order, so swapping
        // two numbers changes the result.
        String inhalt = String.join("\u001f",
                n(anzeigename), n(vorname), n(nachname), n(firma), n(abteilung), n(position),
                String.join(",", telefonGeschaeftlich), n(mobil),
                String.join(",", telefonPrivat),
                String.join(",", email),
                (adresse == null) ? "" : adresse.toString());
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(inhalt.getBytes(StandardCharsets.UTF_8));
            // Keeps the first 16 of the 32 digest bytes, giving 32 hex characters.
            return HexFormat.of().formatHex(hash, 0, 16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);   // jede aktuelle JVM hat SHA-256
        }
    }

    public String graphId() { return graphId; }
    public String anzeigename() { return anzeigename; }
    public String vorname() { return vorname; }
    public String nachname() { return nachname; }
    public String firma() { return firma; }
    public String abteilung() { return abteilung; }
    public String position() { return position; }
    public List<String> telefonGeschaeftlich() { return telefonGeschaeftlich; }
    public String mobil() { return mobil; }
    public List<String> telefonPrivat() { return telefonPrivat; }
    public List<String> email() { return email; }
    public Adresse adresse() { return adresse; }

    @Override
    public String toString() { return "Kontakt[" + name() + "]"; }

    /**
     * Keeps the first occurrence of each trimmed value, so [" 030 1", "030 1", ""] becomes ["030
     * 1"].
     */
    private static List<String> bereinigt(List<String> eingabe) {
        if (eingabe == null) return Collections.emptyList();
        List<String> ergebnis = new ArrayList<>();
        for (String eintrag : eingabe) {
            String wert = leerZuNull(eintrag);
            if (wert != null && !ergebnis.contains(wert)) ergebnis.add(wert);
        }
        return Collections.unmodifiableList(ergebnis);
    }

    /**
     * String.trim also strips control characters below the space character, not only spaces.
     */
    static String leerZuNull(String text) {
        if (text == null) return null;
        String getrimmt = text.trim();
        return getrimmt.isEmpty() ? null : getrimmt;
    }

    /**
     * Used only when building text, so a null field contributes an empty string.
     */
    private static String n(String text) { return text == null ? "" : text; }
}
