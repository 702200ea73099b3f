/*
 * Tests Kontakt. Its checksum must ignore padding and blank values yet change with every
 * transferred field. The display name falls back from name to first name, company, first e-mail
 * and finally a fixed placeholder.
 */
package de.fensavia.starface.m365kontakte.kern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

class KontaktTest {

    private static Kontakt kontakt(String name, String vorname, String firma, List<String> mails, String telefon,
                                   Kontakt.Adresse adresse) {
        // Fills only the fields these tests vary; every other constructor argument stays null.
        return new Kontakt("g1", name, vorname, null, firma, null, null,
                telefon == null ? null : List.of(telefon), null, null, mails, adresse);
    }

    @Test
    void pruefsummeAendertSichMitJedemUebertragenenFeld() {
        String basis = kontakt("A", null, null, List.of(), "1", null).pruefsumme();
        // Padding, empty strings, blank mails and an address with only blank parts give the same
        // checksum as leaving them out.
        assertEquals(basis, kontakt(" A ", "", null, List.of(" "), "1", new Kontakt.Adresse("", null, " ", null, null)).pruefsumme());
        assertNotEquals(basis, kontakt("A", null, null, List.of(), "2", null).pruefsumme());
        assertNotEquals(basis, kontakt("A", null, "F", List.of(), "1", null).pruefsumme());
        assertNotEquals(basis, kontakt("A", null, null, List.of(), "1", new Kontakt.Adresse(null, null, "Ort", null, null)).pruefsumme());
    }

    @Test
    void nameFaelltVonAnzeigenameBisPlatzhalterZurueck() {
        assertEquals("A", kontakt("A", "Eva", "F", List.of(), null, null).name());
        assertEquals("Eva", kontakt(null, "Eva", "F", List.of(), null, null).name());
        assertEquals("F", kontakt(null, null, "F", List.of("m@x.de"), null, null).name());
        // The first mail is trimmed before it is used as the name.
        assertEquals("m@x.de", kontakt(null, null, null, List.of(" m@x.de", "m@x.de"), null, null).name());
        assertEquals("(ohne Namen)", kontakt(null, null, null, null, null, null).name());
        // A phone made only of whitespace does not count as a phone number.
        assertFalse(kontakt("A", null, null, null, " ", null).hatTelefonnummer());
        assertTrue(kontakt("A", null, null, null, "1", null).hatTelefonnummer());
    }
}
