/*
 * Talks to Microsoft Graph for one tenant: token() fetches and caches a client-credentials token,
 * and get() sends each request with it and handles expiry and throttling. alle() and deltaLesen()
 * follow @odata.nextLink pages through get(). The folder methods build the tree of contact folders
 * recursively and turn a configured folder name into a path or an ID, with the default folder
 * represented by a null ID. delta() returns changed and removed contacts and resumes from a stored
 * deltaLink, starting a full read when Graph rejects that link. The cached token and the
 * per-mailbox default folder IDs are state shared across calls.
 */
package de.fensavia.starface.m365kontakte.kern;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Kleiner Microsoft-Graph-Client. Er liest Kontaktordner und Kontakte und liefert Änderungen über
 * den Graph-Delta-Endpunkt.
 *
 * <p>Anmeldung erfolgt über OAuth2-Client-Credentials.
 */
public final class GraphClient {

  /** Wurzel der Graph-API. */
  public static final String GRAPH = "https://graph.microsoft.com/v1.0";

  /** Erkannter Graph-Kontaktordner. */
  public static final class Ordner {
    /** Graph-Ordner-ID. */
    public final String id;
    /** Pfad unter {@code Kontakte} wie {@code "Firma/Partner"}. */
    public final String pfad;

    public Ordner(String id, String pfad) {
      this.id = id;
      this.pfad = pfad;
    }
  }

  private final Verbindungscode code;
  private final HttpZugang http;
  private final Protokoll protokoll;
  /**
   * Cached bearer token. A null value forces token() to fetch a new one, which get() relies on
   * after a 401.
   */
  private String token;
  /**
   * Expiry of the cached token; starting at EPOCH makes the first token() call always fetch.
   */
  private Instant tokenBis = Instant.EPOCH;
  /**
   * Upper bound on the attempt counter in get(). The counter also advances on the single 401
   * retry, so that retry uses up one of the five attempts.
   */
  private static final int VERSUCHE = 5;

  public GraphClient(Verbindungscode code, HttpZugang http, Protokoll protokoll) {
    this.code = code;
    this.http = http;
    this.protokoll = protokoll;
  }

  /** Lädt oder erneuert das OAuth-Token (Client-Credentials). */
  synchronized String token() throws IOException, InterruptedException {
    // Reuses the cached token until tokenBis. Because the method is synchronized, concurrent
    // callers wait for one fetch rather than each posting to the token endpoint.
    if (token != null && Instant.now().isBefore(tokenBis)) return token;
    // Form body for the token endpoint; each value is percent-encoded via kodiert, so special
    // characters in the secret cannot split the form fields.
    String form =
        "grant_type=client_credentials&client_id="
            + kodiert(code.client())
            + "&client_secret="
            + kodiert(code.secret())
            + "&scope="
            + kodiert("https://graph.microsoft.com/.default");
    Map<String, String> kopf =
        Map.of("Content-Type", "application/x-www-form-urlencoded", "Accept", "application/json");
    HttpZugang.Antwort antwort =
        http.senden("POST", "https://login.microsoftonline.com/" + code.tenant() + "/oauth2/v2.0/token", kopf, form);
    // sicherLesen keeps an unparsable error body from hiding the HTTP status; missing fields then
    // read as null.
    Map<String, Object> inhalt = sicherLesen(antwort.text);
    // A 200 response without access_token also counts as failure. Only the first line of
    // error_description goes into the message.
    if (antwort.status != 200 || Json.text(inhalt, "access_token") == null) {
      String err = Json.text(inhalt, "error");
      String beschreibung = Json.text(inhalt, "error_description");
      throw new GraphFehler(
          antwort.status,
          err,
          "Anmeldung bei Microsoft 365 fehlgeschlagen"
              + (beschreibung != null ? " – " + beschreibung.split("\\r?\\n")[0] : ""));
    }
    token = Json.text(inhalt, "access_token");
    // The lifetime falls back to 3599 s when expires_in is absent or not a number.
    long ablauf = inhalt.get("expires_in") instanceof Number ? ((Number) inhalt.get("expires_in")).longValue() : 3599;
    // Refreshes five minutes early but keeps at least 60 s: expires_in 3599 gives 3299 s, and
    // expires_in 200 gives max(60, -100) = 60 s.
    tokenBis = Instant.now().plusSeconds(Math.max(60, ablauf - 300));
    return token;
  }

