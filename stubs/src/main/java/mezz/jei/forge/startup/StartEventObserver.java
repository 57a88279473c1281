// Stand-in for JEI Forge's StartEventObserver: holds JEI's start until the client logged in and got the server's
// recipes, then runs the start (a sync while JEI runs is ignored); stops JEI again when the player leaves.
package mezz.jei.forge.startup;

import mezz.jei.common.network.IConnectionToServer;
import mezz.jei.forge.events.PermanentEventSubscriptions;

import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RecipesUpdatedEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StartEventObserver {
    private static final Logger LOGGER = LogManager.getLogger();

    private enum State {
        DISABLED, LISTENING, JEI_STARTED
    }

    private IConnectionToServer serverConnection;
    private Runnable startRunnable;
    private Runnable stopRunnable;
    private State state = State.DISABLED;
    private boolean observedLogin;
    private boolean observedRecipeSync;

    public StartEventObserver(IConnectionToServer serverConnection, Runnable startRunnable, Runnable stopRunnable) {
        this.serverConnection = serverConnection;
        this.startRunnable = startRunnable;
        this.stopRunnable = stopRunnable;
    }

    public void register(PermanentEventSubscriptions subscriptions) {
        subscriptions.register(ClientPlayerNetworkEvent.LoggingIn.class, event -> {
            observedLogin = true;
            startIfReady();
        });
        subscriptions.register(ClientPlayerNetworkEvent.LoggingOut.class, event -> {
            clearObservedStartEvents();
            transitionState(State.LISTENING);
        });
        subscriptions.register(RecipesUpdatedEvent.class, this::onRecipesUpdatedEvent);
        transitionState(State.LISTENING);
    }

    private void onRecipesUpdatedEvent(RecipesUpdatedEvent event) {
        if (state == State.JEI_STARTED) {
            // A running JEI keeps the recipes it started with.
            return;
        }
        observedRecipeSync = true;
        startIfReady();
    }

    private void startIfReady() {
        if (state == State.LISTENING && observedLogin && observedRecipeSync) {
            LOGGER.info("Starting JEI (JEI on the server: {})", serverConnection.isJeiOnServer());
            transitionState(State.JEI_STARTED);
        }
    }

    private void transitionState(State newState) {
        if (state == newState) {
            return;
        }
        State oldState = state;
        state = newState;
        if (oldState == State.JEI_STARTED) {
            stopRunnable.run();
        }
        if (newState == State.JEI_STARTED) {
            clearObservedStartEvents();
            startRunnable.run();
        }
    }

    private void clearObservedStartEvents() {
        observedLogin = false;
        observedRecipeSync = false;
    }
}
