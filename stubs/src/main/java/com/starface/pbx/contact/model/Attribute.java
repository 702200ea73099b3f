/* Stand-in for a STARFACE contact model type (STARFACE is the host PBX, not rebuilt): only the members the module reaches. */
package com.starface.pbx.contact.model;

import java.util.List;

public record Attribute(String displayKey, String name, String value, String i18nDisplayName,
                        List<String> additionalValues) {
}
