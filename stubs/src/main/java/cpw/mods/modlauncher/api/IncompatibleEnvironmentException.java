// Stand-in for ModLauncher's IncompatibleEnvironmentException: a transformation service refuses the environment.
package cpw.mods.modlauncher.api;

public class IncompatibleEnvironmentException extends Exception {
    public IncompatibleEnvironmentException(String message) {
        super(message);
    }
}
