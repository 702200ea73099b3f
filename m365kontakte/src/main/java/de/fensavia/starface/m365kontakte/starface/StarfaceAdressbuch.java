/*
 * Implements Adressbuch on the STARFACE contact service, called by reflection for one user UUID
 * and one folder (tag) ID. Ownership is tracked in one Speicher text entry per bezeichnung, with
 * one line per Graph ID holding the STARFACE contact ID and a fingerprint, and eigeneEintraege
 * reads only that table. anlegen builds blocks from the cached contact scheme, creates the contact
 * and then finds the new ID by a name search. aendern and loeschen change STARFACE first and
 * rewrite the table afterwards, so a failing service call leaves the mapping in place for the next
 * run.
 */
package de.fensavia.starface.m365kontakte.starface;

import de.fensavia.starface.m365kontakte.kern.Adressbuch;
import de.fensavia.starface.m365kontakte.kern.Kontakt;
import de.fensavia.starface.m365kontakte.kern.Speicher;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Adressbuch über dem Kontaktdienst der STARFACE: Anlegen, Ändern und Löschen
 * laufen über dessen öffentliche Methoden.
 *
 * <p>Welche Kontakte zu diesem Abgleich gehören, wird lokal geführt
 * (Graph-ID → STARFACE-Kontakt-ID samt Fingerabdruck).
 */
public final class StarfaceAdressbuch implements Adressbuch {

    /**
     * Target of every reflective create, read, update, delete, scheme and tag call.
     */
    private final Object kontaktDienst;
    private final UUID benutzer;
    private final String ordnerId;
    private final String bezeichnung;
    private final Speicher speicher;
    /**
     * The STARFACE model classes are resolved with the service's own class loader, so the objects
     * built here have the same class types the service expects.
     */
    private final ClassLoader lader;
    private Object schema; // Kontaktschema, einmal geladen und wiederverwendet

    StarfaceAdressbuch(Object kontaktDienst, UUID benutzer, String ordnerId,
                       String bezeichnung, Speicher speicher) {
        this.kontaktDienst = kontaktDienst;
        this.benutzer = benutzer;
        this.ordnerId = ordnerId;
        this.bezeichnung = bezeichnung;
        this.speicher = speicher;
        this.lader = kontaktDienst.getClass().getClassLoader();
    }

    @Override
    public String bezeichnung() {
        return bezeichnung;
    }

    /** Schlüssel der lokalen Zuordnungstabelle: Graph-ID → STARFACE-Kontakt-ID\tFingerabdruck. */
    private String speicherSchluessel() {
        // The key depends only on bezeichnung, so two instances with the same bezeichnung share
        // one table.
        return "zuordnung-" + bezeichnung;
    }

    /**
     * Parses lines of the form "graphId<TAB>contactId<TAB>fingerprint". Limit -1 keeps trailing
     * empty fields, so an empty fingerprint still yields three parts. Lines without exactly three
     * fields, or with an empty Graph ID, are dropped. A null entry gives an empty map, and a later
     * duplicate Graph ID overwrites an earlier one.
     */
    private Map<String, String[]> zuordnung() throws Exception {
        Map<String, String[]> alle = new LinkedHashMap<>();
        String alter = speicher.lesen(speicherSchluessel());
        if (alter != null) {
            for (String zeile : alter.split("\n")) {
                String[] t = zeile.split("\t", -1);
                if (t.length == 3 && !t[0].isEmpty()) {
                    alle.put(t[0], new String[]{t[1], t[2]});
                }
            }
        }
        return alle;
    }

    private void speichern(Map<String, String[]> zuordnung) throws Exception {
        // Writes every entry as one line. Keys and values must not contain tab or newline
        // characters, because zuordnung splits on them.
        StringBuilder zeilen = new StringBuilder();
        for (var e : zuordnung.entrySet()) {
            zeilen.append(e.getKey()).append('\t')
                    .append(e.getValue()[0]).append('\t')
                    .append(e.getValue()[1]).append('\n');
        }
        speicher.schreiben(speicherSchluessel(), zeilen.toString());
    }

