/*
 * Adds extra tabs to the world-creation screen's tab bar. Inside init, the array passed to the tab
 * bar builder's addTabs call is replaced: the screen's own tabs come first, then the ones
 * WorldCreationTabs.build returns for this screen.
 */
package com.callaria.mixin.client;

import com.callaria.client.WorldCreationTabs;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.components.tabs.Tab;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(CreateWorldScreen.class)
public abstract class CreateWorldScreenMixin {

    /**
     * Appends the tabs registered with {@link WorldCreationTabs} (the Routes tab among them)
     * after the vanilla ones in the screen's tab bar.
     */
    @ModifyArg(
            method = "init()V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/components/tabs/TabNavigationBar$Builder;addTabs([Lnet/minecraft/client/gui/components/tabs/Tab;)Lnet/minecraft/client/gui/components/tabs/TabNavigationBar$Builder;"))
    private Tab[] routes$addTabs(Tab[] tabs) {
        List<Tab> all = new ArrayList<>(List.of(tabs));
        // The cast through Object is how a mixin reaches the target CreateWorldScreen instance.
        all.addAll(WorldCreationTabs.build((Screen) (Object) this));
        return all.toArray(new Tab[0]);
    }
}
