/*
 * Wraps a single HTTP exchange so GraphClient can send requests through any implementation.
 * STANDARD sends them with the JDK HttpClient and reduces each response to its status, body text
 * and a Retry-After value in seconds.
 */
package de.fensavia.starface.m365kontakte.kern;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.Optional;

/** Netzwerk-Schnittstelle für Anmeldung und Kontaktabruf. */
public interface HttpZugang {

  /** Einheitliches Antwort-Paket. */
  final class Antwort {
    /** HTTP-Statuscode. */
    public final int status;
    /** Antworttext. */
    public final String text;
    /** Wartezeit laut {@code Retry-After} in Sekunden, sonst -1. */
    public final int erneutNach;

    public Antwort(int status, String text, int erneutNach) {
      this.status = status;
      // An absent body becomes an empty string, so callers can parse the text without a null
      // check.
      this.text = text == null ? "" : text;
      this.erneutNach = erneutNach;
    }
  }

  /**
   * Sends one request, with no body when inhalt is null. GraphClient expects error statuses to
   * come back as an Antwort rather than as an exception.
   */
  Antwort senden(String methode, String url, Map<String, String> kopfzeilen, String inhalt)
      throws IOException, InterruptedException;

  /** Standardverbindung mit {@link HttpClient}. */
  HttpZugang STANDARD =
      new HttpZugang() {
        // A single shared client: it allows 20 s to connect and follows redirects, except from
        // HTTPS to HTTP.
        private final HttpClient client =
            HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(20))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();

        @Override
        public Antwort senden(String methode, String url, Map<String, String> kopf, String inhalt)
            throws IOException, InterruptedException {
          // Each request may take up to 60 s before timing out.
          HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(60));
          kopf.forEach(builder::header);
          builder.method(
              methode,
              inhalt == null
                  ? HttpRequest.BodyPublishers.noBody()
                  : HttpRequest.BodyPublishers.ofString(inhalt, StandardCharsets.UTF_8));
          HttpResponse<String> antwort = client.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
          // Retry-After is read as whole seconds. A value that is not an integer, such as an HTTP
          // date, counts as 30 s, and without the header the value is -1.
          Optional<String> warten = antwort.headers().firstValue("Retry-After");
          int sekunden = -1;
          if (warten.isPresent()) {
            try {
              sekunden = Integer.parseInt(warten.get().trim());
            } catch (NumberFormatException e) {
              sekunden = 30;
            }
          }
          return new Antwort(antwort.statusCode(), antwort.body(), sekunden);
        }
      };
}