  /** Sendet eine Anfrage, wartet bei Bremsung und erneuert ein abgelaufenes Token einmal. */
  public Map<String, Object> get(String adresse, Map<String, String> zusatzKopf)
      throws IOException, InterruptedException {
    // Relative addresses get the Graph root as prefix. Absolute ones, such as nextLink and
    // deltaLink values, must already lie under it, or the call fails before any token is fetched.
    String url = adresse.startsWith("https://") ? adresse : GRAPH + adresse;
    if (!url.startsWith(GRAPH)) throw new IOException("Unerwartete Adresse: " + url);
    boolean erneuert = false;
    for (int versuch = 1; ; versuch++) {
      // Headers are rebuilt on each attempt so that a renewed token is used. Entries in zusatzKopf
      // override defaults of the same name, so a passed Prefer header replaces the plain-text body
      // preference.
      Map<String, String> kopf = new HashMap<>();
      kopf.put("Authorization", "Bearer " + token());
      kopf.put("Accept", "application/json");
      kopf.put("Prefer", "outlook.body-content-type=\"text\"");
      if (zusatzKopf != null) kopf.putAll(zusatzKopf);
      HttpZugang.Antwort antwort = http.senden("GET", url, kopf, null);
      if (antwort.status == 200) return Json.objekt(antwort.text);
      // The first 401 clears the cached token and retries at once. A second 401 falls through and
      // is thrown as GraphFehler, because 401 is not a throttling status.
      if (antwort.status == 401 && !erneuert) {
        token = null;
        erneuert = true;
        continue;
      }
      // Only 429, 502, 503 and 504 are retried. Any other status, or reaching attempt five, ends
      // in a GraphFehler built from the body's error object.
      boolean bremsung = antwort.status == 429 || antwort.status == 503 || antwort.status == 504 || antwort.status == 502;
      if (!bremsung || versuch >= VERSUCHE) {
        Map<String, Object> fehler = Json.unterobjekt(sicherLesen(antwort.text), "error");
        throw new GraphFehler(antwort.status, Json.text(fehler, "code"), Json.text(fehler, "message"));
      }
      // Retry-After takes precedence, capped at 120 s. Without it the wait grows linearly: attempt
      // 2 waits 10 s and attempt 4 waits 20 s.
      int warten = antwort.erneutNach > 0 ? Math.min(antwort.erneutNach, 120) : 5 * versuch;
      protokoll.info("Microsoft Graph bremst (" + antwort.status + "), neuer Versuch in " + warten + " s");
      Thread.sleep(warten * 1000L);
    }
  }

  /** Liest alle Seiten einer Graph-Liste. */
  public List<Map<String, Object>> alle(String adresse, Map<String, String> zusatzKopf)
      throws IOException, InterruptedException {
    List<Map<String, Object>> ergebnis = new ArrayList<>();
    String nach = adresse;
    // Follows @odata.nextLink until a page has none. Each page goes through get(), so retries and
    // token renewal apply per page, and non-object entries in value are skipped.
    while (nach != null) {
      Map<String, Object> inhalt = get(nach, zusatzKopf);
      for (Object eintrag : Json.liste(inhalt, "value")) {
        if (eintrag instanceof Map<?, ?> m) {
          @SuppressWarnings("unchecked")
          Map<String, Object> z = (Map<String, Object>) m;
          ergebnis.add(z);
        }
      }
      nach = Json.text(inhalt, "@odata.nextLink");
    }
    return ergebnis;
  }

  /** Liefert die ID eines Postfachs – {@code null}, wenn es das Konto nicht gibt. */
  public String benutzerId(String benutzer) throws IOException, InterruptedException {
    // Blank input yields null without any request.
    if (benutzer == null || benutzer.isBlank()) return null;
    String b = benutzer.trim();
    try {
      // Looks the account up directly by the trimmed name; pfad() keeps '@' literal in the path
      // segment.
      return Json.text(get("/users/" + pfad(b) + "?$select=id", null), "id");
    } catch (GraphFehler e) {
      // Only 404 and 400 trigger the mail search; every other error propagates.
      if (e.status != 404 && e.status != 400) throw e;
      // Nicht gefunden: einmal nach der E-Mail-Adresse suchen.
      String mail = b.replace("'", "''");
      // Matches the primary mail or an smtp: proxy address, sent with $count=true and the
      // ConsistencyLevel header. The first hit's ID is returned, or null when nothing matches.
      List<Map<String, Object>> treffer =
          alle(
              "/users?$filter="
                  + kodiert("mail eq '" + mail + "' or proxyAddresses/any(p:p eq 'smtp:" + mail + "')")
                  + "&$count=true&$select=id",
              Map.of("ConsistencyLevel", "eventual"));
      return treffer.isEmpty() ? null : Json.text(treffer.get(0), "id");
    }
  }

