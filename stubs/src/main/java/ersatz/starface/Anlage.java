/*
 * Stand-in for STARFACE's user and licence beans ("personAndAccountHandler", "userAccountHandlerImpl",
 * "pbxLicenseServiceAdapterImpl"). STARFACE is the host PBX and is not rebuilt: users and the two
 * licence values come from a small settings file (stubs/starface-anlage.json).
 */
package ersatz.starface;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Benutzer und Lizenzwerte der Anlage aus der Einstellungsdatei. */
public final class Anlage {

    /** Ein STARFACE-Benutzer: Anmeldename, E-Mail-Adresse, Kontonummer. */
    public record Benutzer(String login, String email, Integer konto) {
        /** Bleibt über alle Läufe gleich. */
        public UUID uuid() {
            return UUID.nameUUIDFromBytes(("starface-" + login).getBytes(StandardCharsets.UTF_8));
        }
    }

    private record Einstellungen(String serverLicenseKey, String hardwareId, List<Benutzer> benutzer) {
    }

    private final Einstellungen einstellungen;

    public Anlage(Path datei) throws IOException {
        einstellungen = new Gson().fromJson(Files.readString(datei), Einstellungen.class);
    }

    public List<Benutzer> benutzer() {
        return einstellungen.benutzer();
    }

    public Map<String, String> getLoginToEMailMap() {
        Map<String, String> m = new LinkedHashMap<>();
        for (Benutzer b : benutzer()) m.put(b.login(), b.email());
        return m;
    }

    public Integer getAccountIdForLoginCached(String login) {
        return benutzer().stream().filter(b -> b.login().equals(login)).map(Benutzer::konto).findFirst().orElse(null);
    }

    public UUID getUuidByAccountId(Integer konto) {
        return benutzer().stream().filter(b -> b.konto().equals(konto)).map(Benutzer::uuid).findFirst().orElse(null);
    }

    public String getServerLicenseKey() {
        return einstellungen.serverLicenseKey();
    }

    public String getHardwareId() {
        return einstellungen.hardwareId();
    }
}
