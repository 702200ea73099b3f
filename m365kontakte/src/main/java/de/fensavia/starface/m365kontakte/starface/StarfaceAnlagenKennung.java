/*
 * Derives an installation ID from the STARFACE license service bean. It uses the server license
 * key, or the hardware ID if the key is null or blank, hashes "methodName:value" with SHA-256 and
 * returns "sf-" plus the first 32 hex characters.
 */
package de.fensavia.starface.m365kontakte.starface;

import de.fensavia.starface.m365kontakte.kern.AnlagenKennung;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

/**
 * Anlagenkennung aus dem Lizenzdienst der STARFACE (zuerst Lizenzschlüssel,
 * sonst Hardware-ID), als gekürzter SHA-256-Hash.
 */
public final class StarfaceAnlagenKennung implements AnlagenKennung {

    private final Object spring;

    StarfaceAnlagenKennung(Object spring) {
        this.spring = spring;
    }

    @Override
    public String kennung() throws Exception {
        Object dienst = Rf.rufe(spring, "getBean",
                new Class<?>[]{String.class}, "pbxLicenseServiceAdapterImpl");
        String schluessel = null;
        // The method name is part of the hashed text, so the same value from either source gives
        // different IDs.
        for (String methode : new String[]{"getServerLicenseKey", "getHardwareId"}) {
            Object wert = Rf.rufe(dienst, methode);
            if (wert != null && !String.valueOf(wert).isBlank()) {
                schluessel = methode + ":" + String.valueOf(wert).trim();
                break;
            }
        }
        // Thrown when both sources return null or blank.
        if (schluessel == null) {
            throw new IllegalStateException("Die STARFACE liefert weder Lizenzschlüssel "
                    + "noch Hardware-ID.");
        }
        byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest(schluessel.getBytes(StandardCharsets.UTF_8));
        // 32 hex characters are 128 of the 256 hash bits. HexFormat.of() writes lowercase, so the
        // result is 35 characters, for example "sf-" followed by 32 lowercase hex digits.
        return "sf-" + HexFormat.of().formatHex(hash).substring(0, 32);
    }
}
