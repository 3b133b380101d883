// Stand-in for the host server: a villager (profession, level, experience, trades); no AI.
package standin.server.world;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.MerchantRecipe;

public final class StandinVillager extends StandinLivingEntity implements Villager {
    private Profession profession = Profession.NONE;
    private int level = 1;
    private int experience;
    private List<MerchantRecipe> recipes = new ArrayList<>();

    StandinVillager(StandinWorld world, Location location) {
        super(world, EntityType.VILLAGER, location);
    }

    @Override public void setProfession(Profession profession) { this.profession = profession; }
    public Profession getProfession() { return profession; }
    /**
     * This stub stores any level without a check, unlike the server, which throws
     * IllegalArgumentException for a level outside 1 to 5.
     */
    @Override public void setVillagerLevel(int level) { this.level = level; }
    @Override public void setVillagerExperience(int experience) { this.experience = experience; }
    @Override public void setRecipes(List<MerchantRecipe> recipes) { this.recipes = new ArrayList<>(recipes); }
}
