/*
 * Protokoll that keeps every message in memory, prefixed with its level, for tests to inspect; the
 * cause passed to fehler is not kept.
 */
package de.fensavia.starface.m365kontakte.kern;

import java.util.ArrayList;
import java.util.List;

/** Sammelt die Meldungen eines Tests. */
final class TestProtokoll implements Protokoll {
    final List<String> zeilen = new ArrayList<>();

    @Override
    public void info(String text) {
        zeilen.add("info " + text);
    }

    @Override
    public void warnung(String text) {
        zeilen.add("warnung " + text);
    }

    @Override
    public void fehler(String text, Throwable ursache) {
        zeilen.add("fehler " + text);
    }
}
