/* Stand-in for the STARFACE module API (not served by Maven Central): only what this module uses. */
package de.vertico.starface.module.core.model;

public enum VariableType {
    STRING, BOOLEAN, OBJECT
}
