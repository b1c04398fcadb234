/**
 * A drink order: a recipe of up to two ingredients, each an item id with the amount it needs, a
 * name, and a bonus added to its value. setup names the recipe and sets how many ingredients it
 * has; set fills one of them. getValue is the bonus plus the amounts of all ingredients, so a
 * plain recipe of two fruits is worth 2. valid is false for the Void recipe (PlayScreen.voidRecipe),
 * which is no real recipe.
 */
class Recipe {
    String name = "";
    int size;
    int[] ids = new int[2];
    int[] amounts = new int[2];
    float value;
    int extraCount;
    int[] extraIds = new int[2];
    boolean valid = true;

    void setup(String name, int size, int value) {
        this.name = name;
        this.size = size;
        this.value = value;
    }

    void set(int slot, int id, int amount) {
        ids[slot] = id;
        amounts[slot] = amount;
    }

    String getName() {
        return name;
    }

    float getValue() {
        float total = value;
        for (int i = 0; i < size; i++) {
            total += amounts[i];
        }
        return total;
    }
}
