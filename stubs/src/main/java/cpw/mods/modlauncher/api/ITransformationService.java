// Stand-in for ModLauncher's ITransformationService: a service the launcher loads and takes through its lifecycle.
package cpw.mods.modlauncher.api;

import java.util.Set;

public interface ITransformationService {
    String name();

    void onLoad(IEnvironment env, Set<String> otherServices) throws IncompatibleEnvironmentException;

    void initialize(IEnvironment environment);

    void beginScanning(IEnvironment environment);
}
