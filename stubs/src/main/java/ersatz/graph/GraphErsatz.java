/*
 * Small working replacement for Microsoft Graph and its login (cloud servers that cannot be reached
 * here). An HTTPS server that serves exactly the calls GraphClient makes from a JSON data file,
 * read anew on each request. A JVM started with -Djdk.net.hosts.file=stubs/hosts and the trust
 * store stubs/graph.p12 reaches it under the real host names.
 */
package ersatz.graph;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Ersatz für Microsoft Graph: Anmeldung, Benutzer, Kontaktordner und Kontakt-Delta. */
public final class GraphErsatz {

    static final String GRAPH = "https://graph.microsoft.com/v1.0";

    private final Path datei;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    /** Deltatoken → Kontakt-ID → Kontakt als JSON-Text, wie er beim Ausgeben des Tokens war. */
    private final Map<String, Map<String, String>> staende = new ConcurrentHashMap<>();
    /** Skiptoken → noch nicht ausgelieferte Einträge einer Delta-Folge. */
    private final Map<String, Folge> offen = new ConcurrentHashMap<>();

    private record Folge(List<JsonObject> eintraege, String basis, String deltaToken) {
    }

    private GraphErsatz(Path datei) {
        this.datei = datei;
    }

    /**
     * Startet den Ersatz auf 127.0.0.1. Zertifikat und Schlüssel kommen aus dem Trust-Store der
     * JVM (javax.net.ssl.trustStore), dem die Clients vertrauen.
     */
    public static HttpsServer starten(Path daten, int port) throws Exception {
        char[] passwort = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        KeyStore schluessel = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(System.getProperty("javax.net.ssl.trustStore")))) {
            schluessel.load(in, passwort);
        }
        KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        km.init(schluessel, passwort);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(km.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        GraphErsatz ersatz = new GraphErsatz(daten);
        server.createContext("/", ersatz::behandeln);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        Path daten = Path.of(args.length > 0 ? args[0] : "stubs/graph-daten.json");
        starten(daten, 443);
        System.out.println("Graph-Ersatz läuft auf https://127.0.0.1:443 mit " + daten.toAbsolutePath());
    }

    private void behandeln(HttpExchange x) throws IOException {
        try {
            JsonObject daten = JsonParser.parseString(Files.readString(datei)).getAsJsonObject();
            String pfad = x.getRequestURI().getRawPath();
            Map<String, String> abfrage = parameter(x.getRequestURI().getRawQuery());
            // Only tenant, grant_type, client_id and client_secret are checked here. A missing
            // scope is accepted, although the Microsoft identity platform requires scope for
            // client_credentials. The token issued here is two UUIDs joined by a dot, not a JWT
            // like the ones Microsoft issues.
            if (pfad.endsWith("/oauth2/v2.0/token") && "POST".equals(x.getRequestMethod())) {
                anmelden(x, daten.getAsJsonObject("app"), pfad.split("/")[1],
                        parameter(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                return;
            }
            String kopf = x.getRequestHeaders().getFirst("Authorization");
            // Any token issued by this server stays valid for every user until the server stops.
            // It never expires, unlike Graph access tokens, which are rejected once their lifetime
            // runs out despite the expires_in of 3599 sent here.
            if (kopf == null || !kopf.startsWith("Bearer ") || !tokens.contains(kopf.substring(7))) {
                senden(x, 401, fehler("InvalidAuthenticationToken", "Zugriffstoken fehlt oder ist ungültig."));
                return;
            }
            List<String> teile = new ArrayList<>();
            for (String teil : pfad.split("/")) {
                if (!teil.isEmpty()) teile.add(URLDecoder.decode(teil, StandardCharsets.UTF_8));
            }
            if (teile.size() < 2 || !teile.get(0).equals("v1.0") || !teile.get(1).equals("users")) {
                senden(x, 404, fehler("NotFound", "Unbekannte Adresse " + pfad));
                return;
            }
            if (teile.size() == 2) {
                // The $filter is not evaluated as OData. suchen compares the first quoted literal
                // with mail and the second with each proxy address, whatever operators stand
                // around them. For example, 'x@y' or proxyAddresses/any(p:p eq 'smtp:x@y') yields
                // the values x@y and smtp:x@y. Hits carry only id, whereas Graph returns its
                // default user properties.
                senden(x, 200, liste(suchen(daten, abfrage.getOrDefault("$filter", ""))));
                return;
            }
            JsonObject benutzer = benutzer(daten, teile.get(2));
            if (benutzer == null) {
                senden(x, 404, fehler("Request_ResourceNotFound", "Benutzer " + teile.get(2) + " gibt es nicht."));
                return;
            }
            JsonObject standard = benutzer.getAsJsonObject("contactFolder");
            String basis = "/users/" + teile.get(2) + "/contactFolders";
            List<String> rest = teile.subList(3, teile.size());
            // The folder named after "contactFolders/", when there is one.
            JsonObject gewaehlt = rest.size() > 2 && rest.get(0).equals("contactFolders")
                    ? ordner(standard, rest.get(1)) : null;
            String unter = String.join("/", rest.subList(Math.min(2, rest.size()), rest.size()));
            if (rest.isEmpty()) {
                // A user is answered with id only, where Graph would return the default set of
                // user properties.
                senden(x, 200, nurId(benutzer));
            } else if (rest.equals(List.of("contactFolders"))) {
                seite(x, ordnerListe(standard), abfrage, basis);
            } else if (rest.equals(List.of("contactFolders", "contacts"))) {
                senden(x, 200, nurId(standard));
            } else if (gewaehlt != null && unter.equals("childFolders")) {
                seite(x, ordnerListe(gewaehlt), abfrage, basis + "/" + rest.get(1) + "/childFolders");
            } else if (gewaehlt != null && unter.equals("contacts/delta")) {
                delta(x, gewaehlt, abfrage, basis + "/" + rest.get(1) + "/contacts/delta");
            } else {
                senden(x, 404, fehler("ErrorItemNotFound", "Ordner oder Adresse nicht gefunden: " + pfad));
            }
        } catch (Exception e) {
            senden(x, 500, fehler("InternalServerError", String.valueOf(e)));
        }
    }

    /** Client-Credentials-Anmeldung gegen die App der Datendatei. */
    private void anmelden(HttpExchange x, JsonObject app, String tenant, Map<String, String> form)
            throws IOException {
        JsonObject antwort = new JsonObject();
        int status = 200;
        if (!tenant.equalsIgnoreCase(text(app, "tenant"))) {
            status = 400;
            antwort.addProperty("error", "invalid_request");
            antwort.addProperty("error_description", "Mandant " + tenant + " unbekannt.");
        } else if (!"client_credentials".equals(form.get("grant_type"))) {
            status = 400;
            antwort.addProperty("error", "unsupported_grant_type");
            antwort.addProperty("error_description", "Nur client_credentials wird unterstützt.");
        } else if (!text(app, "client").equals(form.get("client_id"))) {
            status = 400;
            antwort.addProperty("error", "unauthorized_client");
            antwort.addProperty("error_description", "App " + form.get("client_id") + " unbekannt.");
        } else if (!text(app, "secret").equals(form.get("client_secret"))) {
            status = 401;
            antwort.addProperty("error", "invalid_client");
            antwort.addProperty("error_description", "Falsches App-Geheimnis.");
        } else {
            String token = UUID.randomUUID() + "." + UUID.randomUUID();
            tokens.add(token);
            antwort.addProperty("access_token", token);
            antwort.addProperty("token_type", "Bearer");
            antwort.addProperty("expires_in", 3599);
        }
        senden(x, status, antwort);
    }

    /** Benutzer, deren mail oder Proxyadresse dem Filter entspricht (ohne Groß/klein). */
    private static List<JsonObject> suchen(JsonObject daten, String filter) {
        Matcher m = Pattern.compile("'((?:[^']|'')*)'").matcher(filter);
        List<String> werte = new ArrayList<>();
        while (m.find()) werte.add(m.group(1).replace("''", "'"));
        List<JsonObject> treffer = new ArrayList<>();
        for (JsonElement e : daten.getAsJsonArray("users")) {
            JsonObject b = e.getAsJsonObject();
            boolean passt = !werte.isEmpty() && werte.get(0).equalsIgnoreCase(text(b, "mail"));
            JsonArray proxy = b.getAsJsonArray("proxyAddresses");
            for (int i = 0; proxy != null && werte.size() > 1 && i < proxy.size(); i++) {
                passt |= proxy.get(i).getAsString().equalsIgnoreCase(werte.get(1));
            }
            if (passt) treffer.add(nurId(b));
        }
        return treffer;
    }

    private static JsonObject benutzer(JsonObject daten, String idOderName) {
        for (JsonElement e : daten.getAsJsonArray("users")) {
            JsonObject b = e.getAsJsonObject();
            if (idOderName.equals(text(b, "id")) || idOderName.equalsIgnoreCase(text(b, "userPrincipalName"))) {
                return b;
            }
        }
        return null;
    }

    /** Sucht einen Ordner nach ID im Standardordner und allen Unterordnern. */
    private static JsonObject ordner(JsonObject ordner, String id) {
        if (id.equals(text(ordner, "id"))) return ordner;
        for (JsonElement kind : feld(ordner, "childFolders")) {
            JsonObject gefunden = ordner(kind.getAsJsonObject(), id);
            if (gefunden != null) return gefunden;
        }
        return null;
    }

    private static List<JsonObject> ordnerListe(JsonObject ordner) {
        List<JsonObject> liste = new ArrayList<>();
        for (JsonElement kind : feld(ordner, "childFolders")) {
            JsonObject o = nurId(kind.getAsJsonObject());
            o.addProperty("displayName", text(kind.getAsJsonObject(), "displayName"));
            liste.add(o);
        }
        return liste;
    }

    /** Eine Seite einer Liste nach $top und $skip, mit nextLink auf die nächste. */
    private static void seite(HttpExchange x, List<JsonObject> alle, Map<String, String> abfrage,
                              String basis) throws IOException {
        int top = Integer.parseInt(abfrage.getOrDefault("$top", String.valueOf(Math.max(1, alle.size()))));
        int skip = Integer.parseInt(abfrage.getOrDefault("$skip", "0"));
        JsonObject antwort = liste(alle.subList(Math.min(skip, alle.size()), Math.min(skip + top, alle.size())));
        if (skip + top < alle.size()) {
            antwort.addProperty("@odata.nextLink", GRAPH + basis + "?$top=" + top + "&$skip=" + (skip + top));
        }
        senden(x, 200, antwort);
    }

    /**
     * Kontakt-Delta: ohne Token alle Kontakte, mit $deltatoken nur die seitdem neuen, geänderten
     * und entfernten; mit $skiptoken die nächste Seite einer laufenden Folge.
     */
    private void delta(HttpExchange x, JsonObject ordner, Map<String, String> abfrage, String basis)
            throws IOException {
        Folge folge;
        if (abfrage.containsKey("$skiptoken")) {
            folge = offen.remove(abfrage.get("$skiptoken"));
        } else {
            Map<String, String> jetzt = new LinkedHashMap<>();
            for (JsonElement k : feld(ordner, "contacts")) {
                jetzt.put(text(k.getAsJsonObject(), "id"), k.toString());
            }
            Map<String, String> vorher = new HashMap<>();
            if (abfrage.containsKey("$deltatoken")) {
                vorher = staende.get(abfrage.get("$deltatoken"));
                if (vorher == null) {
                    senden(x, 410, fehler("syncStateNotFound", "Der Abgleichsstand ist unbekannt oder abgelaufen."));
                    return;
                }
            }
            List<JsonObject> eintraege = new ArrayList<>();
            for (Map.Entry<String, String> k : jetzt.entrySet()) {
                if (!k.getValue().equals(vorher.get(k.getKey()))) {
                    eintraege.add(JsonParser.parseString(k.getValue()).getAsJsonObject());
                }
            }
            for (String id : vorher.keySet()) {
                if (jetzt.containsKey(id)) continue;
                JsonObject entfernt = new JsonObject();
                entfernt.addProperty("id", id);
                JsonObject grund = new JsonObject();
                grund.addProperty("reason", "deleted");
                entfernt.add("@removed", grund);
                eintraege.add(entfernt);
            }
            String token = UUID.randomUUID().toString();
            staende.put(token, jetzt);
            folge = new Folge(eintraege, basis, token);
        }
        if (folge == null) {
            senden(x, 410, fehler("syncStateNotFound", "Unbekannter Skiptoken."));
            return;
        }
        Matcher m = Pattern.compile("odata\\.maxpagesize=(\\d+)")
                .matcher(String.valueOf(x.getRequestHeaders().getFirst("Prefer")));
        int groesse = m.find() ? Math.max(1, Integer.parseInt(m.group(1))) : folge.eintraege.size();
        List<JsonObject> diese = folge.eintraege.subList(0, Math.min(groesse, folge.eintraege.size()));
        JsonObject antwort = liste(diese);
        if (diese.size() < folge.eintraege.size()) {
            String skip = UUID.randomUUID().toString();
            offen.put(skip, new Folge(new ArrayList<>(folge.eintraege.subList(diese.size(), folge.eintraege.size())),
                    folge.basis, folge.deltaToken));
            antwort.addProperty("@odata.nextLink", GRAPH + folge.basis + "?$skiptoken=" + skip);
        } else {
            antwort.addProperty("@odata.deltaLink", GRAPH + folge.basis + "?$deltatoken=" + folge.deltaToken);
        }
        senden(x, 200, antwort);
    }

    private static JsonArray feld(JsonObject o, String name) {
        return o.has(name) ? o.getAsJsonArray(name) : new JsonArray();
    }

    private static String text(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : "";
    }

    private static JsonObject nurId(JsonObject o) {
        JsonObject id = new JsonObject();
        id.addProperty("id", text(o, "id"));
        return id;
    }

    private static JsonObject liste(List<JsonObject> werte) {
        JsonObject o = new JsonObject();
        JsonArray a = new JsonArray();
        werte.forEach(a::add);
        o.add("value", a);
        return o;
    }

    private static JsonObject fehler(String code, String meldung) {
        JsonObject innen = new JsonObject();
        innen.addProperty("code", code);
        innen.addProperty("message", meldung);
        JsonObject o = new JsonObject();
        o.add("error", innen);
        return o;
    }

    /** Zerlegt eine Abfrage oder ein Formular (a=1&amp;b=2) in dekodierte Werte. */
    private static Map<String, String> parameter(String roh) {
        Map<String, String> werte = new HashMap<>();
        if (roh == null || roh.isEmpty()) return werte;
        for (String paar : roh.split("&")) {
            int gleich = paar.indexOf('=');
            String name = gleich < 0 ? paar : paar.substring(0, gleich);
            werte.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                    gleich < 0 ? "" : URLDecoder.decode(paar.substring(gleich + 1), StandardCharsets.UTF_8));
        }
        return werte;
    }

    private static void senden(HttpExchange x, int status, JsonElement inhalt) throws IOException {
        byte[] bytes = new GsonBuilder().disableHtmlEscaping().create().toJson(inhalt).getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(status, bytes.length);
        x.getResponseBody().write(bytes);
        x.close();
    }
}
