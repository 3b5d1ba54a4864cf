// Stand-in for Minecraft's Relative: which teleport coordinates are relative.
package net.minecraft.world.entity;

import java.util.EnumSet;
import java.util.Set;

public enum Relative {
    Y_ROT,
    X_ROT;

    public static final Set<Relative> ROTATION = EnumSet.of(Y_ROT, X_ROT);
}
