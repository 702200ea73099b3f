/* Stand-in for a STARFACE contact model type (STARFACE is the host PBX, not rebuilt): only the members the module reaches. */
package com.starface.pbx.contact.model;

public enum ContactOrderBy {
    LAST_NAME
}
