/*
 * Checks that StarfaceAdressbuch keeps both the STARFACE contact and its own mapping entry when
 * the contact service fails, and that deleting a contact that is already gone simply drops the
 * entry. Dienst wraps the KontaktDienst bean from the Spring context of Umgebung and forwards
 * every call, but getContact and deleteContact throw IllegalStateException while gestoert is set.
 * The test creates one contact and switches the failure on, expecting aendern and loeschen to
 * throw. It then switches the failure off and checks that the entry and the zentral book are
 * unchanged.
 */
package de.fensavia.starface.m365kontakte.starface;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.starface.pbx.common.model.OrderDirection;
import com.starface.pbx.contact.model.Contact;
import com.starface.pbx.contact.model.ContactOrderBy;
import com.starface.pbx.contact.model.ContactScheme;
import com.starface.pbx.contact.model.ContactSearchResult;
import com.starface.pbx.contact.model.CreateContact;
import de.fensavia.starface.m365kontakte.kern.Kontakt;
import ersatz.starface.KontaktDienst;
import ersatz.starface.Umgebung;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StarfaceAdressbuchTest {

    /** Kontaktdienst des STARFACE-Ersatzes, dessen getContact und deleteContact scheitern, solange gestoert gilt. */
    public static final class Dienst {
        private final KontaktDienst echt;
        /**
         * Package-private so the test can flip it between calls on the same thread; getScheme,
         * createContact and getContacts ignore it and keep working while it is true.
         */
        boolean gestoert;

        Dienst(KontaktDienst echt) {
            this.echt = echt;
        }

        public ContactScheme getScheme(UUID b) {
            return echt.getScheme(b);
        }

        public String createContact(UUID b, CreateContact k) {
            return echt.createContact(b, k);
        }

        public ContactSearchResult getContacts(UUID b, String o, String s, ContactOrderBy r, OrderDirection d, int von, int anzahl) {
            return echt.getContacts(b, o, s, r, d, von, anzahl);
        }

        public Contact getContact(UUID b, String id) {
            if (gestoert) throw new IllegalStateException("Kontaktdienst nicht erreichbar");
            return echt.getContact(b, id);
        }

        public void deleteContact(UUID b, String id) {
            if (gestoert) throw new IllegalStateException("Kontaktdienst nicht erreichbar");
            echt.deleteContact(b, id);
        }
    }

    private static Kontakt kontakt(String telefon) {
        return new Kontakt("g1", null, "Anna", "Becker", null, null, null, List.of(telefon), null, null, null, null);
    }

    @Test
    void dienstfehlerLassenKontaktUndZuordnungStehen(@TempDir File daten) throws Exception {
        Umgebung umgebung = new Umgebung(daten, daten, Path.of("../stubs/starface-anlage.json"));
        Dienst dienst = new Dienst((KontaktDienst) umgebung.springApplicationContext().getBean("contactServiceImpl"));
        // The address book gets the wrapper, not the bean, so every failure switched on through
        // gestoert reaches it.
        StarfaceAdressbuch buch = new StarfaceAdressbuch(dienst, UUID.randomUUID(), KontaktDienst.ZENTRAL, "test",
                new StarfaceSpeicher(umgebung));
        String id = buch.anlegen(kontakt("030 1"), "p1");

        dienst.gestoert = true;
        assertThrows(IllegalStateException.class, () -> buch.aendern(id, kontakt("030 2"), "p2"));
        assertThrows(IllegalStateException.class, () -> buch.loeschen(id));
        dienst.gestoert = false;
        // zielId and pruefsumme are joined into one string. After the failed aendern with p2, the
        // entry must still point at id with the checksum p1 that anlegen stored.
        assertEquals(id + " p1", buch.eigeneEintraege().get(0).zielId + " " + buch.eigeneEintraege().get(0).pruefsumme);
        assertEquals(1, umgebung.adressbuecher().get("zentral").size());

        // Ein von Hand gelöschter Kontakt verlässt die Zuordnung ohne Fehler.
        dienst.deleteContact(null, id);
        // Not wrapped in assertThrows: the test fails if loeschen throws for an id whose contact
        // no longer exists.
        buch.loeschen(id);
        assertEquals(List.of(), buch.eigeneEintraege());
    }
}
