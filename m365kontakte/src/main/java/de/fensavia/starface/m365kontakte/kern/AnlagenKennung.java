package de.fensavia.starface.m365kontakte.kern;

/**
 * Liefert eine Kennung der STARFACE-Anlage.
 */
public interface AnlagenKennung {
    /**
     * May throw; callers must handle a failed lookup.
     */
    String kennung() throws Exception;
}
