package dev.renviria;

import mezz.jei.api.IModPlugin;

/**
 * A plugin that failed, and whether that was on the client.
 */
public final class FailedPlugin {

	public final IModPlugin plugin;
	public final boolean onClient;

	/**
	 * Both fields are set once here and never change.
	 */
	public FailedPlugin(IModPlugin plugin, boolean onClient) {
		this.plugin = plugin;
		this.onClient = onClient;
	}
}
