/*
 * Formats a date for display as day.month.four-digit year and gives "?" when the date is null,
 * using one shared formatter.
 */
package de.fensavia.starface.m365kontakte.kern;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/** Gemeinsames Anzeigeformat für Datumsangaben (deutsches Datum). */
final class Datum {
    private static final DateTimeFormatter DE =
            DateTimeFormatter.ofPattern("dd.MM.yyyy");

    private Datum() {
    }

    static String de(LocalDate tag) {
        return tag == null ? "?" : tag.format(DE);
    }
}
