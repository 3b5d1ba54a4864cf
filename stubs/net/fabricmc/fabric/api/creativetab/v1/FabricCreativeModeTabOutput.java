// Stand-in for Fabric API's FabricCreativeModeTabOutput: the item list of an existing tab, for listeners to add to.
package net.fabricmc.fabric.api.creativetab.v1;

import net.minecraft.world.item.CreativeModeTab;

public interface FabricCreativeModeTabOutput extends CreativeModeTab.Output {
}
