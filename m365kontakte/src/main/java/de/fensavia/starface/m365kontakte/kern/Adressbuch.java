package de.fensavia.starface.m365kontakte.kern;

import java.util.List;

/**
 * Abstraktion über ein Kontakt-Ziel, in das der Abgleich schreibt.
 */
public interface Adressbuch {

    /**
     * graphId ties an entry to its Microsoft 365 contact; pruefsumme is compared with
     * Kontakt.pruefsumme() to detect changes.
     */
    final class Eintrag {
        public final String zielId;
        public final String graphId;
        public final String pruefsumme;

        public Eintrag(String zielId, String graphId, String pruefsumme) {
            this.zielId = zielId;
            this.graphId = graphId;
            this.pruefsumme = pruefsumme;
        }
    }

    String bezeichnung();

    /** Alle Einträge, die dieses Programm angelegt hat. */
    List<Eintrag> eigeneEintraege() throws Exception;

    /**
     * Abgleich ignores the returned value.
     */
    String anlegen(Kontakt kontakt, String pruefsumme) throws Exception;

    void aendern(String zielId, Kontakt kontakt, String pruefsumme) throws Exception;

    void loeschen(String zielId) throws Exception;
}
