/*
 * Tests GraphClient against a fake HttpZugang. Sign-in requests to the tenant's Microsoft login
 * endpoint return numbered tokens. Every other request is logged as the Authorization header plus
 * the URL-decoded address and answered by the test's function. This lets each test match on the
 * token used and on filter or paging parameters. The tests cover token renewal after a 401, the
 * user lookup fallback after a 404 with OData quote escaping, and a full resync after a 410 on an
 * expired delta link.
 */
package de.fensavia.starface.m365kontakte.kern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import org.junit.jupiter.api.Test;

class GraphClientTest {

    private final List<String> anfragen = new ArrayList<>();
    /**
     * Counts sign-ins and also numbers the tokens, so the first token is t1.
     */
    private int tokens;

    /** Die Anmeldung gibt Token t1, t2, …; alle anderen Anfragen beantwortet die Funktion. */
    private GraphClient client(Function<String, HttpZugang.Antwort> graph) {
        Verbindungscode code = Verbindungscode.parsen(
                VerbindungscodeTest.code("{\"tenant\":\"t\",\"client\":\"c\",\"secret\":\"s\"}"));
        return new GraphClient(code, (methode, url, kopf, inhalt) -> {
            if (url.startsWith("https://login.microsoftonline.com/t/")) {
                return new HttpZugang.Antwort(200, "{\"access_token\":\"t" + (++tokens) + "\"}", -1);
            }
            // Decoding the URL lets assertions compare filters and paging tokens as readable text.
            String anfrage = kopf.get("Authorization") + " " + URLDecoder.decode(url, StandardCharsets.UTF_8);
            anfragen.add(anfrage);
            return graph.apply(anfrage);
        }, new TestProtokoll());
    }

    private static HttpZugang.Antwort antwort(int status, String text) {
        return new HttpZugang.Antwort(status, text, -1);
    }

    @Test
    void ein401ErneuertDasTokenGenauEinmal() throws Exception {
        // Only t1 is refused, so the client signs in once more, retries with t2 and succeeds,
        // which makes exactly two sign-ins.
        GraphClient g = client(a -> a.startsWith("Bearer t1 ") ? antwort(401, "") : antwort(200, "{\"id\":\"u1\"}"));
        assertEquals("u1", g.benutzerId("info@firma.de"));
        assertEquals(2, tokens);

        // When every answer is 401, the retry fails as well and the status surfaces as GraphFehler
        // instead of further sign-ins.
        GraphClient immer401 = client(a -> antwort(401, "{\"error\":{\"code\":\"InvalidAuthenticationToken\"}}"));
        GraphClient.GraphFehler f = assertThrows(
                GraphClient.GraphFehler.class, () -> immer401.benutzerId("info@firma.de"));
        assertEquals(401, f.status);
    }

    @Test
    void ein404SuchtNachMailUndProxyadresse() throws Exception {
        // The direct lookup answers 404, so the client falls back to a $filter query. There the
        // apostrophe in the address is doubled, as OData string literals require. An empty value
        // list gives null.
        GraphClient g = client(a -> a.contains("$filter=")
                ? antwort(200, a.contains("o''brien@firma.de") ? "{\"value\":[{\"id\":\"u7\"}]}" : "{\"value\":[]}")
                : antwort(404, "{\"error\":{\"code\":\"Request_ResourceNotFound\"}}"));
        assertEquals("u7", g.benutzerId("o'brien@firma.de"));
        assertTrue(anfragen.get(1).contains("mail eq 'o''brien@firma.de' or proxyAddresses/any(p:p eq 'smtp:o''brien@firma.de')"),
                anfragen.get(1));
        assertNull(g.benutzerId("niemand@firma.de"));
    }

    @Test
    void ein410AufDemDeltaLinkFuehrtZumVollstaendigenAbruf() throws Exception {
        String alt = GraphClient.GRAPH + "/users/u1/contactFolders/f1/contacts/delta?$deltatoken=alt";
        // After the 410 the client starts a fresh delta query, follows nextLink to the page with
        // skiptoken 2, and keeps that page's deltaLink.
        GraphClient g = client(a -> {
            if (a.contains("deltatoken=alt")) return antwort(410, "{\"error\":{\"code\":\"syncStateNotFound\"}}");
            if (a.contains("$skiptoken=2")) {
                return antwort(200, "{\"value\":[{\"id\":\"k2\",\"@removed\":{\"reason\":\"deleted\"}}],"
                        + "\"@odata.deltaLink\":\"" + GraphClient.GRAPH + "/neu\"}");
            }
            return antwort(200, "{\"value\":[{\"id\":\"k1\",\"surname\":\"Becker\"}],"
                    + "\"@odata.nextLink\":\"" + GraphClient.GRAPH + "/users/u1/contactFolders/f1/contacts/delta?$skiptoken=2\"}");
        });
        DeltaErgebnis d = g.delta("u1", "f1", alt);
        // Set because the restart listed the whole folder anew, not just changes since the old
        // link.
        assertTrue(d.vollstaendig);
        assertEquals("k1", d.geaendert.get(0).graphId());
        // An item marked @removed goes to entfernt, not to geaendert.
        assertEquals(List.of("k2"), d.entfernt);
        assertEquals(GraphClient.GRAPH + "/neu", d.neuerDeltaLink);
        // The second request is the fresh query with a $select list rather than the stale link.
        assertTrue(anfragen.get(1).contains("/users/u1/contactFolders/f1/contacts/delta?$select=id,"), anfragen.get(1));
    }
}
