/*
 * Runs RnM365KontakteAbgleich.execute end to end. Umgebung supplies the address books, a fresh
 * data folder per test and a resource folder. A GraphErsatz HTTPS server on loopback port 443
 * answers the Graph calls from a temporary JSON file. The server starts once for the class and
 * parses that file on every request, so each test only needs the file copied back from
 * /graph-test.json and a new Umgebung. Each test sets the public fields of the function, runs it
 * through ausfuehren and checks the bericht text and the resulting books.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsServer;
import ersatz.graph.GraphErsatz;
import ersatz.starface.Umgebung;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jeder Auftrag einmal durch execute, mit dem STARFACE-Ersatz, rnm365k.dat und dem Graph-Ersatz. */
class RnM365KontakteAbgleichTest {

    /**
     * The code is the prefix RNM365. followed by URL-safe Base64 of a JSON object with tenant,
     * client and secret. GraphErsatz.anmelden compares exactly these three values with the app
     * object of its data file, so every run that expects a sync depends on them matching
     * graph-test.json.
     */
    private static final String CODE = code("");
    private static Path graphDaten;
    private static HttpsServer graph;

    @TempDir
    File daten;

    private Umgebung umgebung;

    /**
     * zusatz is inserted just before the closing brace, so it must begin with a comma, as the
     * expiry variants below do; with an empty zusatz the object holds only the three login fields.
     */
    static String code(String zusatz) {
        return "RNM365." + Base64.getUrlEncoder().encodeToString(("{\"tenant\":\"test-mandant\","
                + "\"client\":\"test-app\",\"secret\":\"test-geheimnis\"" + zusatz + "}").getBytes(StandardCharsets.UTF_8));
    }

    @BeforeAll
    static void graphStarten() throws Exception {
        // GraphErsatz.starten loads its certificate from the store named by the
        // javax.net.ssl.trustStore property and binds loopback port 443. The test JVM therefore
        // needs that property set and the port free.
        graphDaten = Files.createTempFile("graph", ".json");
        graph = GraphErsatz.starten(graphDaten, 443);
    }

    @AfterAll
    static void graphBeenden() {
        graph.stop(0);
    }

    @BeforeEach
    void vorbereiten() throws Exception {
        try (InputStream in = getClass().getResourceAsStream("/graph-test.json")) {
            // REPLACE_EXISTING undoes edits made by graphAendern in an earlier test; no restart is
            // needed because the server rereads the file on each request.
            Files.copy(in, graphDaten, StandardCopyOption.REPLACE_EXISTING);
        }
        umgebung = umgebung(new File("target"));
    }

    private Umgebung umgebung(File ressourcen) throws Exception {
        return new Umgebung(daten, ressourcen, Path.of(getClass().getResource("/anlage-test.json").toURI()));
    }

    private RnM365KontakteAbgleich funktion(String quellen) {
        RnM365KontakteAbgleich f = new RnM365KontakteAbgleich();
        f.verbindungscode = CODE;
        f.gemeinsameQuellen = quellen;
        f.persoenlicheKontakte = false;
        return f;
    }

    private String ausfuehren(RnM365KontakteAbgleich f) throws Exception {
        f.execute(umgebung);
        return f.bericht;
    }

    /** Nachname und Telefon je Kontakt eines Buchs. */
    private List<String> buch(String name) {
        // Each entry is familyname, a space, then phone, mobile and homephone with no separator
        // between them. An expected value such as "… 0171 3" only comes out if the two unused
        // fields read as empty strings, because Java appends a null as the text null.
        return umgebung.adressbuecher().get(name).stream()
                .map(k -> k.get("familyname") + " " + k.get("phone") + k.get("mobile") + k.get("homephone")).toList();
    }

    private void graphAendern(String von, String nach) throws Exception {
        String alt = Files.readString(graphDaten);
        // The presence is checked first because String.replace silently changes nothing when the
        // text is absent, and a later assertion would then fail for the wrong reason; every
        // occurrence gets replaced.
        assertTrue(alt.contains(von), von);
        Files.writeString(graphDaten, alt.replace(von, nach));
    }