    @Override
    public List<Eintrag> eigeneEintraege() throws Exception {
        // nur aus der lokalen Zuordnung, ohne STARFACE-Aufruf
        List<Eintrag> e = new ArrayList<>();
        // Each Eintrag is built as (contact ID, Graph ID, fingerprint).
        for (var z : zuordnung().entrySet()) {
            e.add(new Eintrag(z.getValue()[0], z.getKey(), z.getValue()[1]));
        }
        return e;
    }

    @Override
    public String anlegen(Kontakt kontakt, String fingerabdruck) throws Exception {
        // Builds the CreateContact record from the blocks and the folder ID, in the record's
        // component order.
        Class<?> erzeugen = Class.forName("com.starface.pbx.contact.model.CreateContact",
                true, lader);
        Object createContact = Rf.neu(erzeugen, bloecke(kontakt), ordnerId);
        Rf.rufe(kontaktDienst, "createContact",
                new Class<?>[]{UUID.class, erzeugen}, benutzer, createContact);
        // The create call's return value is not read, so the ID is found by a name search. If none
        // is found, this method throws and the mapping is left unchanged.
        String kontaktId = sucheId(kontakt);
        if (kontaktId == null) {
            throw new IllegalStateException("Kontakt angelegt, aber nicht wiedergefunden: "
                    + kontakt.name());
        }
        Map<String, String[]> zuordnung = zuordnung();
        // The table is re-read just before writing, so entries saved by earlier calls on the same
        // key are kept.
        zuordnung.put(kontakt.graphId(), new String[]{kontaktId, fingerabdruck});
        speichern(zuordnung);
        return kontaktId;
    }

    @Override
    public void aendern(String kontaktId, Kontakt kontakt, String fingerabdruck) throws Exception {
        // Only null counts as "contact gone". An error from getContact is passed on, so the
        // mapping stays and the next run tries again.
        Object vorhanden = Rf.rufe(kontaktDienst, "getContact",
                new Class<?>[]{UUID.class, String.class}, benutzer, kontaktId);
        // The stale entry is removed and saved first, then anlegen writes the new mapping. If
        // anlegen fails, the Graph ID is left without a mapping entry.
        if (vorhanden == null) {
            // Kontakt nicht mehr vorhanden → neu anlegen
            Map<String, String[]> zuordnung = zuordnung();
            zuordnung.remove(kontakt.graphId());
            speichern(zuordnung);
            anlegen(kontakt, fingerabdruck);
            return;
        }
        // Copies the fetched contact with only its blocks replaced, so all its other components
        // are kept.
        Object geaendert = Rf.mitKomponente(vorhanden, "blocks", bloecke(kontakt));
        Class<?> kontaktKlasse = Class.forName(
                "com.starface.pbx.contact.model.Contact", true, lader);
        Rf.rufe(kontaktDienst, "updateContact",
                new Class<?>[]{UUID.class, kontaktKlasse}, benutzer, geaendert);
        Map<String, String[]> zuordnung = zuordnung();
        zuordnung.put(kontakt.graphId(), new String[]{kontaktId, fingerabdruck});
        speichern(zuordnung);
    }

    @Override
    public void loeschen(String kontaktId) throws Exception {
        try {
            Rf.rufe(kontaktDienst, "deleteContact",
                    new Class<?>[]{UUID.class, String.class}, benutzer, kontaktId);
        } catch (Exception e) {
            // Die Zuordnung wird nur bereinigt, wenn der Kontakt nicht mehr vorhanden ist;
            // sonst bleibt sie, und der nächste Lauf löscht erneut.
            if (Rf.rufe(kontaktDienst, "getContact", new Class<?>[]{UUID.class, String.class},
                    benutzer, kontaktId) != null) throw e;
        }
        // Reached after a delete, or after the contact was confirmed gone. Every entry pointing at
        // this contact ID is removed, whatever its Graph ID.
        Map<String, String[]> zuordnung = zuordnung();
        zuordnung.values().removeIf(z -> z[0].equals(kontaktId));
        zuordnung.entrySet().removeIf(e -> e.getValue()[0].equals(kontaktId));
        speichern(zuordnung);
    }

