/*
 * Checks that decoding a recipe packet survives one recipe the client cannot read. The Smelt
 * serializer throws when its result is not in the f_257033_ registry. The decoder is expected to
 * skip that recipe's body, log how many bytes it resynced over, and keep the other recipes in
 * order. The second test covers a body that contains the same id as a recipe header. It also
 * covers two cases where the failure must be rethrown: a failing last recipe, and a body too long
 * for the decoder to find the next header.
 */
package dev.renviria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.renviria.client.RecipeSyncProgress;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundUpdateRecipesPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** A server recipe packet with one undecodable recipe keeps the others. */
@ExtendWith(InGame.class)
class RecipePacketResyncTest {

    static final ResourceLocation TYPE = new ResourceLocation("test:smelt");
    /**
     * SMELT is built from TYPE, and the static block later registers SERIALIZER under that same
     * TYPE, so one id names both the recipe type and its serializer.
     */
    static final RecipeType<Smelt> SMELT = RecipeType.simple(TYPE);

    /** A recipe naming its result and input items; the client cannot decode one whose result it does not know. */
    record Smelt(ResourceLocation m_6423_, ResourceLocation result, List<ResourceLocation> inputs) implements Recipe<Container> {
        public RecipeType<?> getType() {
            return SMELT;
        }

        public RecipeSerializer<?> getSerializer() {
            return SERIALIZER;
        }
    }

    static final RecipeSerializer<Smelt> SERIALIZER = new RecipeSerializer<>() {
        public Smelt m_8005_(ResourceLocation id, FriendlyByteBuf buf) {
            // The result is read before the check, so when the check throws, those bytes are
            // already consumed and only the rest of the body is left to skip.
            ResourceLocation result = buf.m_130281_();
            // A null answer for the result is this serializer's only failure. Its message,
            // "Unknown item ...", reappears verbatim in the skip log and in the rethrown
            // exception.
            if (BuiltInRegistries.f_257033_.m_7745_(result) == null) {
                throw new IllegalArgumentException("Unknown item " + result);
            }
            List<ResourceLocation> inputs = new ArrayList<>();
            // Reads a varint count, then that many locations; a count of 0 leaves inputs empty.
            for (int i = buf.readVarInt(); i > 0; i--) {
                inputs.add(buf.m_130281_());
            }
            return new Smelt(id, result, inputs);
        }

        public void toNetwork(FriendlyByteBuf buf, Smelt recipe) {
            // Writes result, count and inputs in the order m_8005_ reads them. With the varint
            // length prefix of writeResourceLocation, bad's body is 1+12 bytes for test:missing
            // plus 1 byte for a zero count: the 14 bytes the first test's log reports.
            buf.writeResourceLocation(recipe.result()).writeVarInt(recipe.inputs().size());
            recipe.inputs().forEach(buf::writeResourceLocation);
        }
    };

    static {
        // This block must come after SERIALIZER's initializer, since static initializers run in
        // source order; placed above it, the block would register null. test:ingot is registered
        // so that only test:missing fails to decode.
        Registry.register(BuiltInRegistries.f_256769_, TYPE, SERIALIZER);
        Registry.register(BuiltInRegistries.f_257033_, new ResourceLocation("test:ingot"), new Item(new Item.Properties()));
    }

    static Smelt smelt(String id, String result, ResourceLocation... inputs) {
        // The id gets the test namespace, while result is parsed as a full location such as
        // test:ingot.
        return new Smelt(new ResourceLocation("test", id), new ResourceLocation(result), List.of(inputs));
    }

    /** The bytes the server sends for these recipes. */
    static FriendlyByteBuf packet(Recipe<?>... recipes) {
        FriendlyByteBuf buf = new FriendlyByteBuf();
        // Encoding through the vanilla packet's write gives the same bytes the decoder later
        // reads: a header and a serializer body for each recipe.
        new ClientboundUpdateRecipesPacket(List.of(recipes)).write(buf);
        return buf;
    }

    @Test
    void undecodableMiddleRecipeIsSkippedAndTheOthersKept() {
        Smelt a = smelt("a", "test:ingot"), bad = smelt("bad", "test:missing"), c = smelt("c", "test:ingot", new ResourceLocation("test:ingot"));
        ClientPacketListener connection = new ClientPacketListener(new RecipeManager());
        // Building the packet from the buffer runs the decode, where bad is skipped; the listener
        // then hands the surviving recipes to its recipe manager.
        connection.handleUpdateRecipes(new ClientboundUpdateRecipesPacket(packet(a, bad, c)));
        // The order a, c shows that the recipe after the skipped one is read from its own header,
        // not from shifted bytes.
        assertEquals(List.of(a, c), connection.getRecipeManager().getAllRecipesFor(SMELT));
        assertTrue(InGame.logged("JEI Async: skipped recipe test:bad in the server packet (Unknown item test:missing), "
                + "resynced to the next recipe +14 bytes"));
        assertTrue(InGame.logged("JEI Async: server recipe packet dropped 1 recipes and kept 2"));
        // Decoding or handling the packet is expected to record activity in RecipeSyncProgress.
        assertTrue(RecipeSyncProgress.lastActivityMs() > 0);
    }

    @Test
    void resyncSkipsHeadersWithEqualIdsAndRethrowsWithoutAHeaderInTheWindow() {
        Smelt a = smelt("a", "test:ingot"), bad = smelt("bad", "test:missing"), c = smelt("c", "test:ingot", new ResourceLocation("test:ingot"));
        // Baseline: without bad, the same two recipes decode.
        assertEquals(List.of(a, c), new ClientboundUpdateRecipesPacket(packet(a, c)).getRecipes());
        // Two inputs equal to TYPE put the serializer's registered id inside bad's body, where a
        // search for the next header can meet it first. The expected result shows these
        // look-alikes are passed over.
        Smelt badWithEqualIds = smelt("bad", "test:missing", TYPE, TYPE);
        assertEquals(List.of(a, c), new ClientboundUpdateRecipesPacket(packet(a, badWithEqualIds, c)).getRecipes());
        // 36 bytes is the 14 from before plus two test:smelt locations of 1+10 bytes each.
        assertTrue(InGame.logged("JEI Async: skipped recipe test:bad in the server packet (Unknown item test:missing), "
                + "resynced to the next recipe +36 bytes"));

        ResourceLocation[] twelve = new ResourceLocation[12];
        Arrays.fill(twelve, new ResourceLocation("test:ingot"));
        // In packet(a, bad) nothing follows the failure. In the other packet, twelve test:ingot
        // inputs make bad's body 14 + 12×11 = 146 bytes, which puts c's header past the window the
        // decoder searches. Both packets must rethrow the serializer's own exception.
        for (FriendlyByteBuf buf : List.of(packet(a, bad), packet(a, smelt("bad", "test:missing", twelve), c))) {
            IllegalArgumentException failure = assertThrows(IllegalArgumentException.class,
                    () -> new ClientboundUpdateRecipesPacket(buf));
            assertEquals("Unknown item test:missing", failure.getMessage());
        }
    }
}
