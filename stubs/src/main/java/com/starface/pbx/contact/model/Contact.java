/* Stand-in for a STARFACE contact model type (STARFACE is the host PBX, not rebuilt): only the members the module reaches. */
package com.starface.pbx.contact.model;

import java.util.List;

/** folderId is carried over unchanged when the module replaces the blocks. */
public record Contact(String contactId, List<Block> blocks, String folderId) {
}
