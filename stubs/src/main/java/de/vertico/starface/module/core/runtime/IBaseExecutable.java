/* Stand-in for the STARFACE module API (not served by Maven Central): only what this module uses. */
package de.vertico.starface.module.core.runtime;

public interface IBaseExecutable {
    void execute(IRuntimeEnvironment environment) throws Exception;
}
