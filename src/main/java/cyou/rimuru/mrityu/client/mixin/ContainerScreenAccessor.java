package cyou.rimuru.mrityu.client.mixin;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

// Reads where a container screen draws its box, which the inventory burst breaks apart.
@Mixin(AbstractContainerScreen.class)
public interface ContainerScreenAccessor {

    @Accessor("leftPos")
    int mrityu$leftPos();

    @Accessor("topPos")
    int mrityu$topPos();

    @Accessor("imageWidth")
    int mrityu$imageWidth();

    @Accessor("imageHeight")
    int mrityu$imageHeight();
}
