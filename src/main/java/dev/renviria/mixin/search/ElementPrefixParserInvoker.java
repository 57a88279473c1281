package dev.renviria.mixin.search;

import mezz.jei.common.search.PrefixInfo;
import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.IListElementInfo;
import mezz.jei.gui.search.ElementPrefixParser;
import mezz.jei.gui.search.ElementSearchIndex;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes JEI's private {@code ElementPrefixParser.getPrefixInfo}, which maps an
 * {@code ElementSearchIndex} to its prefix info.
 */
@Mixin(value = ElementPrefixParser.class, remap = false)
public interface ElementPrefixParserInvoker {
    /**
     * ElementSearchMixin calls this to get a prefix before building its index off-thread. A null
     * result sends that index back to JEI's own sequential rebuild.
     */
    @Invoker(value = "getPrefixInfo", remap = false)
    PrefixInfo<IListElementInfo<?>, IListElement<?>> renviria$invokeGetPrefixInfo(ElementSearchIndex index);
}
