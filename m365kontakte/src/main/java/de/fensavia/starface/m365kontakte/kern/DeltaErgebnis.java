/*
 * Carries one delta query into Abgleich: the contacts to create or update, the Graph IDs to
 * remove, and the full-sync flag, which makes Abgleich also delete entries missing from geaendert.
 */
package de.fensavia.starface.m365kontakte.kern;

import java.util.ArrayList;
import java.util.List;

/** Ergebnis einer Graph-Delta-Abfrage. */
public final class DeltaErgebnis {
    /** true = Vollabgleich. */
    public final boolean vollstaendig;
    public final String neuerDeltaLink;
    public final List<Kontakt> geaendert = new ArrayList<>();
    /** Graph-IDs gelöschter Kontakte. */
    public final List<String> entfernt = new ArrayList<>();

    public DeltaErgebnis(boolean vollstaendig, String neuerDeltaLink) {
        this.vollstaendig = vollstaendig;
        this.neuerDeltaLink = neuerDeltaLink;
    }
}
