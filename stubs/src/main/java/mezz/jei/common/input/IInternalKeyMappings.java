// Stand-in for JEI's IInternalKeyMappings: JEI's key bindings, handed to input targets.
package mezz.jei.common.input;

/**
 * Empty here, unlike JEI's, which declares its key mappings such as getShowRecipe.
 */
public interface IInternalKeyMappings {
}
