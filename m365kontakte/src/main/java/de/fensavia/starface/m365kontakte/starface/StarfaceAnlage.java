/*
 * Implements Lauf.Anlage with STARFACE Spring beans taken from the host's
 * springApplicationContext. benutzer() maps each login to an account ID and a UUID, caching both
 * the list and an account-ID-to-UUID map. The address book methods use that map and the contact
 * service's tags to locate a user's private folder or the shared "all" folder. They then return
 * StarfaceAdressbuch instances that share the same Speicher.
 */
package de.fensavia.starface.m365kontakte.starface;

import de.fensavia.starface.m365kontakte.kern.Adressbuch;
import de.fensavia.starface.m365kontakte.kern.AnlagenKennung;
import de.fensavia.starface.m365kontakte.kern.Lauf;
import de.fensavia.starface.m365kontakte.kern.Protokoll;
import de.fensavia.starface.m365kontakte.kern.Speicher;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Brückenkopf zur STARFACE: Aufzählung der Benutzer und Zugriff auf die
 * Adressbücher über die Spring-Beans der Anlage.
 */
public final class StarfaceAnlage implements Lauf.Anlage {

    /**
     * Tag aliases are matched by suffix, or by tag name with '.' turned into '/', so "folder.all"
     * also matches a tag named "folder/all".
     */
    private static final String ZENTRAL = "folder.all";
    private static final String PRIVAT = "folder.private";

    private final Object spring;
    private final Object kontaktDienst;
    private final Speicher speicher;
    private final Protokoll protokoll;
    /**
     * Filled only by benutzer(). The key is the account ID as a string, the same value given to
     * Lauf.Benutzer as starfaceId.
     */
    private final Map<String, UUID> uuidJeKonto = new LinkedHashMap<>();
    /**
     * Null until the first benutzer() call, after which the same list is returned for the object's
     * lifetime.
     */
    private List<Lauf.Benutzer> benutzerListe;

    public StarfaceAnlage(Object host, Speicher speicher, Protokoll protokoll) throws Exception {
        // Throws if the host has no springApplicationContext method or the contact service bean is
        // missing.
        this.spring = Rf.rufe(host, "springApplicationContext");
        this.kontaktDienst = bean("contactServiceImpl");
        this.speicher = speicher;
        this.protokoll = protokoll;
    }

    private Object bean(String name) throws Exception {
        return Rf.rufe(spring, "getBean", new Class<?>[]{String.class}, name);
    }

    @Override
    public AnlagenKennung kennung() {
        return new StarfaceAnlagenKennung(spring);
    }

    @Override
    public List<Lauf.Benutzer> benutzer() throws Exception {
        if (benutzerListe != null) return benutzerListe;
        Object personen = bean("personAndAccountHandler");
        Object konten = bean("userAccountHandlerImpl");
        @SuppressWarnings("unchecked")
        Map<String, String> emails = (Map<String, String>)
                Rf.rufe(personen, "getLoginToEMailMap");
        List<Lauf.Benutzer> liste = new ArrayList<>();
        for (var eintrag : emails.entrySet()) {
            try {
                Object idObjekt = Rf.rufe(konten, "getAccountIdForLoginCached",
                        new Class<?>[]{String.class}, eintrag.getKey());
                // Logins with no account ID or no UUID are skipped silently. Any exception for one
                // login is logged as a warning and that login is skipped, so the listing
                // continues.
                if (idObjekt == null) continue;
                // Goes through the string form, so a Long 42 becomes "42" and then Integer 42. A
                // non-numeric value throws NumberFormatException and ends as a warning.
                Integer konto = Integer.valueOf(String.valueOf(idObjekt));
                UUID uuid = (UUID) Rf.rufe(personen, "getUuidByAccountId",
                        new Class<?>[]{Integer.class}, konto);
                if (uuid == null) continue;
                uuidJeKonto.put(String.valueOf(konto), uuid);
                liste.add(new Lauf.Benutzer(String.valueOf(konto), eintrag.getValue()));
            } catch (Exception e) {
                protokoll.warnung("Benutzer " + eintrag.getKey() + " übersprungen: "
                        + e.getMessage());
            }
        }
        benutzerListe = liste;
        return liste;
    }

    @Override
    public Adressbuch persoenlichesAdressbuch(Lauf.Benutzer benutzer, String bezeichnung) {
        try {
            // Loads users if the map is still empty. If an earlier load returned an empty list,
            // the cached list comes back and the map stays empty.
            if (uuidJeKonto.isEmpty()) benutzer();
            UUID uuid = uuidJeKonto.get(benutzer.starfaceId);
            // A user whose account is no longer in the map gets an exception here instead of an
            // address book.
            if (uuid == null) throw new IllegalStateException("Benutzer existiert nicht mehr");
            String ordner = ordnerId(uuid, PRIVAT);
            return new StarfaceAdressbuch(kontaktDienst, uuid, ordner, bezeichnung, speicher);
        } catch (Exception e) {
            throw new IllegalStateException("Persönliches Adressbuch von Konto "
                    + benutzer.starfaceId + " nicht erreichbar: " + e.getMessage(), e);
        }
    }

    @Override
    public Adressbuch zentralesAdressbuch(String bezeichnung) {
        try {
            // Users are tried in listing order, and the first whose tags contain the "all" folder
            // supplies the UUID used for the central book. An exception for any user ends the
            // whole search.
            for (Lauf.Benutzer b : benutzer()) {
                UUID uuid = uuidJeKonto.get(b.starfaceId);
                String ordner = ordnerIdOderNull(uuid, ZENTRAL);
                if (ordner != null) {
                    return new StarfaceAdressbuch(kontaktDienst, uuid, ordner, bezeichnung, speicher);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Zentrales Adressbuch nicht erreichbar: "
                    + e.getMessage(), e);
        }
        // Reached when there are no users or none of them sees the "all" folder.
        throw new IllegalStateException("Zentrales Adressbuch nicht erreichbar: "
                + "kein Benutzer mit Zugriff auf den Ordner „alle“.");
    }

    private String ordnerId(UUID uuid, String alias) throws Exception {
        String id = ordnerIdOderNull(uuid, alias);
        if (id == null) throw new IllegalStateException("Ordner " + alias + " nicht gefunden");
        return id;
    }

    @SuppressWarnings("unchecked")
    private String ordnerIdOderNull(UUID uuid, String alias) throws Exception {
        // Lists the user's tags and returns the tagId of the first matching tag as a string, or
        // null if none matches.
        for (Object tag : (List<Object>) Rf.rufe(kontaktDienst, "getTags",
                new Class<?>[]{UUID.class}, uuid)) {
            String a = String.valueOf(Rf.komponente(tag, "alias"));
            String name = String.valueOf(Rf.komponente(tag, "name"));
            if (a.endsWith(alias) || name.equals(alias.replace('.', '/'))) {
                return String.valueOf(Rf.komponente(tag, "tagId"));
            }
        }
        return null;
    }
}
