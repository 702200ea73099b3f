package de.fensavia.starface.m365kontakte.kern;

/** Dauerhafter Schlüssel-Wert-Speicher des Moduls. */
public interface Speicher {

    /** @return der gespeicherte Wert oder {@code null}, wenn nichts gespeichert ist */
    String lesen(String schluessel) throws Exception;

    /** Speichert einen Wert; {@code null} entfernt den Eintrag. */
    void schreiben(String schluessel, String wert) throws Exception;
}
