// Stand-in for Minecraft's KeyMapping: a named key binding that keeps its key; the stand-in has no keyboard to press it.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

public class KeyMapping {
    private final String name;
    private final InputConstants.Type type;
    private final int keyCode;
    private final Category category;
    private final int order;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category, int order) {
        this.name = name;
        this.type = type;
        this.keyCode = keyCode;
        this.category = category;
        this.order = order;
    }

    /** Resets toggle-style bindings; the stand-in has none. */
    public static void resetToggleKeys() {
    }

    /** Whether a press is waiting to be handled; no key is ever pressed without a keyboard. */
    public boolean consumeClick() {
        return false;
    }

    public record Category(Identifier id) {
        private static final List<Category> SORT_ORDER = new ArrayList<>();

        public static Category register(Identifier id) {
            Category category = new Category(id);
            SORT_ORDER.add(category);
            return category;
        }
    }
}
