/* Stand-in for the STARFACE module API (not served by Maven Central): only what this module uses. */
package de.vertico.starface.module.core.runtime;

/** The module reaches everything on the environment by reflection. */
public interface IRuntimeEnvironment {
}
