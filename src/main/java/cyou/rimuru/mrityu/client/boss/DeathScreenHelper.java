/*
 * Builds a death screen from raw client input and rendering state. It reads mouse, keyboard and
 * window focus through SDL and lays out two buttons in one of two layouts. It then turns the
 * background, button sprites and text into entries taken from DeathScreenHandler.nextHighlight.
 * Layout is computed in GUI-scaled units, and each entry's coordinates are multiplied by the GUI
 * scale into window pixels. Button sprites follow their GUI metadata (plain, tiled or nine-slice),
 * and text glyphs pass through one shared vertex collector that reduces each four-vertex group to
 * a single quad entry. Sprite names and translation keys come from linkedString, which resolves
 * each cell once and caches either the value or the failure.
 */
package cyou.rimuru.mrityu.client.boss;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.platform.cursor.CursorType;
import com.mojang.blaze3d.platform.cursor.CursorTypes;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.backend.opengl.GlTexture;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.font.TextRenderable;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.metadata.gui.GuiMetadataSection;
import net.minecraft.client.resources.metadata.gui.GuiSpriteScaling;
import net.minecraft.data.AtlasIds;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.lwjgl.sdl.SDLKeyboard;
import org.lwjgl.sdl.SDLMouse;
import org.lwjgl.system.MemoryStack;

/**
 * Static-only helper; the private constructor keeps it from being instantiated.
 */
final class DeathScreenHelper {
    /**
     * The three button sprite names are resolved through linkedString cells 0, 2 and 3 while the
     * class initializes, so a resolution failure surfaces during class initialization.
     */
    private static final Identifier BUTTON = Identifier.withDefaultNamespace(linkedString("BEm", 0));
    private static final Identifier BUTTON_DISABLED = Identifier.withDefaultNamespace(linkedString("", 2));
    private static final Identifier BUTTON_HIGHLIGHTED = Identifier.withDefaultNamespace(linkedString("", 3));
    /**
     * Packed ARGB ints that renderScreen writes into the full-screen background entry, as its top
     * and bottom colours.
     */
    private static final int GRADIENT_TOP_COLOR = 1615855616;
    private static final int GRADIENT_BOTTOM_COLOR = -1602211792;
    /**
     * Cursor codes accepted by setCursor; any other value selects the not-allowed cursor.
     */
    private static final int CURSOR_ARROW = 0;
    private static final int CURSOR_HAND = 1;
    // SDL scancodes of the menu keys: Tab, Enter, keypad Enter, Space, Escape, Up, Down, Left, Right.
    private static final int[] KEY_CODES = {43, 40, 88, 44, 41, 82, 81, 80, 79};
    /**
     * One collector is shared by every glyph, so its state carries over between calls; renderGlyph
     * sets its texture and mode and resets its count before each glyph.
     */
    private static final QuadCollector QUAD_COLLECTOR = new QuadCollector();

    private DeathScreenHelper() {
    }

    static boolean hasNoOverlay(Minecraft mc) {
        return mc.gui.overlay() == null;
    }

    static boolean hasKeyboardFocus(Minecraft mc) {
        // True only when SDL reports this client's window as the one holding keyboard focus.
        return SDLKeyboard.SDL_GetKeyboardFocus() == mc.getWindow().handle();
    }

