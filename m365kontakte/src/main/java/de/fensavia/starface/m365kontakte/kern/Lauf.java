package de.fensavia.starface.m365kontakte.kern;

import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Der gesamte Abgleich, einmal von Quelle bis Ziel:
 *
 * <ol>
 *   <li>Lizenz prüfen</li>
 *   <li>Verbindungscode auswerten</li>
 *   <li>Graph-Änderungen je eingestellter Quelle holen und in STARFACE-Adressbücher übernehmen</li>
 *   <li>nur bei vollständig fehlerfreiem Lauf nicht mehr eingestellte Quellen aufräumen</li>
 * </ol>
 *
 * Persistenz läuft über den {@link Speicher}: das Adressbuch-Register, die Delta-Links je
 * Zielbuch und der Lizenzzustand.
 */
public final class Lauf {

    /** Speicher-Schlüssel für den Lizenzzustand. */
    private static final String SPEICHER_LIZENZ = "lizenz";
    /** Speicher-Schlüssel für das Adressbuch-Register. */
    static final String SPEICHER_QUELLEN = "quellen";
    /** Zugang zur STARFACE-Anlage. */
    public interface Anlage {

        /** Kennung dieser Anlage. */
        AnlagenKennung kennung();

        /** Zentrales Adressbuch zur Bezeichnung. */
        Adressbuch zentralesAdressbuch(String bezeichnung);

        /** Persönliches Adressbuch eines Benutzers zur Bezeichnung. */
        Adressbuch persoenlichesAdressbuch(Benutzer benutzer, String bezeichnung);

        /** Alle STARFACE-Benutzer mit ihrer E-Mail-Adresse. */
        List<Benutzer> benutzer() throws Exception;
    }

    /** Kennungen eines STARFACE-Benutzers, genug um ein persönliches Adressbuch anzulegen. */
    public static final class Benutzer {
        public final String starfaceId;
        public final String email;

        public Benutzer(String starfaceId, String email) {
            this.starfaceId = starfaceId;
            this.email = email;
        }
    }

    /** Ergebnis eines Laufs: Meldungen und Abgleichergebnisse. */
    public static final class Bericht {
        public final List<String> meldungen = new ArrayList<>();
        public final List<Abgleich.Ergebnis> ergebnisse = new ArrayList<>();
        public boolean ok;

        @Override
        public String toString() {
            List<String> zeilen = new ArrayList<>(meldungen);
            for (Abgleich.Ergebnis e : ergebnisse) zeilen.add(e.toString());
            return String.join("\n", zeilen);
        }
    }

    private final Einstellungen einstellungen;
    private final Anlage anlage;
    private final Speicher speicher;
    private final HttpZugang http;
    private final Lizenz lizenz;
    private final Protokoll protokoll;

    public Lauf(Einstellungen einstellungen, Anlage anlage, Speicher speicher, HttpZugang http,
                Lizenz lizenz, Protokoll protokoll) {
        this.einstellungen = einstellungen;
        this.anlage = anlage;
        this.speicher = speicher;
        this.http = http;
        this.lizenz = lizenz;
        this.protokoll = protokoll;
    }

    /** Stabile Bezeichnung des zentralen Adressbuchs zu einem gemeinsamen Kontaktordner. */
    public static String zentralBezeichnung(String postfach, String pfad) {
        // The label must stay stable across runs, because it keys both the register and the delta
        // link "delta-<label>".
        return "zentral-" + sauber(postfach + "-" + pfad);
    }

    /**
     * Stabile Bezeichnung eines persönlichen Adressbuchs. Angehängt wird der relative
     * Ordnerpfad (ohne das Stammverzeichnis), sofern vorhanden.
     */
    public static String persoenlichBezeichnung(String starfaceId, String pfad) {
        String relativ = GraphClient.relativerPfad(pfad);
        return "persoenlich-" + starfaceId + (relativ.isEmpty() ? "" : "-" + sauber(relativ));
    }

    /** Alles außer Kleinbuchstaben, Ziffern und @._- wird zu Unterstrichen. */
    private static String sauber(String text) {
        // Example: "Team A-Kontakte/Kunden" becomes "team_a-kontakte_kunden". Runs of other
        // characters, such as umlauts, collapse into one underscore.
        return text.toLowerCase().replaceAll("[^a-z0-9@._-]+", "_");
    }

