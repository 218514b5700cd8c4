// Stand-in for Minecraft's Player, written for this project: only what the mod calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** A player: a living entity with a game profile. */
public abstract class Player extends LivingEntity {

    private final GameProfile gameProfile;

    protected Player(Level level, GameProfile gameProfile) {
        super(level, gameProfile.getId());
        this.gameProfile = gameProfile;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    /** The player's name as text. */
    public Component getName() {
        return Component.literal(gameProfile.getName());
    }

    /** Shows {@code message} to this player, in chat or, with {@code overlay}, on the action bar. */
    public abstract void displayClientMessage(Component message, boolean overlay);
}
