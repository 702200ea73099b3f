/*
 * Tests Abgleich, which applies a delta of Microsoft 365 contacts to an address book, against an
 * in-memory Buch that logs every call. Each test runs ausfuehren once or twice and checks the
 * counters in Abgleich.Ergebnis and the exact call log. The cases are creation, change, skipping
 * contacts without a phone number, deletion on removal and on a full sync, cleanup of duplicates,
 * and carrying on after a failed create. The shared abgleich is built with true; as the second
 * test shows, that flag makes contacts without a phone number be skipped and their existing
 * entries removed.
 */
package de.fensavia.starface.m365kontakte.kern;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class AbgleichTest {

    /** Adressbuch im Speicher; Ziel-IDs z1, z2, … */
    static class Buch implements Adressbuch {
        final List<Eintrag> eintraege = new ArrayList<>();
        final List<String> aufrufe = new ArrayList<>();

        @Override
        public String bezeichnung() {
            return "buch";
        }

        @Override
        public List<Eintrag> eigeneEintraege() {
            // Returns a copy, so deletions made during an ausfuehren run do not alter the list
            // that Abgleich is walking.
            return new ArrayList<>(eintraege);
        }

        @Override
        public String anlegen(Kontakt kontakt, String pruefsumme) {
            String id = "z" + (aufrufe.size() + 1);
            eintraege.add(new Eintrag(id, kontakt.graphId(), pruefsumme));
            aufrufe.add("anlegen " + kontakt.graphId());
            return id;
        }

        @Override
        public void aendern(String zielId, Kontakt kontakt, String pruefsumme) {
            // Replaces the entry with the same target ID, keeping the ID, and appends the new
            // entry at the end of the list.
            eintraege.removeIf(e -> e.zielId.equals(zielId));
            eintraege.add(new Eintrag(zielId, kontakt.graphId(), pruefsumme));
            aufrufe.add("aendern " + zielId);
        }

        @Override
        public void loeschen(String zielId) {
            eintraege.removeIf(e -> e.zielId.equals(zielId));
            aufrufe.add("loeschen " + zielId);
        }
    }

    static Kontakt kontakt(String id, String nachname, String telefon) {
        // Builds the contact through the Graph JSON path; a null phone leaves out businessPhones
        // entirely. Values are spliced into the JSON unescaped, so test names must not contain
        // quotes.
        return Kontakt.ausGraph(Json.objekt("{\"id\":\"" + id + "\",\"surname\":\"" + nachname + "\""
                + (telefon == null ? "" : ",\"businessPhones\":[\"" + telefon + "\"]") + "}"));
    }

    static DeltaErgebnis delta(boolean vollstaendig, List<Kontakt> geaendert, String... entfernt) {
        // vollstaendig marks a full sync, in which entries whose contact is missing from geaendert
        // get deleted; the "link" argument stays fixed in these tests.
        DeltaErgebnis d = new DeltaErgebnis(vollstaendig, "link");
        d.geaendert.addAll(geaendert);
        d.entfernt.addAll(List.of(entfernt));
        return d;
    }

    private final Abgleich abgleich = new Abgleich(true, new TestProtokoll());

    @Test
    void legtAnAendertUndLaesstUnveraendertes() throws Exception {
        Buch buch = new Buch();
        Abgleich.Ergebnis erst = abgleich.ausfuehren(delta(true, List.of(
                kontakt("g1", "Becker", "030 1"), kontakt("g2", "Krause", "040 2"))), buch);
        assertEquals(2, erst.angelegt);

        // Only g1's phone differs, so its checksum changes and z1 is changed. g2's checksum
        // matches, so it counts as unchanged and makes no call.
        Abgleich.Ergebnis dann = abgleich.ausfuehren(delta(false, List.of(
                kontakt("g1", "Becker", "030 9"), kontakt("g2", "Krause", "040 2"))), buch);
        assertEquals(1, dann.geaendert);
        assertEquals(1, dann.unveraendert);
        assertEquals(List.of("anlegen g1", "anlegen g2", "aendern z1"), buch.aufrufe);
    }

    @Test
    void ohneTelefonnummerUeberspringenUndVorhandenesEntfernen() throws Exception {
        Buch buch = new Buch();
        abgleich.ausfuehren(delta(false, List.of(kontakt("g1", "Becker", "030 1"))), buch);
        // g1 now has no phone, so it is skipped and its entry from the first run deleted; g2 has
        // no entry and is only skipped.
        Abgleich.Ergebnis e = abgleich.ausfuehren(delta(false, List.of(
                kontakt("g1", "Becker", null), kontakt("g2", "Krause", null))), buch);
        assertEquals(2, e.uebersprungen);
        assertEquals(1, e.geloescht);
        assertEquals(0, buch.eintraege.size());

        Buch alle = new Buch();
        // With false, a contact without a phone number is still created.
        assertEquals(1, new Abgleich(false, new TestProtokoll())
                .ausfuehren(delta(false, List.of(kontakt("g2", "Krause", null))), alle).angelegt);
    }

    @Test
    void loeschtEntfernteUndBeimVollabgleichFehlende() throws Exception {
        Buch buch = new Buch();
        abgleich.ausfuehren(delta(false, List.of(kontakt("g1", "A", "1"), kontakt("g2", "B", "2"),
                kontakt("g3", "C", "3"))), buch);

        // Removing g1 deletes its entry. g9 was never synced and is ignored without being counted.
        Abgleich.Ergebnis teil = abgleich.ausfuehren(delta(false, List.of(), "g1", "g9"), buch);
        assertEquals(1, teil.geloescht);

        // The full sync lists only g2, so g3, which is absent from it, is deleted and g2 is left
        // unchanged.
        Abgleich.Ergebnis voll = abgleich.ausfuehren(delta(true, List.of(kontakt("g2", "B", "2"))), buch);
        assertEquals(1, voll.geloescht);
        assertEquals(1, voll.unveraendert);
        assertEquals(List.of("g2"), buch.eintraege.stream().map(x -> x.graphId).toList());
    }

    @Test
    void doppelteEintraegeWerdenBereinigt() throws Exception {
        Buch buch = new Buch();
        Kontakt k = kontakt("g1", "A", "1");
        // Two targets carry the same Graph ID and checksum: z7, listed first, is kept and only z8
        // is deleted.
        buch.eintraege.add(new Adressbuch.Eintrag("z7", "g1", k.pruefsumme()));
        buch.eintraege.add(new Adressbuch.Eintrag("z8", "g1", k.pruefsumme()));
        Abgleich.Ergebnis e = abgleich.ausfuehren(delta(false, List.of(k)), buch);
        assertEquals(1, e.geloescht);
        assertEquals(1, e.unveraendert);
        assertEquals(List.of("loeschen z8"), buch.aufrufe);
    }

    @Test
    void fehlerBeimAnlegenWirdGezaehltUndDerRestLaeuftWeiter() throws Exception {
        // anlegen fails only for g1. The failure is counted, its text is the contact name, a colon
        // and the exception message, and g2 is still created.
        Buch buch = new Buch() {
            @Override
            public String anlegen(Kontakt kontakt, String pruefsumme) {
                if (kontakt.graphId().equals("g1")) throw new IllegalStateException("voll");
                return super.anlegen(kontakt, pruefsumme);
            }
        };
        Abgleich.Ergebnis e = abgleich.ausfuehren(delta(false, List.of(kontakt("g1", "A", "1"), kontakt("g2", "B", "2"))), buch);
        assertEquals(1, e.fehler);
        assertEquals(1, e.angelegt);
        assertEquals(List.of("A: voll"), e.fehlerTexte);
    }
}