    /**
     * Baut die Blöcke des Kontakts nach dem Kontaktschema der STARFACE und
     * trägt die M365-Werte in die passenden Attribute ein.
     */
    @SuppressWarnings("unchecked")
    private List<Object> bloecke(Kontakt kontakt) throws Exception {
        // The scheme is loaded once per instance and reused for every later contact in this
        // instance.
        if (schema == null) {
            schema = Rf.rufe(kontaktDienst, "getScheme", new Class<?>[]{UUID.class}, benutzer);
        }
        Map<String, String> werte = new LinkedHashMap<>();
        String vorname = leer(kontakt.vorname());
        String nachname = leer(kontakt.nachname());
        // If both names are blank, the display name goes into familyname. gleich applies the same
        // rule, so the search after a create can match.
        if (vorname.isEmpty() && nachname.isEmpty()) nachname = leer(kontakt.anzeigename());
        werte.put("firstname", vorname);
        werte.put("familyname", nachname);
        werte.put("company", leer(kontakt.firma()));
        // Without an address, street, postcode, city and state are not set and end up as ""
        // through getOrDefault below.
        if (kontakt.adresse() != null) {
            werte.put("street", leer(kontakt.adresse().strasse));
            werte.put("postcode", leer(kontakt.adresse().plz));
            werte.put("city", leer(kontakt.adresse().ort));
            werte.put("state", leer(kontakt.adresse().region));
        }
        // Only the first entry of each list is used, so with two business numbers only the first
        // is written.
        werte.put("phone", erste(kontakt.telefonGeschaeftlich()));
        werte.put("homephone", erste(kontakt.telefonPrivat()));
        werte.put("mobile", leer(kontakt.mobil()));
        werte.put("e-mail", erste(kontakt.email()));

        Class<?> blockKlasse = Class.forName("com.starface.pbx.contact.model.Block", true, lader);
        Class<?> attributKlasse = Class.forName("com.starface.pbx.contact.model.Attribute",
                true, lader);
        List<Object> ergebnis = new ArrayList<>();
        // For each detail block of the scheme, a new Block is built with the same name and
        // resourceKey. Each attribute template is copied with its value taken from werte by
        // attribute name, or "" if the name is not there. The argument order must match the
        // components of Attribute and Block.
        for (Object block : (List<Object>) Rf.komponente(schema, "detailBlocks")) {
            List<Object> attribute = new ArrayList<>();
            for (Object vorlage : (List<Object>) Rf.komponente(block, "attributes")) {
                String name = (String) Rf.komponente(vorlage, "name");
                attribute.add(Rf.neu(attributKlasse,
                        Rf.komponente(vorlage, "displayKey"),
                        name,
                        werte.getOrDefault(name, ""),
                        Rf.komponente(vorlage, "i18nDisplayName"),
                        Rf.komponente(vorlage, "additionalValues")));
            }
            ergebnis.add(Rf.neu(blockKlasse,
                    Rf.komponente(block, "name"), attribute,
                    Rf.komponente(block, "resourceKey")));
        }
        return ergebnis;
    }

