/*
 * Stand-in for STARFACE's contact service (bean "contactServiceImpl"). STARFACE is the host PBX and
 * is not rebuilt: this keeps the address books in memory and in a file of the data folder, so that
 * consecutive runs see the same books.
 */
package ersatz.starface;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.starface.pbx.common.model.OrderDirection;
import com.starface.pbx.contact.model.Attribute;
import com.starface.pbx.contact.model.Block;
import com.starface.pbx.contact.model.Contact;
import com.starface.pbx.contact.model.ContactOrderBy;
import com.starface.pbx.contact.model.ContactScheme;
import com.starface.pbx.contact.model.ContactSearchResult;
import com.starface.pbx.contact.model.CreateContact;
import com.starface.pbx.contact.model.Tag;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Kontaktdienst der Anlage: der Ordner „alle“ und je Benutzer ein privater Ordner. */
public final class KontaktDienst {

    public static final String ZENTRAL = "ordner-alle";

    private final Path datei;
    private final Map<String, Contact> kontakte;

    KontaktDienst(Path datei) throws IOException {
        this.datei = datei;
        kontakte = Files.isRegularFile(datei)
                ? new Gson().fromJson(Files.readString(datei), new TypeToken<LinkedHashMap<String, Contact>>() { }.getType())
                : new LinkedHashMap<>();
    }

    public static String privat(UUID benutzer) {
        return "privat-" + benutzer;
    }

    public List<Tag> getTags(UUID benutzer) {
        return List.of(new Tag(ZENTRAL, "contacts.folder.all", "Alle Kontakte"),
                new Tag(privat(benutzer), "contacts.folder.private", "Meine Kontakte"));
    }

    public ContactScheme getScheme(UUID benutzer) {
        return new ContactScheme(List.of(
                block("contact", "firstname", "familyname", "company"),
                block("address", "street", "postcode", "city", "state"),
                block("telephone", "phone", "homephone", "mobile"),
                block("email", "e-mail")));
    }

    private static Block block(String name, String... attribute) {
        List<Attribute> liste = new ArrayList<>();
        for (String a : attribute) liste.add(new Attribute(name + "." + a, a, "", a, List.of()));
        return new Block(name, liste, "contact.block." + name);
    }

    public synchronized String createContact(UUID benutzer, CreateContact neu) {
        String id = UUID.randomUUID().toString();
        kontakte.put(id, new Contact(id, neu.blocks(), neu.folderId()));
        speichern();
        return id;
    }

    public synchronized Contact getContact(UUID benutzer, String id) {
        return kontakte.get(id);
    }

    public synchronized void updateContact(UUID benutzer, Contact kontakt) {
        if (!kontakte.containsKey(kontakt.contactId())) {
            throw new IllegalArgumentException("Kontakt " + kontakt.contactId() + " gibt es nicht");
        }
        kontakte.put(kontakt.contactId(), kontakt);
        speichern();
    }

    public synchronized void deleteContact(UUID benutzer, String id) {
        if (kontakte.remove(id) == null) throw new IllegalArgumentException("Kontakt " + id + " gibt es nicht");
        speichern();
    }

    /** Kontakte des Ordners, in deren Werten der Suchtext vorkommt, nach Nachnamen sortiert. */
    public synchronized ContactSearchResult getContacts(UUID benutzer, String ordner, String suche,
            ContactOrderBy sortierung, OrderDirection richtung, int offset, int limit) {
        String s = suche == null ? "" : suche.toLowerCase();
        List<Contact> treffer = new ArrayList<>();
        for (Contact k : kontakte.values()) {
            if (k.folderId().equals(ordner) && werte(k).values().stream().anyMatch(w -> w.toLowerCase().contains(s))) {
                treffer.add(k);
            }
        }
        treffer.sort(Comparator.comparing(k -> werte(k).getOrDefault("familyname", "")));
        return new ContactSearchResult(treffer.subList(Math.min(offset, treffer.size()),
                Math.min(offset + limit, treffer.size())));
    }

    /** Attributwerte eines Kontakts nach Name. */
    public static Map<String, String> werte(Contact kontakt) {
        Map<String, String> werte = new LinkedHashMap<>();
        for (Block b : kontakt.blocks()) {
            for (Attribute a : b.attributes()) werte.put(a.name(), a.value() == null ? "" : a.value());
        }
        return werte;
    }

    private void speichern() {
        try {
            Files.writeString(datei, new Gson().toJson(kontakte), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