    public Bericht ausfuehren() {
        Bericht bericht = new Bericht();

        if (einstellungen.allesEntfernen) {
            allesEntfernen(bericht);
            return bericht;
        }

        List<String> probleme = einstellungen.pruefen();
        if (!probleme.isEmpty()) {
            bericht.meldungen.addAll(probleme);
            return bericht;
        }

        try {
            String kennung = anlage.kennung().kennung();
            Lizenz.Ergebnis lizenzErgebnis =
                    lizenz.pruefen(einstellungen.lizenzschluessel, kennung,
                            Lizenz.Zustand.ausText(speicher.lesen(SPEICHER_LIZENZ)), Instant.now());
            // The license state is written back before darfLaufen is checked, so a blocked run
            // still persists the updated state.
            speicher.schreiben(SPEICHER_LIZENZ, lizenzErgebnis.zustand.alsText());
            bericht.meldungen.add(lizenzErgebnis.meldung);
            // Every early return leaves bericht.ok at its default false.
            if (!lizenzErgebnis.darfLaufen) return bericht;

            Verbindungscode code = Verbindungscode.parsen(einstellungen.verbindungscode);
            String warnung = code.ablaufHinweis(LocalDate.now());
            if (warnung != null) {
                bericht.meldungen.add(warnung);
                protokoll.warnung(warnung);
            }
            // The expiry warning is reported first, so an expired code still shows it before the
            // run stops.
            if (code.abgelaufen(LocalDate.now())) return bericht;

            GraphClient graph = new GraphClient(code, http, protokoll);
            Abgleich abgleich = new Abgleich(einstellungen.ohneTelefonUeberspringen, protokoll);

            // Bezeichnung → Registerzeile (Bezeichnung, Modus, Benutzer-ID; tabgetrennt) aller
            // in diesem Lauf eingestellten Zielbücher.
            Map<String, String> gewuenschtesRegister = new LinkedHashMap<>();
            boolean allesOk = true;

            for (Einstellungen.Quelle quelle : einstellungen.quellen()) {
                try {
                    String benutzerId = graph.benutzerId(quelle.postfach);
                    // Ein nicht gefundenes Postfach darf bestehende zentrale Bücher nicht zum
                    // Aufräumen freigeben.
                    if (benutzerId == null) {
                        bericht.meldungen.add("Postfach " + quelle.postfach + " wurde in Microsoft 365 nicht gefunden.");
                        allesOk = false;
                        continue;
                    }
                    for (GraphClient.Ordner ordner : graph.ordnerMitUnterordnern(benutzerId,
                            quelle.ordner, einstellungen.unterordner)) {
                        String bezeichnung = zentralBezeichnung(
                                quelle.postfach, ordner.id == null ? "Kontakte" : ordner.pfad);
                        // Shared entries have an empty user field. The trailing tab keeps the line
                        // at three fields.
                        gewuenschtesRegister.put(bezeichnung, bezeichnung + "\tzentral\t");
                        bericht.ergebnisse.add(ordnerAbgleichen(graph, abgleich, benutzerId, ordner.id,
                                bezeichnung, anlage.zentralesAdressbuch(bezeichnung)));
                    }
                } catch (Exception e) {
                    allesOk = false;
                    bericht.meldungen.add("Gemeinsamer Kontaktordner " + quelle + ": " + e.getMessage());
                    protokoll.fehler("Gemeinsamer Kontaktordner " + quelle + " nicht abgeglichen", e);
                }
            }

            if (einstellungen.persoenlicheKontakte) {
                int ohnePostfach = 0;
                for (Benutzer benutzer : anlage.benutzer()) {
                    // Users without an e-mail address are skipped without a message, and this has
                    // the same effect on cleanup.
                    if (benutzer.email == null || benutzer.email.isBlank()) continue;
                    try {
                        String benutzerId = graph.benutzerId(benutzer.email);
                        // Unlike a missing shared mailbox, this does not clear allesOk. The user's
                        // previously registered personal books are then absent from
                        // gewuenschtesRegister, and they are emptied by the cleanup below if the
                        // rest of the run succeeds.
                        if (benutzerId == null) { ohnePostfach++; continue; }

                        for (GraphClient.Ordner ordner : graph.ordnerMitUnterordnern(benutzerId,
                                "Kontakte", einstellungen.persoenlicheUnterordner)) {
                            String bezeichnung = persoenlichBezeichnung(
                                    benutzer.starfaceId, ordner.id == null ? "Kontakte" : ordner.pfad);
                            gewuenschtesRegister.put(bezeichnung,
                                    bezeichnung + "\tpersoenlich\t" + benutzer.starfaceId);
                            bericht.ergebnisse.add(ordnerAbgleichen(graph, abgleich, benutzerId, ordner.id,
                                    bezeichnung, anlage.persoenlichesAdressbuch(benutzer, bezeichnung)));
                        }
                    } catch (Exception e) {
                        allesOk = false;
                        bericht.meldungen.add("Persönliche Kontakte von " + benutzer.email + ": " + e.getMessage());
                        protokoll.fehler("Persönliche Kontakte von " + benutzer.email + " nicht abgeglichen", e);
                    }
                }
                if (ohnePostfach > 0) {
                    bericht.meldungen.add(ohnePostfach + " STARFACE-Benutzer ohne passendes "
                            + "Microsoft-365-Postfach (E-Mail-Adresse prüfen).");
                }
            }

            bericht.ok = allesOk;
            for (Abgleich.Ergebnis ergebnis : bericht.ergebnisse) {
                protokoll.info(ergebnis.toString());
                // A book with per-contact errors also blocks cleanup, even if no source failed.
                if (ergebnis.fehler > 0) bericht.ok = false;
            }

            Map<String, String> gespeichertesRegister = registerLesen();
            if (bericht.ok) {
                // Nur nach fehlerfreiem Durchlauf werden nicht mehr eingestellte Quellen
                // restlos ausgeräumt.
                Map<String, String> naechstesRegister = new LinkedHashMap<>(gewuenschtesRegister);
                for (Map.Entry<String, String> eintrag : gespeichertesRegister.entrySet()) {
                    if (gewuenschtesRegister.containsKey(eintrag.getKey())) continue;
                    try {
                        int entfernt = aufraeumen(eintrag.getValue());
                        if (entfernt > 0) {
                            bericht.meldungen.add(entfernt + " Kontakte aus „" + eintrag.getKey()
                                    + "“ entfernt (Quelle nicht mehr eingestellt).");
                        }
                    } catch (Exception e) {
                        // Das Buch bleibt im Register, damit der nächste Lauf es erneut aufräumt.
                        naechstesRegister.put(eintrag.getKey(), eintrag.getValue());
                        protokoll.fehler("Aufräumen „" + eintrag.getKey() + "“ fehlgeschlagen", e);
                    }
                }
                registerSchreiben(naechstesRegister);
            } else {
                // Nach einem unvollständigen Lauf bleiben alle bekannten und eingestellten
                // Bücher im Register.
                Map<String, String> naechstesRegister = new LinkedHashMap<>(gespeichertesRegister);
                // Wanted entries overwrite stored lines that have the same label.
                naechstesRegister.putAll(gewuenschtesRegister);
                registerSchreiben(naechstesRegister);
            }
        } catch (Exception e) {
            bericht.meldungen.add("Abgleich fehlgeschlagen: " + e.getMessage());
            protokoll.fehler("Abgleich fehlgeschlagen", e);
        }

        return bericht;
    }