    /** Sucht den gerade angelegten Kontakt wieder, damit die Zuordnung seine ID kennt. */
    private String sucheId(Kontakt kontakt) throws Exception {
        Class<?> sortierung = Class.forName("com.starface.pbx.contact.model.ContactOrderBy",
                true, lader);
        Class<?> richtung = Class.forName("com.starface.pbx.common.model.OrderDirection",
                true, lader);
        // Parameter types of getContacts: user, two strings, sort field, direction, offset and
        // page size.
        Class<?>[] ts = {UUID.class, String.class, String.class, sortierung, richtung,
                int.class, int.class};
        Exception fehler = null;
        // Tries the two string arguments in both orders, first (folder ID, search term) and then
        // (search term, folder ID). The first call that yields an unmapped match wins.
        for (String[] suche : new String[][]{
                {ordnerId, suchbegriff(kontakt)},
                {suchbegriff(kontakt), ordnerId}
        }) {
            try {
                // Requests only offset 0 with 200 entries, so matches further down the result are
                // not seen.
                Object ergebnis = Rf.rufe(kontaktDienst, "getContacts", ts, benutzer,
                        suche[0], suche[1],
                        wert(sortierung, "LAST_NAME"), wert(richtung, "DEFAULT"),
                        0, 200);
                String id = sucheIn(ergebnis, kontakt);
                if (id != null) return id;
            } catch (Exception e) {
                fehler = e;
            }
        }
        // If one attempt failed and neither found an ID, the last error is thrown. If no attempt
        // failed, null is returned.
        if (fehler != null) throw fehler;
        return null;
    }

    private String sucheIn(Object ergebnis, Kontakt kontakt) throws Exception {
        if (ergebnis == null) return null;
        // Contact IDs already in the table are excluded, so an existing contact with the same name
        // is not claimed. Among the rest, the last match in the list wins; with two unmapped "Max
        // Muster" entries, the later one is returned.
        List<Object> elemente = (List<Object>) Rf.komponente(ergebnis, "elements");
        Set<String> vergeben = new HashSet<>();
        for (String[] z : zuordnung().values()) vergeben.add(z[0]);
        String gefunden = null;
        for (Object teil : elemente) {
            String id = (String) Rf.komponente(teil, "contactId");
            if (!vergeben.contains(id) && gleich(teil, kontakt)) gefunden = id;
        }
        return gefunden;
    }

    /**
     * Uses the last name, else the first name, else the display name, and gives "" if all three
     * are blank.
     */
    private static String suchbegriff(Kontakt kontakt) {
        String n = leer(kontakt.nachname());
        if (n.isEmpty()) n = leer(kontakt.vorname());
        if (n.isEmpty()) n = leer(kontakt.anzeigename());
        return n;
    }

    /** Gleichheit beim Suchen: Vor- und Nachname aus den Blockattributen. */
    private static boolean gleich(Object starfaceKontakt, Kontakt kontakt) throws Exception {
        // Attributes from all blocks are merged by name, so a later block overrides an earlier one
        // with the same name. The trimmed values are then compared exactly and case-sensitively.
        Map<String, String> attribute = new LinkedHashMap<>();
        for (Object block : (List<Object>) Rf.komponente(starfaceKontakt, "blocks")) {
            for (Object a : (List<Object>) Rf.komponente(block, "attributes")) {
                attribute.put((String) Rf.komponente(a, "name"),
                        leer((String) Rf.komponente(a, "value")));
            }
        }
        String vorname = leer(kontakt.vorname());
        String nachname = leer(kontakt.nachname());
        if (vorname.isEmpty() && nachname.isEmpty()) nachname = leer(kontakt.anzeigename());
        return attribute.getOrDefault("firstname", "").equals(vorname)
                && attribute.getOrDefault("familyname", "").equals(nachname);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Object wert(Class<?> enumKlasse, String name) {
        // Looks up the enum constant by name and throws IllegalArgumentException if it does not
        // exist.
        return Enum.valueOf((Class<? extends Enum>) enumKlasse, name);
    }

    private static String erste(List<String> werte) {
        // A null or empty list gives "", otherwise the trimmed first element.
        return werte == null || werte.isEmpty() ? "" : leer(werte.get(0));
    }

    private static String leer(String wert) {
        // Null becomes "", and any other value is trimmed.
        return wert == null ? "" : wert.trim();
    }
}