  /** Liest alle Kontaktordner des Postfachs rekursiv. */
  public List<Ordner> kontaktordner(String benutzer) throws IOException, InterruptedException {
    // Starts at the top-level folders with an empty parent path and fills auswahl in depth-first
    // order.
    List<Ordner> auswahl = new ArrayList<>();
    ordnerSammeln(
        "/users/" + pfad(benutzer) + "/contactFolders?$select=id,displayName&$top=100",
        "",
        benutzer,
        auswahl,
        0);
    return auswahl;
  }

  private void ordnerSammeln(
      String adresse, String elternPfad, String benutzer, List<Ordner> ergebnis, int tiefe)
      throws IOException, InterruptedException {
    // Recursion stops past depth 10, so folders nested deeper are left out of the list.
    if (tiefe > 10) return;
    // Each folder is added before its children are fetched, with one request per folder, so a
    // parent always precedes its subfolders in the result.
    for (Map<String, Object> ordner : alle(adresse, null)) {
      String id = Json.text(ordner, "id");
      // Top-level folders use the display name alone, and deeper ones append it after '/', e.g.
      // 'Firma' and then 'Firma/Partner'.
      String nameAbschnitt = elternPfad.isEmpty() ? Json.text(ordner, "displayName") : elternPfad + "/" + Json.text(ordner, "displayName");
      ergebnis.add(new Ordner(id, nameAbschnitt));
      // Unterordner
      String unterordnerAdresse =
          "/users/"
              + pfad(benutzer)
              + "/contactFolders/"
              + pfad(id)
              + "/childFolders?$select=id,displayName&$top=100";
      ordnerSammeln(unterordnerAdresse, nameAbschnitt, benutzer, ergebnis, tiefe + 1);
    }
  }

  /** Liefert die ID eines Kontaktordners nach Pfad; {@code null} für den Ordner {@code Kontakte}. */
  public String ordnerId(String benutzer, String ordnerName) throws IOException, InterruptedException {
    // Trims spaces and strips leading and trailing slashes, so ' /Firma/ ' becomes 'Firma'.
    String name = (ordnerName == null ? "" : ordnerName.trim()).replaceAll("^/+|/+$", "");
    if (name.isEmpty() || name.equalsIgnoreCase("Kontakte") || name.equalsIgnoreCase("Contacts")) {
      return null; // Standardpfad
    }
    // The prefixes are checked in order on the already shortened name, so 'Kontakte/Contacts/A'
    // becomes 'A'.
    for (String vorne : new String[] {"Kontakte/", "Contacts/"}) {
      if (name.regionMatches(true, 0, vorne, 0, vorne.length()))
        name = name.substring(vorne.length());
    }
    List<String> vorhanden = new ArrayList<>();
    // Compares each discovered path case-insensitively and returns the first match; every call
    // performs a full folder walk.
    for (Ordner gefunden : kontaktordner(benutzer)) {
      if (gefunden.pfad.equalsIgnoreCase(name)) {
        return gefunden.id;
      }
      vorhanden.add(gefunden.pfad);
    }
    // The message repeats the input as given and lists every known path.
    throw new IOException(
        "Kontaktordner „"
            + ordnerName
            + "“ nicht gefunden. Vorhanden: "
            + (vorhanden.isEmpty() ? "nur „Kontakte“" : String.join(", ", vorhanden)));
  }

  /** Wandelt einen Ordnernamen in einen Pfad unterhalb von {@code Kontakte} um. */
  public static String relativerPfad(String ordnerName) {
    // Uses the same normalising as ordnerId, but removes at most one prefix. Null or blank input
    // yields '', which stands for the default folder.
    String name = (ordnerName == null ? "" : ordnerName.trim()).replaceAll("^/+|/+$", "");
    if (name.equalsIgnoreCase("Kontakte") || name.equalsIgnoreCase("Contacts")) return "";
    for (String vorne : new String[] {"Kontakte/", "Contacts/"}) {
      if (name.regionMatches(true, 0, vorne, 0, vorne.length()))
        return name.substring(vorne.length());
    }
    return name;
  }

