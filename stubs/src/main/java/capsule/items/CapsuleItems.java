// Stand-in for Capsule's CapsuleItems: its items, set when registered; the upgraded capsule may be left unset.
package capsule.items;

import net.minecraft.world.item.Item;

public class CapsuleItems {
    public static Item upgradedCapsule;
}
