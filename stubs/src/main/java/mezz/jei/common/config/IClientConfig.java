// Stand-in for JEI's IClientConfig: JEI's client options.
package mezz.jei.common.config;

/**
 * Has only two options; JEI's client config declares many more.
 */
public interface IClientConfig {
    boolean isCenterSearchBarEnabled();

    boolean isLowMemorySlowSearchEnabled();
}
