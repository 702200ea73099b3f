/*
 * Applies one Microsoft 365 delta to an address book and tallies the outcome in an Ergebnis.
 * ausfuehren indexes the target's own entries by Graph ID. It then creates, updates or skips each
 * changed contact, deletes removed IDs, and on a full sync also deletes entries without a
 * counterpart. Each delete goes through loeschen, so a failed write is counted and logged while
 * the run continues.
 */
package de.fensavia.starface.m365kontakte.kern;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Führt ein Delta-Ergebnis gegen das lokale Adressbuch aus: neue Kontakte
 * anlegen, geänderte aktualisieren, gelöschte entfernen.
 */
public final class Abgleich {

    /**
     * A contact that is skipped for lacking a number and whose old entry is deleted raises both
     * uebersprungen and geloescht.
     */
    public static final class Ergebnis {
        public final String ziel;
        public int angelegt, geaendert, geloescht, unveraendert, uebersprungen, fehler;
        public final List<String> fehlerTexte = new ArrayList<>();

        Ergebnis(String ziel) {
            this.ziel = ziel;
        }

        /**
         * Counts every error but keeps only the first ten texts, so 50 failures give fehler=50
         * with ten messages.
         */
        void fehler(String text) {
            this.fehler++;
            if (this.fehlerTexte.size() < 10) this.fehlerTexte.add(text);
        }

        @Override
        public String toString() {
            return ziel + ": " + angelegt + " neu, " + geaendert + " geändert, "
                    + geloescht + " gelöscht, " + unveraendert + " unverändert"
                    + (uebersprungen > 0 ? ", " + uebersprungen + " ohne Telefonnummer übersprungen" : "")
                    + (fehler > 0 ? ", " + fehler + " Fehler" : "");
        }
    }

    private final boolean ohneTelefonUeberspringen;
    private final Protokoll protokoll;

    public Abgleich(boolean ohneTelefonUeberspringen, Protokoll protokoll) {
        this.ohneTelefonUeberspringen = ohneTelefonUeberspringen;
        this.protokoll = protokoll;
    }

    /**
     * @param delta  Änderungen aus Microsoft 365
     * @param ziel   Adressbuch, in das geschrieben wird
     */
    public Ergebnis ausfuehren(DeltaErgebnis delta, Adressbuch ziel) throws Exception {
        Ergebnis erg = new Ergebnis(ziel.bezeichnung());

        // Eigene Einträge im Adressbuch nach Graph-ID indizieren. Doppelte
        // Graph-IDs werden hier bereinigt.
        Map<String, Adressbuch.Eintrag> eigene = new HashMap<>();
        // A failure of eigeneEintraege escapes ausfuehren. The first entry seen for a Graph ID is
        // kept, and each later one with that ID is deleted.
        for (Adressbuch.Eintrag eintrag : ziel.eigeneEintraege()) {
            // Entries without a Graph ID are never indexed, so no step, the full sync included,
            // touches them.
            if (eintrag.graphId == null || eintrag.graphId.isEmpty()) continue;
            if (eigene.containsKey(eintrag.graphId)) {
                loeschen(ziel, eintrag, erg, "doppelt");
            } else {
                eigene.put(eintrag.graphId, eintrag);
            }
        }

        // Holds every changed ID, skipped ones too, so the later loops don't delete an entry that
        // this run kept or already removed.
        Set<String> vorhandenInM365 = new HashSet<>();

        // Neue und geänderte Kontakte
        for (Kontakt kontakt : delta.geaendert) {
            if (kontakt.graphId() == null) continue;
            vorhandenInM365.add(kontakt.graphId());
            Adressbuch.Eintrag vorhanden = eigene.get(kontakt.graphId());

            // The skipped ID stays in vorhandenInM365, so the full-sync loop won't delete its
            // entry a second time.
            if (ohneTelefonUeberspringen && !kontakt.hatTelefonnummer()) {
                erg.uebersprungen++;
                // Kontakt ohne Rufnummer nicht ins Telefonbuch — ein vorhandener
                // Eintrag wird wieder entfernt.
                if (vorhanden != null) loeschen(ziel, vorhanden, erg, "keine Telefonnummer mehr");
                continue;
            }
            String pruefsumme = kontakt.pruefsumme();
            try {
                if (vorhanden == null) {
                    ziel.anlegen(kontakt, pruefsumme);
                    erg.angelegt++;
                } else if (!pruefsumme.equals(vorhanden.pruefsumme)) {
                    ziel.aendern(vorhanden.zielId, kontakt, pruefsumme);
                    erg.geaendert++;
                } else {
                    erg.unveraendert++;
                }
            } catch (Exception e) {
                erg.fehler(kontakt.name() + ": " + e.getMessage());
                protokoll.fehler("Kontakt „" + kontakt.name() + "“ (" + ziel.bezeichnung()
                        + ") nicht übertragen", e);
            }
        }

        // Gelöschte Kontakte
        for (String graphId : delta.entfernt) {
            Adressbuch.Eintrag vorhanden = eigene.get(graphId);
            // An ID listed as both changed and removed counts as present, so the changed version
            // wins.
            if (vorhanden != null && !vorhandenInM365.contains(graphId)) {
                loeschen(ziel, vorhanden, erg, "in Microsoft 365 gelöscht");
            }
        }

        // Vollabgleich: Einträge ohne Gegenstück in Microsoft 365 entfernen.
        if (delta.vollstaendig) {
            for (Adressbuch.Eintrag vorhanden : eigene.values()) {
                if (vorhandenInM365.contains(vorhanden.graphId)) continue;
                // Removed IDs were handled by the previous loop and are skipped here so they
                // aren't deleted twice.
                if (delta.entfernt.contains(vorhanden.graphId)) continue;
                loeschen(ziel, vorhanden, erg, "nicht mehr in Microsoft 365");
            }
        }
        return erg;
    }

    /**
     * On failure nothing counts as deleted, and the reason goes into the error text and the log.
     */
    private void loeschen(Adressbuch ziel, Adressbuch.Eintrag eintrag, Ergebnis erg, String grund) {
        try {
            ziel.loeschen(eintrag.zielId);
            erg.geloescht++;
        } catch (Exception e) {
            erg.fehler("Löschen " + eintrag.zielId + " (" + grund + "): " + e.getMessage());
            protokoll.fehler("Eintrag " + eintrag.zielId + " (" + ziel.bezeichnung() + ") nicht gelöscht", e);
        }
    }
}
