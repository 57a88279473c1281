// Stand-in for Forge's ServerStoppingEvent: posted on the Forge bus when the server stops.
package net.minecraftforge.event.server;

import net.minecraftforge.eventbus.api.Event;

public class ServerStoppingEvent extends Event {
}