  /** Wählt Ordner nach Pfad aus. */
  public static List<Ordner> auswahl(List<Ordner> alle, String pfad, boolean mitUnterordnern) {
    List<Ordner> ausgewaehlt = new ArrayList<>();
    // pfad must not be null. An empty path selects the default folder as a pseudo entry with a
    // null ID, plus every discovered folder when subfolders are wanted.
    if (pfad.isEmpty()) {
      ausgewaehlt.add(new Ordner(null, "Kontakte"));
      if (mitUnterordnern) ausgewaehlt.addAll(alle);
      return ausgewaehlt;
    }
    Ordner wurzel = null;
    // If several paths match case-insensitively, the last one in the list is taken.
    for (Ordner gefunden : alle) {
      if (gefunden.pfad.equalsIgnoreCase(pfad)) {
        wurzel = gefunden;
      }
    }
    if (wurzel == null) {
      // A null return tells ordnerMitUnterordnern that the path was not found.
      return null;
    }
    ausgewaehlt.add(wurzel);
    if (mitUnterordnern) {
      // Matching on the path plus '/' selects only real descendants. For 'Firma', 'Firma/Partner'
      // is added but 'Firmen' is not, and the root is not added a second time.
      String vorne = pfad.toLowerCase() + "/";
      for (Ordner gefunden : alle) {
        if (gefunden.pfad.toLowerCase().startsWith(vorne)) {
          ausgewaehlt.add(gefunden);
        }
      }
    }
    return ausgewaehlt;
  }

  /** Liste der zu synchronisierenden Ordner. */
  public List<Ordner> ordnerMitUnterordnern(String benutzer, String ordnerName, boolean mitUnterordnern)
      throws IOException, InterruptedException {
    String pfad = relativerPfad(ordnerName);
    // This shortcut skips the folder walk when only the default folder is needed.
    if (pfad.isEmpty() && !mitUnterordnern) return List.of(new Ordner(null, "Kontakte"));
    List<Ordner> alle = kontaktordner(benutzer);
    List<Ordner> ausgewaehlt = auswahl(alle, pfad, mitUnterordnern);
    if (ausgewaehlt == null) {
      List<String> pfade = new ArrayList<>();
      for (Ordner ordner : alle) {
        pfade.add(ordner.pfad);
      }
      throw new IOException(
          "Kontaktordner „"
              + ordnerName
              + "“ nicht gefunden. Vorhanden: "
              + (pfade.isEmpty() ? "nur „Kontakte“" : String.join(", ", pfade)));
    }
    return ausgewaehlt;
  }

  /** Graph-Deltaliste: geänderte/entfernte Kontakte plus neuer Abgleichsstand. */
  public DeltaErgebnis delta(String benutzer, String ordnerId, String deltaLink)
      throws IOException, InterruptedException {
    // A stored deltaLink is followed as is, and the result is marked as not a full read.
    if (deltaLink != null) {
      try {
        return deltaLesen(deltaLink, false);
      } catch (GraphFehler e) {
        // Der gemerkte Abgleichsstand ist zu alt oder ungültig → neustart
        if (e.status != 410 && !"syncStateNotFound".equals(e.code) && !"SyncStateNotFound".equals(e.code)) {
          throw e;
        }
        protokoll.info("Abgleichsstand bei Microsoft abgelaufen – vollständiger Abruf");
      }
    }
    // A null folder ID means the default folder, whose real ID is looked up because the delta
    // address needs one.
    String adresse =
        "/users/" + pfad(benutzer) + "/contactFolders/" + pfad(ordnerId == null ? standardOrdnerId(benutzer) : ordnerId) + "/contacts/delta";
    // Kontakt.GRAPH_FELDER limits the returned fields; a read from here is marked as full.
    return deltaLesen(adresse + "?$select=" + Kontakt.GRAPH_FELDER, true);
  }