    @Test
    void zentralerAbgleichUndDanachNurDieAenderungen() throws Exception {
        RnM365KontakteAbgleich f = funktion("info@firma.de");
        f.unterordner = true;
        String bericht = ausfuehren(f);
        assertTrue(bericht.contains("zentral-info@firma.de-kontakte: 1 neu, 0 geändert, 0 gelöscht, 0 unverändert, 1 ohne Telefonnummer übersprungen"), bericht);
        assertTrue(bericht.contains("zentral-info@firma.de-lieferanten: 1 neu"), bericht);
        assertEquals(List.of("Becker 030 1", "Krause 0171 3"), buch("zentral"));

        // Between the two runs, the first contact's number changes and a new contact is inserted
        // ahead of k2 in the same array. k3 is cut out. The second report must therefore show 1
        // new and 1 changed for kontakte and 1 deleted for lieferanten.
        graphAendern("\"030 1\"", "\"030 9\"");
        graphAendern("{\"id\": \"k2\"", "{\"id\": \"k5\", \"surname\": \"Zimmer\", \"businessPhones\": [\"069 5\"]}, {\"id\": \"k2\"");
        graphAendern("{\"id\": \"k3\", \"givenName\": \"Bernd\", \"surname\": \"Krause\", \"mobilePhone\": \"0171 3\"}", "");
        bericht = ausfuehren(f);
        assertTrue(bericht.contains("zentral-info@firma.de-kontakte: 1 neu, 1 geändert, 0 gelöscht"), bericht);
        assertTrue(bericht.contains("zentral-info@firma.de-lieferanten: 0 neu, 0 geändert, 1 gelöscht"), bericht);
        assertEquals(List.of("Becker 030 9", "Zimmer 069 5"), buch("zentral"));
    }

    @Test
    void persoenlicheKontakteJeBenutzerUndBenutzerOhnePostfach() throws Exception {
        RnM365KontakteAbgleich f = funktion(null);
        f.persoenlicheKontakte = true;
        String bericht = ausfuehren(f);
        assertTrue(bericht.contains("persoenlich-1: 1 neu"), bericht);
        assertTrue(bericht.contains("1 STARFACE-Benutzer ohne passendes Microsoft-365-Postfach"), bericht);
        assertEquals(List.of("Neumann 089 4"), buch("persönlich mmueller"));
        assertEquals(List.of(), buch("zentral"));
    }

    @Test
    void allesEntfernenLeertJedesBuchUndGleichtNichtAb() throws Exception {
        RnM365KontakteAbgleich f = funktion("info@firma.de");
        f.persoenlicheKontakte = true;
        ausfuehren(f);
        f.allesEntfernen = true;
        // The count of two is one contact from the shared source plus one in the personal book,
        // both from the first run. That sentence must open the report, and both books must end up
        // empty.
        assertTrue(ausfuehren(f).startsWith("2 übertragene Kontakte entfernt."));
        assertEquals(List.of(), buch("zentral"));
        assertEquals(List.of(), buch("persönlich mmueller"));
    }

    @Test
    void imHintergrundKehrtSofortZurueckUndGleichtDannAb() throws Exception {
        RnM365KontakteAbgleich f = funktion("info@firma.de");
        f.imHintergrund = true;
        // execute returns before any sync happens. The job queued in auftraege is waited on with
        // get(), and its result must carry the normal report.
        assertEquals("Abgleich im Hintergrund gestartet", ausfuehren(f));
        assertEquals(1, umgebung.auftraege().size());
        assertTrue(String.valueOf(umgebung.auftraege().get(0).get()).contains("zentral-info@firma.de-kontakte: 1 neu"));
        assertEquals(List.of("Becker 030 1"), buch("zentral"));
    }

    @Test
    void einstellungsfehlerWerdenGemeldetUndNichtsGeschrieben() throws Exception {
        RnM365KontakteAbgleich f = funktion("info@firma.de");
        f.verbindungscode = "";
        assertTrue(ausfuehren(f).startsWith("Der Verbindungscode fehlt."));
        assertEquals(List.of(), buch("zentral"));
        // No sources file may exist, so the check of the settings must happen before anything is
        // written to the data folder.
        assertFalse(new File(daten, "rn-m365k/quellen.txt").exists());
    }

