// Stand-in for the Paper API: only the members Lanridor calls.
package org.bukkit.entity;

import java.util.List;
import org.bukkit.inventory.MerchantRecipe;

public interface Villager extends LivingEntity {
    void setProfession(Profession profession);
    void setVillagerLevel(int level);
    void setVillagerExperience(int experience);
    void setRecipes(List<MerchantRecipe> recipes);

    enum Profession {
        NONE, ARMORER, BUTCHER, CARTOGRAPHER, CLERIC, FARMER, FISHERMAN, FLETCHER, LEATHERWORKER,
        LIBRARIAN, MASON, NITWIT, SHEPHERD, TOOLSMITH, WEAPONSMITH
    }
}
