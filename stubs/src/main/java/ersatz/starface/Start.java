/*
 * Stand-in for STARFACE's part in calling the module function (STARFACE is the host PBX, not
 * rebuilt): creates RnM365KontakteAbgleich, sets its inputs by label, calls execute and prints the
 * report and the address books.
 */
package ersatz.starface;

import de.vertico.starface.module.core.model.VariableType;
import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.annotations.InputVar;
import de.vertico.starface.module.core.runtime.annotations.OutputVar;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

/** Aufruf: Start &lt;Datenordner&gt; Label=Wert … */
public final class Start {

    private Start() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("Aufruf: starface.sh <Datenordner> Label=Wert …");
            System.exit(2);
        }
        Umgebung umgebung = new Umgebung(new File(args[0]),
                new File(System.getProperty("starface.ressourcen", "modulfunktion/target")),
                Path.of(System.getProperty("starface.anlage", "stubs/starface-anlage.json")));
        IBaseExecutable funktion = (IBaseExecutable) Class.forName("RnM365KontakteAbgleich")
                .getDeclaredConstructor().newInstance();
        for (int i = 1; i < args.length; i++) {
            int gleich = args[i].indexOf('=');
            setzen(funktion, args[i].substring(0, Math.max(0, gleich)), args[i].substring(gleich + 1));
        }
        funktion.execute(umgebung);
        for (Field f : funktion.getClass().getFields()) {
            if (f.isAnnotationPresent(OutputVar.class)) {
                System.out.println(f.getAnnotation(OutputVar.class).label() + ":\n" + f.get(funktion));
            }
        }
        for (Future<?> auftrag : umgebung.auftraege()) {
            System.out.println("Hintergrundlauf:\n" + auftrag.get());
        }
        umgebung.beenden();
        for (Map.Entry<String, List<Map<String, String>>> buch : umgebung.adressbuecher().entrySet()) {
            System.out.println("Adressbuch " + buch.getKey() + " (" + buch.getValue().size() + "):");
            for (Map<String, String> kontakt : buch.getValue()) {
                System.out.println("  " + String.join(" | ",
                        kontakt.values().stream().filter(w -> !w.isBlank()).toList()));
            }
        }
    }

    /** Setzt das Eingabefeld mit diesem Label: BOOLEAN aus true/false, sonst der Text. */
    static void setzen(Object funktion, String label, String wert) throws IllegalAccessException {
        for (Field f : funktion.getClass().getFields()) {
            InputVar e = f.getAnnotation(InputVar.class);
            if (e != null && e.label().equals(label)) {
                f.set(funktion, e.type() == VariableType.BOOLEAN ? Boolean.parseBoolean(wert) : wert);
                return;
            }
        }
        throw new IllegalArgumentException("Kein Eingabefeld " + label);
    }
}
