// Stand-in for Minecraft's ModelManager: the model manager (no models are baked).
package net.minecraft.client.resources.model;

public class ModelManager {
}
