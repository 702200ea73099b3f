/*
 * Reflection helpers that let the STARFACE adapter classes call methods on host objects whose
 * types are only known at run time. finde resolves a method and rufe invokes it, rethrowing the
 * callee's own exception instead of InvocationTargetException. komponente, mitKomponente and neu
 * read, copy and build Java records through their components and canonical constructor, which is
 * how the STARFACE model objects are handled.
 */
package de.fensavia.starface.m365kontakte.starface;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.RecordComponent;

/**
 * Kleine Reflections-Hilfen.
 */
final class Rf {

    /**
     * No instances; only the static helpers are used.
     */
    private Rf() {}

    /**
     * Sucht eine Methode: zuerst auf den public Schnittstellen, dann auf den
     * public Klassen der Hierarchie, zuletzt direkt auf der Klasse des Ziels.
     */
    static Method finde(Object ziel, String name, Class<?>... typen)
            throws NoSuchMethodException {
        // Walks the class chain from the runtime class upward. At each level the public interfaces
        // are tried first, then the class itself if it is public, so the returned Method is
        // declared on a public type and can be invoked on objects whose concrete class is not
        // public.
        for (Class<?> k = ziel.getClass(); k != null; k = k.getSuperclass()) {
            for (Class<?> i : k.getInterfaces()) {
                if (Modifier.isPublic(i.getModifiers())) {
                    try {
                        return i.getMethod(name, typen);
                    } catch (NoSuchMethodException ignoriert) {
                    }
                }
            }
            if (Modifier.isPublic(k.getModifiers())) {
                try {
                    return k.getMethod(name, typen);
                } catch (NoSuchMethodException ignoriert) {
                }
            }
        }
        // Fallback on the concrete class, which throws NoSuchMethodException if the method is
        // missing. A failed setAccessible is ignored, so the later invoke may still be refused.
        Method m = ziel.getClass().getMethod(name, typen);
        try {
            m.setAccessible(true);
        } catch (RuntimeException ignoriert) {
        }
        return m;
    }

    static Object rufe(Object ziel, String name, Class<?>[] typen, Object... argumente)
            throws Exception {
        try {
            // argumente must match typen in count and order. An Exception thrown by the callee is
            // rethrown unchanged, while an Error is wrapped in a plain Exception.
            return finde(ziel, name, typen).invoke(ziel, argumente);
        } catch (InvocationTargetException e) {
            Throwable ursache = e.getCause();
            if (ursache instanceof Exception a) throw a;
            throw new Exception(ursache);
        }
    }

    static Object rufe(Object ziel, String name) throws Exception {
        // Shortcut for methods without parameters.
        return rufe(ziel, name, new Class<?>[0]);
    }

    /** Liest den Wert einer Record-Komponente über ihren Accessor. */
    static Object komponente(Object datenTraeger, String name) throws Exception {
        // Matches the component by exact name and reads it through its accessor. For a class that
        // is not a record, getRecordComponents returns null and this loop throws
        // NullPointerException.
        for (RecordComponent c : datenTraeger.getClass().getRecordComponents()) {
            if (c.getName().equals(name)) {
                Method acc = c.getAccessor();
                acc.setAccessible(true);
                return acc.invoke(datenTraeger);
            }
        }
        // An unknown component name gives NoSuchFieldException carrying the class and component
        // name.
        throw new NoSuchFieldException(datenTraeger.getClass().getName() + "." + name);
    }

    /**
     * Erzeugt eine Kopie eines Record-Objekts mit einem geänderten Feld – über
     * den kanonischen Konstruktor des Records.
     */
    static Object mitKomponente(Object datenTraeger, String name, Object wert)
            throws Exception {
        // Records cannot be changed in place, so a new instance is built. Every component except
        // the named one is copied through its accessor, in declaration order. If the name matches
        // no component, the result is an unchanged copy.
        RecordComponent[] cs = datenTraeger.getClass().getRecordComponents();
        Class<?>[] typen = new Class<?>[cs.length];
        Object[] werte = new Object[cs.length];
        for (int i = 0; i < cs.length; i++) {
            typen[i] = cs[i].getType();
            werte[i] = cs[i].getName().equals(name) ? wert
                    : komponente(datenTraeger, cs[i].getName());
        }
        Constructor<?> k =
                datenTraeger.getClass().getDeclaredConstructor(typen);
        k.setAccessible(true);
        return k.newInstance(werte);
    }

    /** Erzeugt ein Record-Objekt über den kanonischen Konstruktor. */
    static Object neu(Class<?> klasse, Object... argumente) throws Exception {
        // The canonical constructor's parameter types follow the component order, so argumente
        // must be given in that same order and count.
        RecordComponent[] cs = klasse.getRecordComponents();
        Class<?>[] typen = new Class<?>[cs.length];
        for (int i = 0; i < cs.length; i++) {
            typen[i] = cs[i].getType();
        }
        Constructor<?> k = klasse.getDeclaredConstructor(typen);
        k.setAccessible(true);
        return k.newInstance(argumente);
    }
}