    /**
     * Leert alle Adressbücher aus dem Register sowie die persönlichen Stammbücher aller
     * STARFACE-Benutzer. Das Register wird erst nach vollständig erfolgreicher Räumung geleert.
     */
    private void allesEntfernen(Bericht bericht) {
        try {
            Map<String, String> register = registerLesen();
            // Persönliche Bücher aller aktuellen Benutzer ergänzen, sofern nicht schon im Register.
            for (Benutzer benutzer : anlage.benutzer()) {
                // This derives the same root label as ausfuehren. Subfolder books of current users
                // are included only if they are already in the register.
                String bezeichnung = persoenlichBezeichnung(benutzer.starfaceId, "Kontakte");
                register.putIfAbsent(bezeichnung,
                        bezeichnung + "\tpersoenlich\t" + benutzer.starfaceId);
            }

            int geloescht = 0;
            boolean allesOk = true;
            for (String eintrag : register.values()) {
                try {
                    geloescht += aufraeumen(eintrag);
                } catch (Exception e) {
                    allesOk = false;
                    // The message shows only the label, which is the first tab-separated field.
                    bericht.meldungen.add("Entfernen „" + eintrag.split("\t")[0] + "“: " + e.getMessage());
                    protokoll.fehler("Entfernen fehlgeschlagen", e);
                }
            }
            // On any failure the register is kept, so the next run with this setting still on
            // retries every book. Books that are already empty simply yield 0.
            if (allesOk) registerSchreiben(new LinkedHashMap<>());
            bericht.ok = allesOk;
            bericht.meldungen.add(geloescht + " übertragene Kontakte entfernt."
                    + " Der Abgleich ist ausgeschaltet, solange „Alle übertragenen Kontakte entfernen“ angehakt ist.");
        } catch (Exception e) {
            bericht.meldungen.add("Entfernen fehlgeschlagen: " + e.getMessage());
            protokoll.fehler("Entfernen fehlgeschlagen", e);
        }
    }

