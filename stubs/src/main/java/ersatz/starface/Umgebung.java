/*
 * Stand-in for the runtime environment that STARFACE hands to a module function. STARFACE is the
 * host PBX and is not rebuilt: this gives the module its log, data folder, resource files,
 * background executor and the Spring beans it reaches by reflection.
 */
package ersatz.starface;

import com.starface.pbx.common.model.OrderDirection;
import com.starface.pbx.contact.model.Contact;
import com.starface.pbx.contact.model.ContactOrderBy;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** Laufzeitumgebung einer Modulfunktion. */
public final class Umgebung implements IRuntimeEnvironment {

    /** Log der Umgebung: eine Zeile je Meldung. */
    public static final class Log {
        public void info(Object text) {
            System.out.println("INFO  " + text);
        }

        public void warn(Object text) {
            System.out.println("WARN  " + text);
        }

        public void error(Object text) {
            System.out.println("ERROR " + text);
        }
    }

    /** Die Spring-Beans der Anlage, soweit das Modul sie anspricht. */
    public static final class SpringKontext {
        private final Map<String, Object> beans = new LinkedHashMap<>();

        public Object getBean(String name) {
            Object bean = beans.get(name);
            if (bean == null) throw new IllegalArgumentException("Keine Bean " + name);
            return bean;
        }
    }

    private final File daten;
    private final File ressourcen;
    private final Anlage anlage;
    private final KontaktDienst kontakte;
    private final Log log = new Log();
    private final SpringKontext spring = new SpringKontext();
    private final ExecutorService ausfuehrung = Executors.newCachedThreadPool();
    private final List<Future<?>> auftraege = new ArrayList<>();

    /**
     * @param daten      Datenordner der Modulinstanz
     * @param ressourcen Ordner mit den Ressourcen des Moduls (rnm365k.dat)
     * @param anlage     Einstellungsdatei mit Benutzern und Lizenzwerten
     */
    public Umgebung(File daten, File ressourcen, Path anlage) throws IOException {
        this.daten = daten;
        this.ressourcen = ressourcen;
        daten.mkdirs();
        this.anlage = new Anlage(anlage);
        this.kontakte = new KontaktDienst(new File(daten, "starface-kontakte.json").toPath());
        spring.beans.put("contactServiceImpl", kontakte);
        spring.beans.put("personAndAccountHandler", this.anlage);
        spring.beans.put("userAccountHandlerImpl", this.anlage);
        spring.beans.put("pbxLicenseServiceAdapterImpl", this.anlage);
    }

    public Log getLog() {
        return log;
    }

    public File getInstanceDataDir() {
        return daten;
    }

    public File findResourceFile(String name) {
        File f = new File(ressourcen, name);
        return f.isFile() ? f : null;
    }

    public synchronized <T> Future<T> submit(Callable<T> aufgabe) {
        Future<T> f = ausfuehrung.submit(aufgabe);
        auftraege.add(f);
        return f;
    }

    public SpringKontext springApplicationContext() {
        return spring;
    }

    /** Die über submit gestarteten Aufträge. */
    public synchronized List<Future<?>> auftraege() {
        return new ArrayList<>(auftraege);
    }

    public void beenden() {
        ausfuehrung.shutdown();
    }

    /** Das zentrale Adressbuch und das persönliche jedes Benutzers, je Kontakt seine Attributwerte. */
    public Map<String, List<Map<String, String>>> adressbuecher() {
        Map<String, List<Map<String, String>>> buecher = new LinkedHashMap<>();
        List<Anlage.Benutzer> benutzer = anlage.benutzer();
        buecher.put("zentral", buch(benutzer.get(0), KontaktDienst.ZENTRAL));
        for (Anlage.Benutzer b : benutzer) {
            buecher.put("persönlich " + b.login(), buch(b, KontaktDienst.privat(b.uuid())));
        }
        return buecher;
    }

    private List<Map<String, String>> buch(Anlage.Benutzer b, String ordner) {
        List<Map<String, String>> liste = new ArrayList<>();
        for (Contact k : kontakte.getContacts(b.uuid(), ordner, "", ContactOrderBy.LAST_NAME,
                OrderDirection.DEFAULT, 0, Integer.MAX_VALUE).elements()) {
            liste.add(KontaktDienst.werte(k));
        }
        return liste;
    }
}
