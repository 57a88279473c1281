// Stand-in for Minecraft's LanguageManager: the client's language manager (no translations are loaded).
package net.minecraft.client.resources.language;

public class LanguageManager {
}
