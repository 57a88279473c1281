// Stand-in for FML's FMLEnvironment: the running Dist (system property fml.dist, CLIENT by default).
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLEnvironment {
    public static volatile Dist dist = Dist.valueOf(System.getProperty("fml.dist", "CLIENT"));

    private FMLEnvironment() {
    }
}
