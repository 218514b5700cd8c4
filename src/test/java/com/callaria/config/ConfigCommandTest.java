package com.callaria.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callaria.Routes;
import com.mojang.brigadier.CommandDispatcher;

import dev.architectury.event.events.common.CommandRegistrationEvent;
import dev.architectury.platform.Platform;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

import org.junit.jupiter.api.Test;

/** {@code /routes config set} typed by an operator, through the dispatcher the mod registers into. */
class ConfigCommandTest {

    @Test
    void configSetChangesLiveConfigAndWorldRulesAndRefusesOutOfRange() throws Exception {
        Path game = Files.createTempDirectory("routes-game");
        System.setProperty(Platform.GAME_FOLDER_PROPERTY, game.toString());
        FMLEnvironment.dist = Dist.DEDICATED_SERVER;
        Routes.init();

        Commands commands = new Commands();
        CommandDispatcher<CommandSourceStack> dispatcher = commands.getDispatcher();
        CommandRegistrationEvent.EVENT.invoker().register(dispatcher, null, Commands.CommandSelection.ALL);

        MinecraftServer server = new MinecraftServer() {
            {
                levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, new DimensionType(-64, 384, 384),
                        null, 1L, 63, null, null, null, null));
            }
        };
        List<String> said = new ArrayList<>();
        CommandSource chat = new CommandSource() {
            @Override public void sendSystemMessage(Component message) { said.add(message.getString()); }
            @Override public boolean acceptsSuccess() { return true; }
            @Override public boolean acceptsFailure() { return true; }
        };
        CommandSourceStack op = new CommandSourceStack(chat, Vec3.ZERO, server.overworld(), 4, "op", server, null);

        assertEquals(1, commands.performPrefixedCommand(op, "/routes config set route_width 7"));
        assertEquals(7, Routes.cfg().route_width);
        assertTrue(WorldRulesData.get(server).isWorldConfigured());
        assertEquals(7, WorldRulesData.get(server).worldRules().toNbt().getInt("route_width"));

        said.clear();
        assertEquals(0, commands.performPrefixedCommand(op, "/routes config set route_width 10"));
        assertEquals("Integer must not be more than 9, found 10", said.get(0));
        assertEquals(7, Routes.cfg().route_width);
        assertTrue(Files.exists(game.resolve("config/routes.json")));
    }
}
