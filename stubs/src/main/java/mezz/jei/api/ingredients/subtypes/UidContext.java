// Stand-in for JEI's UidContext: whether a uid is asked for the ingredient list or for recipe lookup.
package mezz.jei.api.ingredients.subtypes;

public enum UidContext {
    Ingredient,
    Recipe
}
