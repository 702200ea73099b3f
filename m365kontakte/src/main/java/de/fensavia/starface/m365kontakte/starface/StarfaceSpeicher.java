/*
 * Keeps string values per key as UTF-8 text files in one directory that the constructor creates.
 * Reading a key without a file yields null, writing null deletes the file, and any other write
 * goes through a temporary file that is then moved over the target.
 */
package de.fensavia.starface.m365kontakte.starface;

import de.fensavia.starface.m365kontakte.kern.Speicher;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Dateibasierter Speicher fuer Schluessel-Wert-Paare.
 *
 * Dateien liegen unter getInstanceDataDir()/rn-m365k/<key>.txt
 * (ersatzweise getModuleDataDir()/rn-m365k/<key>.txt).
 */
public final class StarfaceSpeicher implements Speicher {

    private final File ordner;

    public StarfaceSpeicher(Object modul) throws Exception {
        File instanz = (File) Rf.rufe(modul, "getInstanceDataDir");
        if (instanz == null) {
            // Ohne Instanz-Verzeichnis auf das Modul-Verzeichnis ausweichen.
            instanz = (File) Rf.rufe(modul, "getModuleDataDir");
        }
        ordner = new File(instanz, "rn-m365k");
        // An existing directory passes without calling mkdirs; otherwise a failed creation stops
        // construction.
        if (!ordner.isDirectory() && !ordner.mkdirs()) {
            throw new IllegalStateException(
                    "Datenverzeichnis nicht anlegbar: " + ordner);
        }
    }

    public File ordner() {
        return ordner;
    }

    private File datei(String key) {
        // Every character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore, so "a/b c" maps to "a_b_c.txt".
        return new File(ordner, key.replaceAll("[^A-Za-z0-9._-]", "_") + ".txt");
    }

    @Override
    public String lesen(String key) throws Exception {
        File f = datei(key);
        if (!f.isFile()) {
            // Null stands for an absent key.
            return null;
        }
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Override
    public void schreiben(String key, String wert) throws Exception {
        File f = datei(key);
        if (wert == null) {
            // Deleting a file that does not exist raises no error.
            Files.deleteIfExists(f.toPath());
            return;
        }
        // Atomar: erst temporaere Datei, dann verschieben, damit ein
        // Abbruch mitten im Schreiben keine halbe Datei hinterlaesst.
        File tmp = new File(ordner, f.getName() + ".tmp");
        Files.write(tmp.toPath(), wert.getBytes(StandardCharsets.UTF_8));
        // REPLACE_EXISTING lets the move overwrite an earlier value.
        Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }
}
