// Stand-in for Minecraft's Weapon component: the durability a weapon loses per attack.
package net.minecraft.world.item.component;

public record Weapon(int itemDamagePerAttack) {
}
