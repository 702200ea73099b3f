/*
 * Tests Einstellungen. It checks how the source list is read from text, arrays, lists and maps. It
 * checks how unique sources come from either the single shared mailbox or the list. It checks that
 * pruefen reports every problem at once instead of stopping at the first.
 */
package de.fensavia.starface.m365kontakte.kern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

class EinstellungenTest {

    /**
     * A minimal valid connection code, so that the first pruefen call has nothing to report.
     */
    private static final String CODE =
            VerbindungscodeTest.code("{\"tenant\":\"t\",\"client\":\"c\",\"secret\":\"s\"}");

    @Test
    void listeAusWertNimmtTextListenUndMaps() {
        // Text is split at semicolons, commas and line breaks; surrounding brackets, whitespace
        // and empty pieces are dropped.
        assertEquals(List.of("a@x.de", "b@x.de/Lieferanten", "c@x.de"),
                Einstellungen.listeAusWert("[a@x.de; b@x.de/Lieferanten,\n c@x.de, ]"));
        // Nested arrays are flattened and trimmed, and a map entry becomes mailbox/folder.
        assertEquals(List.of("a@x.de", "b@x.de", "c@x.de/Kunden"),
                Einstellungen.listeAusWert(List.of("a@x.de", new Object[]{" b@x.de "}, Map.of("c@x.de", "Kunden"))));
        assertEquals(List.of(), Einstellungen.listeAusWert(null));
    }

    @Test
    void quellenSindEindeutigUndDasEinzelnePostfachNurOhneListe() {
        Einstellungen e = new Einstellungen();
        e.gemeinsamesPostfach = "info@x.de";
        e.gemeinsamerOrdner = "Kontakte/Lieferanten";
        assertEquals("[info@x.de/Kontakte/Lieferanten]", e.quellen().toString());

        // The list replaces the single mailbox. Mailbox and folder compare without regard to case,
        // and the first spelling wins. Folder segments are trimmed and a trailing slash is
        // removed. A bare mailbox gets the folder Kontakte, and an entry without a mailbox is
        // dropped.
        e.gemeinsameQuellen = List.of("a@x.de", "A@X.DE/kontakte", "a@x.de / Kunden / Nord /", "/ohne");
        assertEquals("[a@x.de/Kontakte, a@x.de/Kunden/Nord]", e.quellen().toString());
    }

    @Test
    void pruefenMeldetJedesProblem() {
        Einstellungen e = new Einstellungen();
        e.verbindungscode = CODE;
        assertEquals(List.of(), e.pruefen());

        e.verbindungscode = "";
        e.lizenzschluessel = "kein schlüssel";
        e.gemeinsameQuellen = List.of("info@firma/Kontakte");
        String alle = e.pruefen().stream().collect(Collectors.joining("\n"));
        assertTrue(alle.contains("Verbindungscode fehlt"), alle);
        assertTrue(alle.contains("Lizenzschlüssel hat ein ungültiges Format"), alle);
        assertTrue(alle.contains("„info@firma/Kontakte“: muss mit der E-Mail-Adresse"), alle);

        Einstellungen nichts = new Einstellungen();
        nichts.verbindungscode = CODE;
        nichts.persoenlicheKontakte = false;
        // Turning off personal contacts with no shared source leaves nothing to sync, and that
        // problem is reported first.
        assertTrue(nichts.pruefen().get(0).startsWith("Es ist nichts zum Abgleichen ausgewählt"));
    }
}