    @Test
    void abgelaufenerVerbindungscodeWirdGemeldetUndNichtsAbgeglichen() throws Exception {
        RnM365KontakteAbgleich f = funktion("info@firma.de");
        f.verbindungscode = code(",\"ablauf\":\"2020-01-01\"");
        assertTrue(ausfuehren(f).contains("Der Verbindungscode ist am 01.01.2020 abgelaufen"));
        assertEquals(List.of(), buch("zentral"));
    }

    @Test
    void nachDemTestzeitraumLaeuftNichts() throws Exception {
        File ordner = new File(daten, "rn-m365k");
        ordner.mkdirs();
        Files.writeString(new File(ordner, "lizenz.txt").toPath(),
                "{\"testBeginn\":\"" + Instant.now().minus(8, ChronoUnit.DAYS) + "\"}");
        assertTrue(ausfuehren(funktion("info@firma.de")).contains("Testzeitraum ist abgelaufen"));
        assertEquals(List.of(), buch("zentral"));
    }

    @Test
    void nichtMehrEingestellteQuelleWirdGeleert() throws Exception {
        ausfuehren(funktion("info@firma.de; info@firma.de/Lieferanten"));
        assertEquals(2, buch("zentral").size());
        String bericht = ausfuehren(funktion("info@firma.de/Lieferanten"));
        assertTrue(bericht.contains("1 Kontakte aus „zentral-info@firma.de-kontakte“ entfernt"), bericht);
        assertEquals(List.of("Krause 0171 3"), buch("zentral"));
    }

    @Test
    void fehlendeBibliothekWirdGemeldet(@TempDir File leer) throws Exception {
        umgebung = umgebung(leer);
        assertTrue(ausfuehren(funktion("info@firma.de")).startsWith("Bibliothek rnm365k.dat nicht gefunden"));
    }

    @Test
    void neueBibliothekWaehrendEinesLaufs(@TempDir File ressourcen) throws Exception {
        File datei = new File(ressourcen, "rnm365k.dat");
        Files.copy(Path.of("target/rnm365k.dat"), datei.toPath());
        umgebung = umgebung(ressourcen);
        RnM365KontakteAbgleich f = funktion("info@firma.de");
        // An expiry 10 days ahead makes the run print a line starting with WARN, which is the hook
        // the overridden println below reacts to.
        f.verbindungscode = code(",\"ablauf\":\"" + LocalDate.now().plusDays(10) + "\"");
        // Beim Ablaufhinweis des Laufs wird die Bibliothek erneuert und die Funktion noch einmal aufgerufen.
        String[] zweiter = {null};
        PrintStream konsole = System.out;
        System.setOut(new PrintStream(konsole, true) {
            @Override
            public void println(String zeile) {
                super.println(zeile);
                // null means no nested call has happened yet. zweiter[0] is set to an empty string
                // before the nested call, so WARN lines printed by the nested run itself cannot
                // start a third run.
                if (zweiter[0] != null || !zeile.startsWith("WARN")) return;
                zweiter[0] = "";
                // Moving the modification time 2000 ms forward makes the library file look newer
                // than it was when the running sync began.
                datei.setLastModified(datei.lastModified() + 2000);
                try {
                    zweiter[0] = ausfuehren(funktion("info@firma.de"));
                } catch (Exception e) {
                    zweiter[0] = e.toString();
                }
            }
        });
        try {
            String bericht = ausfuehren(f);
            // The nested call must be refused while the outer run is active, even though the
            // library looks renewed. The outer run must still finish its sync.
            assertEquals("Abgleich läuft bereits", zweiter[0]);
            assertTrue(bericht.contains("zentral-info@firma.de-kontakte: 1 neu"), bericht);
        } finally {
            System.setOut(konsole);
        }
    }

    @Test
    void zweiterAufrufWaehrendEinesLaufs() throws Exception {
        File ordner = new File(daten, "rn-m365k");
        ordner.mkdirs();
        // The exclusive lock on rn-m365k/lauf.sperre in the data folder is held for the whole call
        // and released by try-with-resources. While it is held, execute must answer at once with
        // the running-sync message.
        try (FileChannel kanal = FileChannel.open(new File(ordner, "lauf.sperre").toPath(),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
             var sperre = kanal.lock()) {
            assertEquals("Abgleich läuft bereits", ausfuehren(funktion("info@firma.de")));
        }
    }
}
