// Stand-in for JEI's IConnectionToServer: whether the server runs JEI.
package mezz.jei.common.network;

public interface IConnectionToServer {
    boolean isJeiOnServer();
}