    /**
     * Writes the cursor position in GUI-scaled units into out[0] and out[1], so out needs at least
     * two slots. It returns whether the left button is down.
     */
    static boolean isLeftMouseDown(Minecraft mc, double[] out) {
        Window window = mc.getWindow();
        // The stack frame frees both one-float buffers when the try block ends, so they must not
        // be kept past it.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            FloatBuffer mouseX = stack.mallocFloat(1);
            FloatBuffer mouseY = stack.mallocFloat(1);
            int state = SDLMouse.SDL_GetMouseState(mouseX, mouseY);
            // SDL gives window-pixel coordinates; they are rescaled by the GUI-to-window ratio.
            // For example, x 960 in a 1920-pixel window with a 480-unit GUI width gives 240. The
            // Math.max(1, ...) keeps a zero-sized window from dividing by zero.
            out[0] = mouseX.get(0) * window.getGuiScaledWidth()
                    / Math.max(1, window.getScreenWidth());
            out[1] = mouseY.get(0) * window.getGuiScaledHeight()
                    / Math.max(1, window.getScreenHeight());
            return (state & SDLMouse.SDL_BUTTON_LMASK) != 0;
        }
    }

    /**
     * index picks one of the nine scancodes in KEY_CODES, so it must be 0 to 8 or an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    static boolean isBoundKeyDown(Minecraft mc, int index) {
        return isScancodeDown(KEY_CODES[index]);
    }

    // Left and right shift scancodes.
    static boolean isShiftHeld(Minecraft mc) {
        return isScancodeDown(225) || isScancodeDown(229);
    }

    /**
     * Reads SDL's keyboard state array, which is indexed by scancode. A null array, or a scancode
     * past its end, counts as not pressed rather than failing.
     */
    private static boolean isScancodeDown(int scancode) {
        ByteBuffer state = SDLKeyboard.SDL_GetKeyboardState();
        return state != null && scancode < state.remaining() && state.get(scancode) != 0;
    }

    static void setCursor(Minecraft mc, int cursor) {
        CursorType type;
        if (cursor == CURSOR_ARROW) {
            type = CursorType.DEFAULT;
        } else if (cursor == CURSOR_HAND) {
            type = CursorTypes.POINTING_HAND;
        } else {
            type = CursorTypes.NOT_ALLOWED;
        }
        mc.getWindow().selectCursor(type);
    }

    /**
     * Selection starts on button index 0, the first button added by addButtons.
     */
    static int defaultSelection(Minecraft mc) {
        return 0;
    }

    /**
     * Appends two buttons in order. Without light they are stacked and centred; with light they
     * sit side by side under the centred content block. The final int given to each button is an
     * id: 0 and 1 for the stacked layout, 2 and 3 for the row.
     */
    static void addButtons(Minecraft mc, List<DeathScreenHandler.Button> out, boolean light, boolean hardcore, boolean respawnPending) {
        Window window = mc.getWindow();
        int width = window.getGuiScaledWidth();
        int height = window.getGuiScaledHeight();
        if (!light) {
            boolean hardcoreLevel = mc.level.getLevelData().isHardcore();
            int buttonWidth = 200;
            // Centres a 200-wide button: x is width / 2 - 100. The second button sits 24 units
            // lower, which leaves a 4-unit gap under the 20-high first button.
            int x = width / 2 - 100;
            int y = height / 4 + 72;
            MutableComponent titleText = Component.translatable(
                    hardcoreLevel ? linkedString("", 4) : linkedString("", 5));
            // The first button is enabled only when hardcore is set and no respawn is pending. The
            // second depends on hardcore alone.
            boolean canRespawn = hardcore && !respawnPending;
            out.add(new DeathScreenHandler.Button(x, y, buttonWidth, 20, titleText, canRespawn, 0));
            out.add(new DeathScreenHandler.Button(width / 2 - 100, height / 4 + 96, buttonWidth, 20,
                    Component.translatable(linkedString("", 6)),
                    hardcore, 1));
            return;
        }

        // The side-by-side pair spans 150 + 4 + 150 = 304 units, so the block is at least that
        // wide, or wider when the title text is wider.
        int titleWidth = Math.max(mc.font.width(titleText()), 304);
        int totalHeight = contentHeight(mc, width);
        // Mth.lerp(0.5F, 0, n) is n / 2 truncated to int. With width 480 and titleWidth 304 this
        // gives 88 + 0, so the buttons span 88 to 238 and 242 to 392.
        int centerX = (int) Mth.lerp(0.5F, 0, width - titleWidth)
                + (int) Mth.lerp(0.5F, 0, titleWidth - 304);
        // Centres the block of height totalHeight vertically and places the buttons on its last 20
        // units.
        int buttonY = (int) Mth.lerp(0.5F, 0, height - totalHeight) + totalHeight - 20;
        out.add(new DeathScreenHandler.Button(centerX, buttonY, 150, 20,
                Component.translatable(linkedString("PtH", 7)), hardcore, 2));
        out.add(new DeathScreenHandler.Button(centerX + 154, buttonY, 150, 20,
                Component.translatable(linkedString("", 8)),
                hardcore, 3));
    }

    private static Component titleText() {
        return Component.translatable(linkedString("", 9));
    }

    /**
     * Height of the light layout's content block: 17 units above, 9 per wrapped line of the
     * message at width - 50, then 8, 16 and 20 for the gaps and the button row.
     */
    private static int contentHeight(Minecraft mc, int width) {
        return 17 + mc.font.split(Component.empty(), width - 50).size() * 9 + 8 + 16 + 20;
    }

    /**
     * Emits entries in draw order: background first, then each button's sprite followed by its
     * label, then the titles for the active layout.
     */
    static void renderScreen(Minecraft mc, List<DeathScreenHandler.Button> buttons, int hoveredButton, boolean light,
            Component fatalErrorMessage, LocalPlayer player) {
        Window window = mc.getWindow();
        int scale = window.getGuiScale();
        int width = window.getGuiScaledWidth();
        int height = window.getGuiScaledHeight();
        // The first entry is a full-window vertical gradient; its size is the GUI size times the
        // scale, so it covers the window in pixels.
        DeathScreenHandler.Highlight background = DeathScreenHandler.nextHighlight();
        background.do__2 = 0;
        background.if__2 = GRADIENT_TOP_COLOR;
        background.for__2 = GRADIENT_BOTTOM_COLOR;
        background.do_ = 0;
        background.if_ = 0;
        background.for_ = 0;
        background.int_ = height * scale;
        background.new_ = width * scale;
        TextureAtlas guiAtlas = mc.getAtlasManager().getAtlasOrThrow(AtlasIds.GUI);
        // An enabled button uses the highlighted sprite only when its list index equals
        // hoveredButton; a disabled button always uses the disabled sprite.
        for (int i = 0; i < buttons.size(); i++) {
            DeathScreenHandler.Button button = buttons.get(i);
            Identifier sprite = button.do__4()
                    ? (hoveredButton == i ? BUTTON_HIGHLIGHTED : BUTTON)
                    : BUTTON_DISABLED;
            renderButtonSprite(mc, guiAtlas, sprite, button.do__2(), button.if_(), button.for_(), button.int_(), scale);
            renderButtonLabel(mc, button, scale);
        }
        if (light) {
            int textWidth = mc.font.width(titleText());
            int titleWidth = Math.max(textWidth, 304);
            // Centres the text within the block: (width - titleWidth) / 2 places the block, and
            // (titleWidth - textWidth) / 2 places the text inside it.
            int x = (int) Mth.lerp(0.5F, 0, width - titleWidth)
                    + (int) Mth.lerp(0.5F, 0, titleWidth - textWidth);
            int y = (int) Mth.lerp(0.5F, 0, height - contentHeight(mc, width));
            drawText(mc, titleText().getVisualOrderText(), x, y, scale);
            return;
        }
        int halfWidth = width / 2;
        // The heading is drawn at twice the scale, so its GUI position is halved to compensate:
        // centre x halfWidth / 2 and top 30 end up at halfWidth and 60 in normal units.
        drawCentered(mc, Component.translatable(
                mc.level.getLevelData().isHardcore()
                        ? linkedString("", 10)
                        : linkedString("", 11)),
                halfWidth / 2, 30, scale * 2);
        // The optional message goes at 85 and the score line at 100, both at normal scale and
        // centred at half the width.
        if (fatalErrorMessage != null) {
            drawCentered(mc, fatalErrorMessage, halfWidth, 85, scale);
        }
        drawCentered(mc, Component.translatable(
                linkedString("", 12),
                Component.literal(Integer.toString(player.getScore())).withStyle(ChatFormatting.YELLOW)),
                halfWidth, 100, scale);
    }

    /**
     * Disabled buttons show the widget's standard inactive form of the label.
     */
    private static void renderButtonLabel(Minecraft mc, DeathScreenHandler.Button button, int scale) {
        Component label = button.do__4()
                ? button.do__3()
                : AbstractWidget.WithInactiveMessage.defaultInactiveMessage(button.do__3());
        int padding = 2;
        int left = button.do__2() + padding;
        int right = button.do__2() + button.for_() - padding;
        int labelWidth = mc.font.width(label);
        // Centres a 9-unit text line vertically, plus one unit. For a button at y 100 with height
        // 20: (200 + 20 - 9) / 2 + 1 = 106.
        int top = (button.if_() + button.if_() + button.int_() - 9) / 2 + 1;
        // Centres the label within the button's inner span with 2 units of padding on each side.
        // For x 88 and width 150, left 90 and right 236 give centre 163, so a 40-wide label starts
        // at 143.
        int centerX = Mth.clamp((left + right) / 2, left + labelWidth / 2, right - labelWidth / 2);
        drawText(mc, label.getVisualOrderText(), centerX - labelWidth / 2, top, scale);
    }

    private static void drawCentered(Minecraft mc, Component component, int centerX, int top, int scale) {
        FormattedCharSequence text = component.getVisualOrderText();
        drawText(mc, text, centerX - mc.font.width(text) / 2, top, scale);
    }

    private static void drawText(Minecraft mc, FormattedCharSequence text, int x, int y, int scale) {
        // Prepares the text with colour -1 and a shadow at GUI coordinates. The matrix then scales
        // those coordinates by the GUI scale into window pixels.
        Font.PreparedText prepared = mc.font.prepareText(text, x, y, -1, true, false, 0);
        Matrix4f matrix = new Matrix4f().scale(scale, scale, 1.0F);
        // Glyphs and text effects go through the same path, so both become quad entries.
        prepared.visit(new Font.GlyphVisitor() {
            @Override
            public void acceptGlyph(TextRenderable.Styled glyph) {
                DeathScreenHelper.renderGlyph(glyph, matrix);
            }

            @Override
            public void acceptEffect(TextRenderable effect) {
                DeathScreenHelper.renderGlyph(effect, matrix);
            }
        });
    }

    /**
     * Glyphs whose texture is not an OpenGL texture are skipped, because an entry needs a GL
     * texture id.
     */
    private static void renderGlyph(TextRenderable glyph, Matrix4f matrix) {
        if (!(glyph.textureView().texture() instanceof GlTexture texture)) {
            return;
        }
        QUAD_COLLECTOR.textureId = texture.glId();
        // Mode 2 marks glyphs from the grayscale text pipeline and mode 3 marks all others; the
        // mode is copied into every quad flushed for this glyph.
        QUAD_COLLECTOR.pipelineMode = glyph.guiPipeline() == RenderPipelines.GUI_TEXT_GRAYSCALE
                ? 2
                : 3;
        QUAD_COLLECTOR.count = 0;
        // Full-bright packed light.
        glyph.render(matrix, QUAD_COLLECTOR, 15728880, true);
        // addVertex flushes each earlier group only when a fifth vertex arrives, so this final
        // flush emits the last four-vertex group.
        QUAD_COLLECTOR.flush();
    }

    /**
     * Draws one button sprite according to its GUI scaling metadata, falling back to the default
     * section when the sprite has none.
     */
    private static void renderButtonSprite(Minecraft mc, TextureAtlas atlas, Identifier location,
            int x, int y, int width, int height, int scale) {
        TextureAtlasSprite sprite = atlas.getSprite(location);
        if (!(mc.getTextureManager().getTexture(sprite.atlasLocation()).getTexture() instanceof GlTexture glTexture)) {
            return;
        }
        int textureId = glTexture.glId();
        GuiSpriteScaling scaling = ((GuiMetadataSection) sprite.contents()
                .getAdditionalMetadata(GuiMetadataSection.TYPE)
                .orElse(GuiMetadataSection.DEFAULT)).scaling();
        if (scaling instanceof GuiSpriteScaling.Tile tile) {
            // A tiled sprite repeats the whole sprite at its declared tile size across the button.
            drawTiled(sprite, textureId, scale, x, y, width, height,
                    0, 0, tile.width(), tile.height(), tile.width(), tile.height());
        } else if (scaling instanceof GuiSpriteScaling.NineSlice nineSlice) {
            renderNineSlice(sprite, textureId, scale, nineSlice, x, y, width, height);
        } else {
            // Without tile or nine-slice scaling, the sprite's full UV range is stretched over the
            // target in one quad.
            addQuad(textureId, scale, x, y, width, height,
                    sprite.getU0(), sprite.getV0(), sprite.getU1(), sprite.getV1());
        }
    }

    /**
     * Splits the sprite into fixed-size corners and borders and a middle that is stretched or
     * tiled. Each border is capped at half the target size so opposite borders never overlap.
     */
    private static void renderNineSlice(TextureAtlasSprite sprite, int textureId, int scale,
            GuiSpriteScaling.NineSlice nineSlice, int x, int y, int width, int height) {
        int slicedWidth = nineSlice.width();
        int slicedHeight = nineSlice.height();
        int left = Math.min(nineSlice.border().left(), width / 2);
        int right = Math.min(nineSlice.border().right(), width / 2);
        int top = Math.min(nineSlice.border().top(), height / 2);
        int bottom = Math.min(nineSlice.border().bottom(), height / 2);
        boolean stretch = nineSlice.stretchInner();
        // When the target matches the sprite's sliced size, one region copies the sprite at its
        // natural size.
        if (width == slicedWidth && height == slicedHeight) {
            drawSpriteRegion(sprite, textureId, scale, slicedWidth, slicedHeight,
                    0, 0, x, y, width, height);
            return;
        }
        // When only the height matches, three horizontal pieces suffice. For example, a 100x20
        // target with a 200x20 sprite and 3-unit borders gets a 3-wide left piece, a 94-wide
        // middle taken from source columns 3 to 197, and a 3-wide right piece.
        if (height == slicedHeight) {
            drawSpriteRegion(sprite, textureId, scale, slicedWidth, slicedHeight,
                    0, 0, x, y, left, height);
            drawSpriteStretch(sprite, textureId, scale, stretch,
                    x + left, y, width - right - left, height,
                    left, 0, slicedWidth - right - left, slicedHeight, slicedWidth, slicedHeight);
            drawSpriteRegion(sprite, textureId, scale, slicedWidth, slicedHeight,
                    slicedWidth - right, 0, x + width - right, y, right, height);
            return;
        }
        // When only the width matches, the same three-piece split is applied vertically.
        if (width == slicedWidth) {
            drawSpriteRegion(sprite, textureId, scale, slicedWidth, slicedHeight,
                    0, 0, x, y, width, top);
            drawSpriteStretch(sprite, textureId, scale, stretch,
                    x, y + top, width, height - bottom - top,
                    0, top, slicedWidth, slicedHeight - bottom - top, slicedWidth, slicedHeight);
            drawSpriteRegion(sprite, textureId, scale, slicedWidth, slicedHeight,
                    0, slicedHeight - bottom, x, y + height - bottom, width, bottom);
            return;
        }
        // General case: four corners copied one-to-one, with the top and bottom edges, the left
        // and right edges and the centre stretched or tiled between them.
        drawSpriteRegion(sprite, textureId, scale, slicedWidth, slicedHeight,
                0, 0, x, y, left, top);
        drawSpriteStretch(sprite, textureId, scale, stretch,
                x + left, y, width - right - left, top,
                left, 0, slicedWidth - right - left, top, slicedWidth, slicedHeight);
        drawSpriteRegion(sprite, textureId, scale, slicedWidth, slicedHeight,
                slicedWidth - right, 0, x + width - right, y, right, top);
        drawSpriteRegion(sprite, textureId, scale, slicedWidth, slicedHeight,
                0, slicedHeight - bottom, x, y + height - bottom, left, bottom);
        drawSpriteStretch(sprite, textureId, scale, stretch,
                x + left, y + height - bottom, width - right - left, bottom,
                left, slicedHeight - bottom, slicedWidth - right - left, bottom, slicedWidth, slicedHeight);
        drawSpriteRegion(sprite, textureId, scale, slicedWidth, slicedHeight,
                slicedWidth - right, slicedHeight - bottom, x + width - right, y + height - bottom, right, bottom);
        drawSpriteStretch(sprite, textureId, scale, stretch,
                x, y + top, left, height - bottom - top,
                0, top, left, slicedHeight - bottom - top, slicedWidth, slicedHeight);
        drawSpriteStretch(sprite, textureId, scale, stretch,
                x + left, y + top, width - right - left, height - bottom - top,
                left, top, slicedWidth - right - left, slicedHeight - bottom - top, slicedWidth, slicedHeight);
        drawSpriteStretch(sprite, textureId, scale, stretch,
                x + width - right, y + top, right, height - bottom - top,
                slicedWidth - right, top, right, slicedHeight - bottom - top, slicedWidth, slicedHeight);
    }

    /**
     * Copies a source rectangle the same size as the target, so the texture is not resized. Source
     * pixels become atlas UVs as fractions of the sliced size; for example, sourceX 197 and width
     * 3 on a 200-wide sprite map to 0.985 to 1.0.
     */
    private static void drawSpriteRegion(TextureAtlasSprite sprite, int textureId, int scale,
            int texWidth, int texHeight, int sourceX, int sourceY,
            int targetX, int targetY, int targetWidth, int targetHeight) {
        // An empty region would make a zero-area quad, so it is skipped.
        if (targetWidth == 0 || targetHeight == 0) {
            return;
        }
        addQuad(textureId, scale, targetX, targetY, targetWidth, targetHeight,
                sprite.getU((float) sourceX / texWidth),
                sprite.getV((float) sourceY / texHeight),
                sprite.getU((float) (sourceX + targetWidth) / texWidth),
                sprite.getV((float) (sourceY + targetHeight) / texHeight));
    }

    private static void drawSpriteStretch(TextureAtlasSprite sprite, int textureId, int scale,
            boolean stretch, int targetX, int targetY, int targetWidth, int targetHeight,
            int sourceX, int sourceY, int sourceWidth, int sourceHeight, int texWidth, int texHeight) {
        // Non-positive sizes occur when the capped borders use up the whole target, leaving
        // nothing for the middle.
        if (targetWidth <= 0 || targetHeight <= 0) {
            return;
        }
        // stretch maps the whole source span onto the target in one quad; otherwise the span is
        // repeated at its natural size.
        if (stretch) {
            addQuad(textureId, scale, targetX, targetY, targetWidth, targetHeight,
                    sprite.getU((float) sourceX / texWidth),
                    sprite.getV((float) sourceY / texHeight),
                    sprite.getU((float) (sourceX + sourceWidth) / texWidth),
                    sprite.getV((float) (sourceY + sourceHeight) / texHeight));
        } else {
            drawTiled(sprite, textureId, scale, targetX, targetY, targetWidth, targetHeight,
                    sourceX, sourceY, sourceWidth, sourceHeight, texWidth, texHeight);
        }
    }

    /**
     * Covers the target with copies of the source rectangle, starting at the top-left. The tiles
     * in the last column and row are clipped to fit.
     */
    private static void drawTiled(TextureAtlasSprite sprite, int textureId, int scale,
            int targetX, int targetY, int targetWidth, int targetHeight,
            int sourceX, int sourceY, int sourceWidth, int sourceHeight, int texWidth, int texHeight) {
        // A zero-sized source would keep the loop step at 0 and never end, so any non-positive
        // size draws nothing.
        if (targetWidth <= 0 || targetHeight <= 0 || sourceWidth <= 0 || sourceHeight <= 0) {
            return;
        }
        float u0 = sprite.getU((float) sourceX / texWidth);
        float u1 = sprite.getU((float) (sourceX + sourceWidth) / texWidth);
        float v0 = sprite.getV((float) sourceY / texHeight);
        float v1 = sprite.getV((float) (sourceY + sourceHeight) / texHeight);
        for (int offsetX = 0; offsetX < targetWidth; offsetX += sourceWidth) {
            int tileWidth = Math.min(sourceWidth, targetWidth - offsetX);
            // A clipped tile keeps u0 and moves its far U in proportion. A 94-wide tile of a
            // 194-wide source ends at lerp(94 / 194, u0, u1).
            float clippedU1 = tileWidth == sourceWidth
                    ? u1
                    : Mth.lerp((float) tileWidth / sourceWidth, u0, u1);
            for (int offsetY = 0; offsetY < targetHeight; offsetY += sourceHeight) {
                int tileHeight = Math.min(sourceHeight, targetHeight - offsetY);
                float clippedV1 = tileHeight == sourceHeight
                        ? v1
                        : Mth.lerp((float) tileHeight / sourceHeight, v0, v1);
                addQuad(textureId, scale, targetX + offsetX, targetY + offsetY,
                        tileWidth, tileHeight, u0, v0, clippedU1, clippedV1);
            }
        }
    }

    /**
     * Emits a textured quad of kind 1 with colour -1. GUI coordinates are multiplied by scale into
     * pixels, and do_ and if_ both take the left x because the quad has no slant.
     */
    private static void addQuad(int textureId, int scale, int x, int y, int width, int height,
            float u0, float v0, float u1, float v1) {
        DeathScreenHandler.Highlight quad = DeathScreenHandler.nextHighlight();
        quad.do__2 = 1;
        quad.int__2 = textureId;
        quad.if__2 = -1;
        quad.do_ = x * scale;
        quad.if_ = x * scale;
        quad.for_ = y * scale;
        quad.int_ = (y + height) * scale;
        quad.new_ = width * scale;
        quad.try_ = u0;
        quad.byte_ = v0;
        quad.case_ = u1;
        quad.char_ = v1;
    }

    // Gathers glyph vertices in groups of four and turns each group into an axis-aligned quad.
    private static final class QuadCollector implements VertexConsumer {
        final float[] xs = new float[4];
        final float[] ys = new float[4];
        final float[] us = new float[4];
        final float[] vs = new float[4];
        /**
         * Last colour set; it applies to the whole quad at flush time, not to each vertex.
         */
        int color;
        /**
         * Number of vertices buffered so far, 0 to 4.
         */
        int count;
        int textureId;
        int pipelineMode;

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // A fifth vertex first flushes the full group, so each consecutive set of four forms
            // one quad.
            if (count == 4) {
                flush();
            }
            xs[count] = x;
            ys[count] = y;
            count++;
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            // Packs the channels as ARGB; for example, red 255, green 0, blue 0, alpha 255 gives
            // 0xFFFF0000.
            color = alpha << 24 | red << 16 | green << 8 | blue;
            return this;
        }

        @Override
        public VertexConsumer setColor(int argbColor) {
            color = argbColor;
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            // UVs belong to the most recent vertex; a UV arriving before any vertex is ignored.
            if (count > 0) {
                us[count - 1] = u;
                vs[count - 1] = v;
            }
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            return this;
        }

        public VertexConsumer setUv3(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }

        @Override
        public VertexConsumer setLineWidth(float width) {
            return this;
        }

        /**
         * Reduces four vertices to one quad described by its top and bottom y, the left x on each
         * of those rows, one width and two UV corners. A top-left x that differs from the
         * bottom-left x lets slanted glyphs keep their slant.
         */
        void flush() {
            // An incomplete group is discarded; either way the count is reset before the next
            // glyph.
            if (count < 4) {
                count = 0;
                return;
            }
            count = 0;

            float minY = Math.min(Math.min(ys[0], ys[1]), Math.min(ys[2], ys[3]));
            float maxY = Math.max(Math.max(ys[0], ys[1]), Math.max(ys[2], ys[3]));
            // Zero height cannot form a quad, so nothing is emitted.
            if (maxY <= minY) {
                return;
            }

            int leftMinY = -1;
            int rightMinY = -1;
            int leftMaxY = -1;
            int rightMaxY = -1;
            // Finds the leftmost and rightmost vertex on the top row and on the bottom row; on a
            // tie in x, the earlier index is kept.
            for (int i = 0; i < 4; i++) {
                if (ys[i] == minY) {
                    leftMinY = leftMinY < 0 || xs[i] < xs[leftMinY] ? i : leftMinY;
                    rightMinY = rightMinY < 0 || xs[i] > xs[rightMinY] ? i : rightMinY;
                }
                if (ys[i] == maxY) {
                    leftMaxY = leftMaxY < 0 || xs[i] < xs[leftMaxY] ? i : leftMaxY;
                    rightMaxY = rightMaxY < 0 || xs[i] > xs[rightMaxY] ? i : rightMaxY;
                }
            }

            // Skips the group if no vertex was found on a row or if the top edge has no positive
            // width.
            if (leftMinY < 0 || leftMaxY < 0 || xs[rightMinY] <= xs[leftMinY]) {
                return;
            }

            DeathScreenHandler.Highlight quad = DeathScreenHandler.nextHighlight();
            quad.do__2 = pipelineMode;
            quad.int__2 = textureId;
            quad.if__2 = color;
            quad.for_ = minY;
            quad.int_ = maxY;
            quad.do_ = xs[leftMinY];
            quad.if_ = xs[leftMaxY];
            // The width comes from the top edge alone, and the UVs come from the top-left and
            // bottom-right vertices.
            quad.new_ = xs[rightMinY] - xs[leftMinY];
            quad.try_ = us[leftMinY];
            quad.byte_ = vs[leftMinY];
            quad.case_ = us[rightMaxY];
            quad.char_ = vs[rightMaxY];
        }
    }

    // Lazily resolved constants and method handles, one cell each; a failure is kept and rethrown.
    private static final class Linkage {
        /**
         * Thirteen cells, indices 0 to 12: cell 1 holds the bootstrap handle, and linkedString
         * uses cells 0 and 2 to 12.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(13);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only the first outcome; a thread that loses the race gets the
         * outcome already stored, so every caller sees the same value or error.
         */
        static Linkage store(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new Linkage(value, error));
            return cells.get(i);
        }

        /**
         * A stored failure is thrown again on each access, so a cell that failed once keeps
         * failing the same way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs a bootstrap method and checks that it returns a CallSite whose target type equals
         * args[2], the requested type. Errors pass through, and anything else is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new java.lang.ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap taking a Lookup first and at least two parameters. Its result is
         * passed through an identity handle of the requested class args[2], which casts it to that
         * class.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object result = bootstrap.invokeWithArguments(args);
                MethodHandle identity = MethodHandles.identity((Class<?>) args[2]);
                return identity.invoke(result);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * The generic cast is erased, so any Throwable, checked or not, is thrown without being
         * declared.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }

        /**
         * Turns a reflective exception into the matching LinkageError, preferring an existing
         * LinkageError cause. The later checks win, and IncompatibleClassChangeError is the
         * default.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                result = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(e.getMessage());
            }
            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }
    }

    // Bootstrap that decodes a constant with a key derived from the owner class and the constant name.
    private static Object N(MethodHandles.Lookup lookup, String name, Class<?> type, String payload) {
        // The seed is the hash of the owner class name times 31 plus the name's hash, XORed with a
        // fixed constant; so the same payload gives different output in a different class or under
        // a different name.
        int hash = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x6d94cf0c;
        char[] chars = payload.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // Each character is XORed with the high 16 bits of a linear congruential step, so
            // every position uses a new key value.
            hash = hash * 1103515245 + 12345;
            chars[i] ^= (char) (hash >>> 16);
        }
        // A long is built from the first four decoded characters and an int from the first two,
        // each taken as 16 bits and most significant first; any other type gets the interned
        // string.
        if (type == long.class) {
            return (long) chars[0] << 48 | (long) chars[1] << 32 | (long) chars[2] << 16 | chars[3];
        }
        if (type == int.class) {
            return chars[0] << 16 | chars[1];
        }
        return new String(chars).intern();
    }

    /**
     * Signature (Lookup, String, Class, String) returning Object, the shape of a constant
     * bootstrap such as N.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{
                MethodHandles.Lookup.class,
                String.class,
                Class.class,
                String.class
        });
    }

    /**
     * Resolves a static method of this class once and caches it in cell 1. A reflective failure is
     * stored as the matching LinkageError, so later calls throw the same error.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage result = Linkage.cells.get(1);
        if (result == null) {
            try {
                result = Linkage.store(
                        1,
                        MethodHandles.lookup().findStatic(DeathScreenHelper.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                result = Linkage.store(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                result = Linkage.store(1, null, error);
            }
        }
        return (MethodHandle) result.get();
    }

    /**
     * Resolves the string for one cell on first use: the bootstrap is called with this class's
     * lookup, constant as the name, String as the type and an empty payload. A
     * BootstrapMethodError from Linkage.constant is a LinkageError, so it is cached too.
     */
    private static String linkedString(String constant, int cell) {
        Linkage result = Linkage.cells.get(cell);
        if (result == null) {
            try {
                result = Linkage.store(cell, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), constant, String.class, ""), null);
            } catch (LinkageError error) {
                result = Linkage.store(cell, null, error);
            }
        }
        return (String) result.get();
    }
}