    /** Löscht alle eigenen Einträge des Buchs zur Registerzeile und liefert deren Anzahl. */
    private int aufraeumen(String eintrag) throws Exception {
        // The limit -1 keeps trailing empty fields, so "zentral-x\tzentral\t" splits into 3
        // fields. A line without a mode field is treated as central.
        String[] felder = eintrag.split("\t", -1);
        String bezeichnung = felder[0];
        Adressbuch buch;
        if (felder.length > 1 && "persoenlich".equals(felder[1])) {
            buch = anlage.persoenlichesAdressbuch(
                    new Benutzer(felder.length > 2 ? felder[2] : "", null), bezeichnung);
        } else {
            buch = anlage.zentralesAdressbuch(bezeichnung);
        }

        int geloescht = 0;
        for (Adressbuch.Eintrag e : buch.eigeneEintraege()) {
            buch.loeschen(e.zielId);
            geloescht++;
        }
        // Deltalink erst nach dem Leeren verwerfen.
        speicher.schreiben(deltaSchluessel(bezeichnung), null);
        return geloescht;
    }

    private Map<String, String> registerLesen() throws Exception {
        Map<String, String> register = new LinkedHashMap<>();
        String gespeichert = speicher.lesen(SPEICHER_QUELLEN);
        // Only this default label is exactly "zentral". zentralBezeichnung always adds "zentral-",
        // so the first fully successful run empties this book and drops it.
        if (gespeichert == null) {
            // Noch kein Register gespeichert: das zentrale Buch „zentral“ annehmen.
            register.put("zentral", "zentral\tzentral\t");
            return register;
        }
        for (String zeile : gespeichert.split("\n")) {
            // Blank lines are skipped and the label is the first field. If a label repeats, the
            // last line wins.
            if (!zeile.isBlank()) register.put(zeile.split("\t", -1)[0], zeile);
        }
        return register;
    }

    private void registerSchreiben(Map<String, String> register) throws Exception {
        // An empty map writes "", which registerLesen turns into an empty register rather than the
        // "zentral" default, provided the store returns it as "".
        speicher.schreiben(SPEICHER_QUELLEN, String.join("\n", register.values()));
    }

    /** Speicher-Schlüssel des Deltalinks eines Zielbuchs. */
    static String deltaSchluessel(String bezeichnung) {
        return "delta-" + bezeichnung;
    }

    private Abgleich.Ergebnis ordnerAbgleichen(GraphClient graph, Abgleich abgleich, String quelleBenutzerId,
                                               String ordnerId, String bezeichnung, Adressbuch ziel) throws Exception {
        String schluessel = deltaSchluessel(bezeichnung);
        DeltaErgebnis delta = graph.delta(quelleBenutzerId, ordnerId, speicher.lesen(schluessel));
        Abgleich.Ergebnis ergebnis = abgleich.ausfuehren(delta, ziel);
        // Neuen Deltalink nur nach fehlerfreiem Abgleich übernehmen, bei Fehlern verwerfen.
        if (ergebnis.fehler == 0 && delta.neuerDeltaLink != null) {
            speicher.schreiben(schluessel, delta.neuerDeltaLink);
        } else if (ergebnis.fehler > 0) {
            // Clearing the link on errors makes the next run call delta without a stored link.
            speicher.schreiben(schluessel, null);
        }
        return ergebnis;
    }
}
