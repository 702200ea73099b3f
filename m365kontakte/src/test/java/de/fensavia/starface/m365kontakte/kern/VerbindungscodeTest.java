/*
 * Tests Verbindungscode.parsen and the expiry checks with codes built by code, a helper other
 * tests also use to make valid codes.
 */
package de.fensavia.starface.m365kontakte.kern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Base64;
import org.junit.jupiter.api.Test;

class VerbindungscodeTest {

    static String code(String json) {
        // Encodes without '=' padding, so every code built here also checks that parsen accepts
        // unpadded input.
        return "RNM365." + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void liestTenantClientUndSecret() {
        // Surrounding spaces are trimmed, and "+" and "/" in the secret survive because they sit
        // inside the JSON, not in the Base64 text.
        Verbindungscode c = Verbindungscode.parsen(" " + code("{\"tenant\":\"t1\",\"client\":\"c1\",\"secret\":\"s+/1\"}") + " ");
        assertEquals("t1", c.tenant());
        assertEquals("c1", c.client());
        assertEquals("s+/1", c.secret());
        assertNull(c.ablaufHinweis(LocalDate.of(2030, 1, 1)));
        assertFalse(c.abgelaufen(LocalDate.of(2030, 1, 1)));
    }

    @Test
    void meldetJedenFehlerVerstaendlich() {
        assertTrue(fehler("").contains("fehlt"));
        assertTrue(fehler("abc").contains("RNM365."));
        // Characters outside the Base64 alphabet, a missing secret and an unparsable expiry all
        // give the same "damaged" message.
        assertTrue(fehler("RNM365.%%%").contains("beschädigt"));
        assertTrue(fehler(code("{\"tenant\":\"t\",\"client\":\"c\"}")).contains("beschädigt"));
        assertTrue(fehler(code("{\"tenant\":\"t\",\"client\":\"c\",\"secret\":\"s\",\"ablauf\":\"morgen\"}")).contains("beschädigt"));
    }

    private static String fehler(String text) {
        return assertThrows(IllegalArgumentException.class, () -> Verbindungscode.parsen(text)).getMessage();
    }

    @Test
    void hinweisAbDreissigTagenVorDemAblaufUndEndeDanach() {
        Verbindungscode c = Verbindungscode.parsen(code("{\"tenant\":\"t\",\"client\":\"c\",\"secret\":\"s\",\"ablauf\":\"2027-03-31\"}"));
        // 31 days before the last valid day there is no notice; 30 days before, the notice says it
        // will expire.
        assertNull(c.ablaufHinweis(LocalDate.of(2027, 2, 28)));
        assertTrue(c.ablaufHinweis(LocalDate.of(2027, 3, 1)).contains("läuft am 31.03.2027 ab"));
        // The last valid day still counts as valid; on the next day the code is expired and the
        // notice switches to the past tense.
        assertFalse(c.abgelaufen(LocalDate.of(2027, 3, 31)));
        assertTrue(c.abgelaufen(LocalDate.of(2027, 4, 1)));
        assertTrue(c.ablaufHinweis(LocalDate.of(2027, 4, 1)).contains("am 31.03.2027 abgelaufen"));
    }
}