  private DeltaErgebnis deltaLesen(String adresse, boolean vollstaendig)
      throws IOException, InterruptedException {
    // Entries are collected in local lists first, so a failure on any page throws without
    // returning a partial result.
    List<Kontakt> geaendert = new ArrayList<>();
    List<String> entfernt = new ArrayList<>();
    String nach = adresse;
    String deltaLink = null;
    while (nach != null) {
      // Asks Graph for at most 200 entries per page.
      Map<String, Object> inhalt = get(nach, Map.of("Prefer", "odata.maxpagesize=200"));
      for (Object eintrag : Json.liste(inhalt, "value")) {
        if (!(eintrag instanceof Map<?, ?> objekt)) continue;
        @SuppressWarnings("unchecked")
        Map<String, Object> z = (Map<String, Object>) objekt;
        // Entries that carry @removed contribute only their ID; all others are converted by
        // Kontakt.ausGraph.
        if (z.containsKey("@removed")) {
          entfernt.add(Json.text(z, "id"));
        } else {
          geaendert.add(Kontakt.ausGraph(z));
        }
      }
      nach = Json.text(inhalt, "@odata.nextLink");
      // The deltaLink for the next run is read only from the last page, and it stays null if that
      // page has none.
      if (nach == null) {
        deltaLink = Json.text(inhalt, "@odata.deltaLink");
      }
    }
    DeltaErgebnis ergebnis = new DeltaErgebnis(vollstaendig, deltaLink);
    ergebnis.geaendert.addAll(geaendert);
    ergebnis.entfernt.addAll(entfernt);
    return ergebnis;
  }

  /** Zwischenspeicher pro Postfach. */
  private final Map<String, String> standardOrdner = new LinkedHashMap<>();

  private String standardOrdnerId(String benutzer) throws IOException, InterruptedException {
    // IDs are cached per mailbox string for the lifetime of this client, and entries are never
    // removed.
    String gefunden = standardOrdner.get(benutzer);
    if (gefunden != null) {
      return gefunden;
    }
    String id;
    try {
      id =
          Json.text(
              get("/users/" + pfad(benutzer) + "/contactFolders/contacts?$select=id", null), "id");
    } catch (GraphFehler e) {
      // Ersatzweise die Ordner-ID des ersten Kontakts verwenden.
      List<Object> kontakte =
          Json.liste(
              get("/users/" + pfad(benutzer) + "/contacts?$top=1&$select=parentFolderId", null),
              "value");
      // Any GraphFehler from the direct lookup leads to this fallback, and errors from the
      // fallback request propagate. An empty default folder leaves no ID to use.
      if (kontakte.isEmpty()) {
        throw new IOException("Der Ordner „Kontakte“ ist leer – nichts abzugleichen.");
      }
      @SuppressWarnings("unchecked")
      Map<String, Object> erster = (Map<String, Object>) kontakte.get(0);
      id = Json.text(erster, "parentFolderId");
    }
    // A null ID is stored too, but reads back as null, so the next call looks it up again.
    standardOrdner.put(benutzer, id);
    return id;
  }

  /**
   * Turns invalid or non-object JSON into an empty map, so error handling can read fields without
   * its own try block.
   */
  private static Map<String, Object> sicherLesen(String text) {
    try {
      return Json.objekt(text);
    } catch (IllegalArgumentException e) {
      return new HashMap<>();
    }
  }

  /**
   * URLEncoder encodes in form style, turning spaces into '+'. Replacing '+' with %20 suits paths
   * and query strings, e.g. 'a b' becomes 'a%20b', while a literal '+' is already %2B.
   */
  static String kodiert(String wert) {
    return URLEncoder.encode(wert, StandardCharsets.UTF_8).replace("+", "%20");
  }

  /**
   * Works like kodiert but keeps '@' literal, as in user names used as path segments.
   */
  static String pfad(String wert) {
    return kodiert(wert).replace("%40", "@");
  }

  /** Ausnahme mit Microsoft-Statuscode. */
  public static final class GraphFehler extends IOException {
    private static final long serialVersionUID = 1L;
    /**
     * HTTP status and Graph error code, which may be null; callers use them to tell 404, 400 and
     * 410 apart from other failures.
     */
    public final int status;
    public final String code;

    GraphFehler(int status, String code, String beschreibung) {
      // Absent parts are left out of the message: status 429 with no code or description reads
      // 'Microsoft Graph 429'.
      super("Microsoft Graph " + status + (code != null ? " " + code : "") + (beschreibung != null ? ": " + beschreibung : ""));
      this.status = status;
      this.code = code;
    }
  }
}
