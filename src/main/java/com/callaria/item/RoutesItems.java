package com.callaria.item;

import com.callaria.Routes;

import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.registry.CreativeTabRegistry;
import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;

/**
 * Routes items. The tool appends to the vanilla "Tools & Utilities" creative tab.
 */
public final class RoutesItems {

  public static final DeferredRegister<Item> ITEMS =
      DeferredRegister.create("routes", Registries.ITEM);

  /** Laburo — the operator's paint-a-zone wand. See {@link LaburoItem}. */
  public static final RegistrySupplier<Item> LABURO =
      ITEMS.register("laburo", () -> new LaburoItem(new Item.Properties().stacksTo(1)));

  private RoutesItems() {}

  public static void register() {
    // The deferred register must be registered before LABURO is handed to the creative tab.
    ITEMS.register();
    CreativeTabRegistry.append(CreativeModeTabs.TOOLS_AND_UTILITIES, LABURO);
    // Forget every in-flight selection when the server stops.
    LifecycleEvent.SERVER_STOPPED.register(server -> LaburoItem.clear());
    Routes.LOGGER.info("[Routes] Items registered (laburo).");
  }
}
