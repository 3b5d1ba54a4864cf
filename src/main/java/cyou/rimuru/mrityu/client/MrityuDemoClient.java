/*
 * Sets up the mod's client side once at startup by registering keys, renderers, HUD replacements,
 * item tooltips, network receivers, tick listeners, disconnect cleanup and camera and input hooks
 * with Fabric and the shared client library. Each incoming payload type is routed to one handler,
 * which runs on the client thread. Client ticks drive ClientBosses, then this class's tick, then
 * I11I. Two appended HUD layers draw the boss interface, cutscene overlay and post passes.
 * Identifier, tooltip-key and log strings come from accessors that resolve a value on first use
 * and keep it, or its failure, in a ConstantLinkage cell.
 */
package cyou.rimuru.mrityu.client;

import cyou.rimuru.mrityu.Il1lI.BossPacket;
import cyou.rimuru.mrityu.Il1lI.ScreenEffectPayload;
import cyou.rimuru.mrityu.Il1lI.RasterBurstPayload;
import cyou.rimuru.mrityu.Il1lI.PauseShatterPayload;
import cyou.rimuru.mrityu.Il1lI.I11lI;
import cyou.rimuru.mrityu.Il1lI.I11ll;
import cyou.rimuru.mrityu.Il1lI.FightTargetsPayload;
import cyou.rimuru.mrityu.Il1lI.BossEntityPayload;
import cyou.rimuru.mrityu.Il1lI.I1I1l;
import cyou.rimuru.mrityu.Il1lI.I1III;
import cyou.rimuru.mrityu.Il1lI.I1Il1;
import cyou.rimuru.mrityu.Il1lI.I1IlI;
import cyou.rimuru.mrityu.Il1lI.I1Ill;
import cyou.rimuru.mrityu.Il1lI.StintPayload;
import cyou.rimuru.mrityu.Il1lI.StintEffectPayload;
import cyou.rimuru.mrityu.Il1lI.BattleClockPayload;
import cyou.rimuru.mrityu.Il1lI.EntityEventPayload;
import cyou.rimuru.mrityu.Il1lI.AttackRuntime;
import cyou.rimuru.mrityu.Il1lI.I1llI;
import cyou.rimuru.mrityu.Il1lI.I1lll;
import cyou.rimuru.mrityu.Il1lI.II11I;
import cyou.rimuru.mrityu.Il1lI.II1I1;
import cyou.rimuru.mrityu.Il1lI.II1II;
import cyou.rimuru.mrityu.Il1lI.RasterBurst;
import cyou.rimuru.mrityu.Il1lI.IIIlI;
import cyou.rimuru.mrityu.Il1lI.Il11I;
import cyou.rimuru.mrityu.Il1lI.AmbientSoundController;
import cyou.rimuru.mrityu.Il1lI.SkillNetwork;
import cyou.rimuru.mrityu.Il1lI.ClientArenaState;
import cyou.rimuru.mrityu.Il1lI.SummonListHud;
import cyou.rimuru.mrityu.Il1lI.RollEffect;
import cyou.rimuru.mrityu.Il1lI.ClientAttackTicker;
import cyou.rimuru.mrityu.Il1lI.l1ll;
import cyou.rimuru.mrityu.Il1lI.lII1I;
import cyou.rimuru.mrityu.Il1lI.lIIl;
import cyou.rimuru.mrityu.MrityuDemo;
import cyou.rimuru.mrityu.client.boss.I11I;
import cyou.rimuru.mrityu.client.boss.I11l;
import cyou.rimuru.mrityu.client.boss.DamageNumbers;
import cyou.rimuru.mrityu.client.boss.BossCasts;
import cyou.rimuru.mrityu.client.boss.TimeWarpAudio;
import cyou.rimuru.mrityu.client.boss.BossBarRenderer;
import cyou.rimuru.mrityu.client.boss.BossPulse;
import cyou.rimuru.mrityu.client.boss.IIIl;
import cyou.rimuru.mrityu.client.boss.Il11;
import cyou.rimuru.mrityu.client.boss.Il1l;
import cyou.rimuru.mrityu.client.boss.IlI1;
import cyou.rimuru.mrityu.client.boss.IlII;
import cyou.rimuru.mrityu.client.boss.IlIl;
import cyou.rimuru.mrityu.client.boss.Ill1;
import cyou.rimuru.mrityu.client.boss.Illl;
import cyou.rimuru.mrityu.client.boss.ShatterWindowOpener;
import cyou.rimuru.mrityu.client.boss.lI1I;
import cyou.rimuru.mrityu.client.boss.ClientBosses;
import cyou.rimuru.mrityu.client.boss.BossFightState;
import cyou.rimuru.mrityu.client.boss.BossModelRenderer;
import cyou.rimuru.mrityu.client.boss.DeathScreenHandler;
import cyou.rimuru.mrityu.client.boss.ViewLock;
import cyou.rimuru.mrityu.client.boss.BossEffects;
import cyou.rimuru.mrityu.client.boss.llIl;
import cyou.rimuru.rimulib.client.ClientHooks;
import cyou.rimuru.rimulib.client.CutsceneKeys;
import cyou.rimuru.rimulib.client.cinematic.CutsceneDirector;
import cyou.rimuru.rimulib.client.net.RimuNetClient;
import cyou.rimuru.rimulib.client.render.PostFx;
import cyou.rimuru.rimulib.client.render.ShaderWarmup;
import cyou.rimuru.rimulib.client.ui.SaoUi;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.event.client.player.ClientPreAttackCallback;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

/**
 * Client entrypoint: Fabric calls onInitializeClient when the client starts, and the class keeps
 * no instance state of its own.
 */
public final class MrityuDemoClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        CutsceneKeys.register();
        CutsceneDirector.load();
        BossBarRenderer.prepare();
        Illl.tick();
        SaoUi.init();
        IlII.registerEvents();
        Il1l.register();
        BossEffects.registerKeys();
        BossModelRenderer.register();
        // AttackRuntime.submit is hooked to the level render after entities, so its world-space
        // drawing happens inside the level pass rather than in the HUD.
        LevelRenderEvents.AFTER_ENTITIES.register(AttackRuntime::submit);
        // The method reference is handed straight to Fabric's pre-attack event, so whatever
        // BossCrosshair.onAttackPress returns is the event's answer for that attack press.
        ClientPreAttackCallback.EVENT.register(cyou.rimuru.mrityu.client.boss.BossCrosshair::onAttackPress);

        // These eleven vanilla elements give way to IlII's effect state; the later cinematic loop
        // wraps all eleven again.
        List<Identifier> hudElements = List.of(
                VanillaHudElements.HOTBAR, VanillaHudElements.HEALTH_BAR,
                VanillaHudElements.ARMOR_BAR, VanillaHudElements.FOOD_BAR,
                VanillaHudElements.AIR_BAR, VanillaHudElements.MOUNT_HEALTH,
                VanillaHudElements.EXPERIENCE_LEVEL, VanillaHudElements.INFO_BAR,
                VanillaHudElements.HELD_ITEM_TOOLTIP, VanillaHudElements.MOB_EFFECTS,
                VanillaHudElements.CROSSHAIR);
        // While IlII.hasEffect() is false each element draws as vanilla. While it is true, hotbar,
        // crosshair and mob effects are swapped for Illl's renderers and the other eight draw
        // nothing at all. A new element added to this list would therefore vanish during the
        // effect unless it gets its own branch.
        for (Identifier element : hudElements) {
            HudElementRegistry.replaceElement(element,
                wrapped -> (graphics, delta) -> {
                    if (!IlII.hasEffect()) {
                        wrapped.extractRenderState(graphics, delta);
                    } else if (element.equals(VanillaHudElements.HOTBAR)) {
                        Illl.renderHud(graphics, delta);
                    } else if (element.equals(VanillaHudElements.CROSSHAIR)) {
                        Illl.renderCrosshair(graphics, delta);
                    } else if (element.equals(VanillaHudElements.MOB_EFFECTS)) {
                        Illl.renderOverlay(graphics, delta);
                    }
                });
        }

        // TextColor.fromRgb takes 0xRRGGBB; swordName styles the header lines and swordNote the
        // description lines below them.
        var swordName = Style.EMPTY.withColor(TextColor.fromRgb(0xF0C860));
        var swordNote = Style.EMPTY.withColor(TextColor.fromRgb(0xC6CCD6));
        // The three checks are independent ifs, so a stack that matches more than one entry gets
        // every matching block appended in this order. Lines go on the end of the existing
        // tooltip. Component.translatable takes the resolved key as-is, and a key with no
        // translation shows as the key text.
        ItemTooltipCallback.EVENT.register((stack, ctx, flag, lines) -> {
            if (stack.is(lII1I.do__2)) {
                lines.add(Component.translatable(tooltipText0()).withStyle(swordName));
                lines.add(Component.translatable(tooltipText1()).withStyle(swordNote));
            }
            if (stack.is(lII1I.if__2)) {
                lines.add(Component.translatable(tooltipText2()).withStyle(swordNote));
            }
            if (stack.is(lII1I.for__2)) {
                lines.add(Component.translatable(tooltipText3()).withStyle(swordName));
                lines.add(Component.translatable(tooltipText4()).withStyle(swordNote));
            }
        });
        // receivers runs here at startup, and the same method is also given to
        // ClientConnection.addJoinTask further down.
        receivers();
        // Fabric runs END_CLIENT_TICK listeners of one phase in registration order, so
        // ClientBosses.tick runs before this class's tick and I11I.tick on each tick.
        ClientTickEvents.END_CLIENT_TICK.register(ClientBosses::tick);
        I11l.init();
        lIIl.register();
        cyou.rimuru.mrityu.client.boss.ClientConnection.register();
        // Queues receivers with ClientConnection; when that queue runs is decided there.
        cyou.rimuru.mrityu.client.boss.ClientConnection.addJoinTask(MrityuDemoClient::receivers);
        RollEffect.do_();
        IIII.init();
        DeathScreenHandler.register();
        // Resets seventeen state holders when the connection ends, so leftovers from one fight do
        // not appear after joining another world. Holders absent here, such as RasterBurst, II11I
        // and I1III, are not reset by this handler; any new per-fight state needs a call added to
        // this list.
        ClientPlayConnectionEvents.DISCONNECT.register((net, client) -> {
            ClientBosses.clear();
            IIIlI.clear();
            Ill1.clear();
            BossBarRenderer.reset();
            BossCasts.clear();
            DamageNumbers.clear();
            IlI1.reset();
            TimeWarpAudio.reset();
            IlII.reset();
            BossFightState.reset();
            Il11.do__2();
            IlIl.cancel();
            lI1I.if_();
            AttackRuntime.clear();
            ClientArenaState.clear();
            llIl.reset();
            BossEffects.reset();
        });
        // Registered after ClientBosses::tick and before I11I::tick, which fixes their order
        // within each tick.
        ClientTickEvents.END_CLIENT_TICK.register(MrityuDemoClient::tick);
        ClientTickEvents.END_CLIENT_TICK.register(I11I::tick);
        // PostFx gets the identifier and three callbacks from IIIlI: one to set matrices, one to
        // draw and a predicate; the same IIIlI also supplies the shader preload below.
        PostFx.register(postFxId(), IIIlI::setMatrices, IIIlI::render, IIIlI::isInsideEffect);
        IIIl.register();
        ShaderWarmup.register(shaderWarmupId(), IIIlI::preload);
        ClientHooks.shake(IIIlI::applyShake);
        // holdInput and freezeTurn share the one predicate IlII::isPulsing, so input holding and
        // turn freezing switch on and off together.
        ClientHooks.holdInput(IlII::isPulsing);
        ClientHooks.freezeTurn(IlII::isPulsing);
        // The hand is hidden if either condition holds; both are checked afresh on each call.
        ClientHooks.hideHand(() -> llIl.isRendering() || l1ll.isActive());
        // Returns null whenever IlIl is not running and IlIl.transform's result otherwise; the
        // hook receives sensitivity and the adjustment value unchanged.
        ClientHooks.limitTurn((sens, ad) ->
                IlIl.isRunning() ? IlIl.transform(sens, ad) : null);
        ClientHooks.look(ViewLock::heldDirection);
        // All three methods delegate to IlIl. active follows the same IlIl.isRunning check as
        // limitTurn, so remapping and turn limiting begin and end together.
        ClientHooks.remapInput(new ClientHooks.InputRemap() {
            public boolean active() { return IlIl.isRunning(); }
            public Input keys(Input raw) { return IlIl.remapInput(raw); }
            public Vec2 move(Input keys) { return IlIl.movementVector(keys); }
        });

        // addLast places this layer after every element already registered, so it draws over
        // vanilla HUD. lI1I.for_ runs at the start of every frame of the layer, before the early
        // return, so it is never skipped while a cutscene hides the HUD.
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath(hudNamespace(), hudPath()),
                (graphics, delta) -> {
                    lI1I.for_();
                    float tick = delta.getGameTimeDeltaPartialTick(true);
                    // While a cutscene hides the HUD, only the cutscene overlay, II1I1 and the
                    // glow pass are drawn; boss bars, damage numbers and the other fight UI are
                    // skipped for that frame.
                    if (CutsceneDirector.hideHud()) {
                        CutsceneDirector.renderHud(graphics, tick);
                        II1I1.render(graphics);
                        glow(delta);
                        return;
                    }
                    // Normal path: each call draws over the ones before it, so DamageNumbers lands
                    // above the boss bar and the cutscene overlay, II1I1 and glow end up on top.
                    IIIlI.renderOverlay(graphics, tick);
                    SkillNetwork.render(graphics, tick);
                    SummonListHud.render(graphics, tick);
                    BossBarRenderer.render(graphics, tick);
                    Il11.do__6(graphics, tick);
                    DamageNumbers.render(graphics, tick);
                    // lI1I.do__6 is skipped when the player has hidden the HUD; the other layers
                    // here still draw.
                    if (!Minecraft.getInstance().gui.hud.isHidden()) {
                        lI1I.do__6(graphics);
                    }
                    CutsceneDirector.renderHud(graphics, tick);
                    II1I1.render(graphics);
                    glow(delta);
                });
        // Appended after the main layer, so IlI1's output draws above everything that layer
        // renders.
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath(tickerNamespace(), tickerPath()),
                (graphics, delta) -> IlI1.render(graphics, delta.getGameTimeDeltaPartialTick(true)));
        Il11I.register();

        // Eighteen elements are suppressed during cutscenes; the first eleven of the earlier list
        // are among them.
        Identifier[] cinematicHudHide = {
                VanillaHudElements.HOTBAR, VanillaHudElements.CROSSHAIR,
                VanillaHudElements.ARMOR_BAR, VanillaHudElements.HEALTH_BAR,
                VanillaHudElements.FOOD_BAR, VanillaHudElements.AIR_BAR,
                VanillaHudElements.MOUNT_HEALTH, VanillaHudElements.INFO_BAR,
                VanillaHudElements.EXPERIENCE_LEVEL, VanillaHudElements.HELD_ITEM_TOOLTIP,
                VanillaHudElements.MOB_EFFECTS, VanillaHudElements.CHAT,
                VanillaHudElements.OVERLAY_MESSAGE, VanillaHudElements.SCOREBOARD,
                VanillaHudElements.BOSS_BAR, VanillaHudElements.TITLE_AND_SUBTITLE,
                VanillaHudElements.SUBTITLES, VanillaHudElements.PLAYER_LIST
        };
        // replaceElement hands the lambda the element as it stands now. For the eleven already
        // replaced above, that is the IlII wrapper, so the cutscene check runs first: nothing
        // draws while CutsceneDirector.hideHud() is true, and otherwise the IlII logic decides.
        for (Identifier element : cinematicHudHide) {
            HudElementRegistry.replaceElement(element,
                    wrapped -> (graphics, delta) -> {
                        if (!CutsceneDirector.hideHud()) wrapped.extractRenderState(graphics, delta);
                    });
        }

        // The empty argument array supplies no values for placeholders in the message.
        MrityuDemo.LOGGER.info(logMessage(), new Object[0]);
    }

    /**
     * Each registration binds one payload type to one handler, and ctx.client().execute moves the
     * handler onto the client thread so it can touch game state. DamageNumbers takes two payload
     * types (damage and entity hits) and BossEffects three (state, event and ability), so changes
     * to those classes must keep all their entry points in step.
     */
    public static void receivers() {
        RimuNetClient.receive(BossEntityPayload.TYPE, (payload, ctx) ->
                ctx.client().execute(() -> ClientBosses.apply(payload)));
        RimuNetClient.receive(I11lI.do__6, (payload, ctx) ->
                ctx.client().execute(() -> IIIlI.do_(payload)));
        RimuNetClient.receive(EntityEventPayload.TYPE, (payload, ctx) ->
                ctx.client().execute(() -> IlII.recordEvent(payload)));
        RimuNetClient.receive(ScreenEffectPayload.do__3, (payload, ctx) ->
                ctx.client().execute(() -> RollEffect.do__2(payload)));
        RimuNetClient.receive(I1I1l.do__3, (payload, ctx) ->
                ctx.client().execute(() -> DamageNumbers.addDamage(payload)));
        RimuNetClient.receive(BattleClockPayload.TYPE, (payload, ctx) ->
                ctx.client().execute(() -> BossCasts.apply(payload)));
        RimuNetClient.receive(RasterBurstPayload.TYPE, (payload, ctx) ->
                ctx.client().execute(() -> RasterBurst.start(payload)));
        RimuNetClient.receive(I1IlI.do__4, (payload, ctx) ->
                ctx.client().execute(() -> AttackRuntime.handleEvent(payload)));
        RimuNetClient.receive(I1Il1.do__4, (payload, ctx) ->
                ctx.client().execute(() -> BossPulse.handleEvent(payload)));
        RimuNetClient.receive(StintPayload.TYPE, (payload, ctx) ->
                ctx.client().execute(() -> BossEffects.setState(payload)));
        RimuNetClient.receive(StintEffectPayload.TYPE, (payload, ctx) ->
                ctx.client().execute(() -> BossEffects.onEvent(payload)));
        RimuNetClient.receive(I1Ill.do__2, (payload, ctx) ->
                ctx.client().execute(() -> BossEffects.onAbility(payload)));
        RimuNetClient.receive(I1lll.do__3, (payload, ctx) ->
                ctx.client().execute(() -> BossFightState.apply(payload)));
        RimuNetClient.receive(FightTargetsPayload.TYPE, (payload, ctx) ->
                ctx.client().execute(() -> Il11.do_(payload)));
        RimuNetClient.receive(I1llI.do__5, (payload, ctx) ->
                ctx.client().execute(() -> DamageNumbers.addEntityHits(payload)));
        RimuNetClient.receive(I11ll.do__2, (payload, ctx) ->
                ctx.client().execute(() -> ClientArenaState.receive(payload)));
        RimuNetClient.receive(BossPacket.TYPE, (payload, ctx) ->
                ctx.client().execute(() -> llIl.do__2(payload)));
        RimuNetClient.receive(PauseShatterPayload.TYPE, (payload, ctx) ->
                ctx.client().execute(() -> ShatterWindowOpener.receive(payload)));
    }

    // The level's post passes (IIIl), then over them, when this frame's HUD submitted any, the glows
    // (II1II.render runs its draw only then).
    private static void glow(DeltaTracker delta) {
        // A one-element array lets the lambda record that it ran, since a lambda cannot assign a
        // local variable.
        boolean[] drawn = {false};
        // When II1II.render runs the callback, the post passes are drawn inside its draw, under
        // the glows.
        II1II.render(() -> {
            IIIl.render(delta);
            drawn[0] = true;
        });
        // If II1II skipped the callback, the post passes are drawn here instead, so they still
        // appear in frames where the HUD submitted no glows.
        if (!drawn[0]) {
            IIIl.render(delta);
        }
    }

    /**
     * Runs each client tick after ClientBosses.tick. The first eight calls run even while the game
     * is paused, so those systems keep advancing behind a pause screen.
     */
    private static void tick(Minecraft mc) {
        IlII.tick(mc);
        DeathScreenHandler.tick(mc);
        TimeWarpAudio.tick(mc);
        IlI1.tick(mc);
        BossEffects.tick(mc);
        II11I.tick(mc);
        RasterBurst.tick(mc);
        ClientArenaState.tick(mc);
        // From here on nothing runs while the game is paused, which freezes BossCasts, llIl,
        // IIIlI, I1III, ambient sound and the attack ticker together.
        if (mc.isPaused()) return;
        BossCasts.tick();
        llIl.clientTick(mc);
        IIIlI.tick(mc);
        I1III.tick(mc);
        AmbientSoundController.tick(mc);
        ClientAttackTicker.tick(mc);
    }

    // Unscrambles an encoded constant, keyed on the calling class and the constant's name.
    private static Object JAr(MethodHandles.Lookup caller, String name, Class<?> type, String encoded) {
        // The seed mixes the caller's class name with the constant's name: int arithmetic, with *
        // before + before ^, so the value is ((classHash * 31) + nameHash) ^ 0x2757d675, wrapping
        // on overflow. The same string under another class or name therefore gives a different key
        // stream.
        int h = caller.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x2757d675;
        char[] c = encoded.toCharArray();
        for (int i = 0; i < c.length; i++) {
            // One linear congruential step per character, so each position gets its own key value;
            // because the key stream depends only on the seed, applying the same steps again
            // restores the input.
            h = h * 1103515245 + 12345;
            // h >>> 16 keeps the top 16 bits of h, which the compound XOR narrows to a char. For
            // example, if h is 0x12345678 and the char is 0x0041, the XOR is with 0x1234 and
            // yields 0x1275.
            c[i] ^= h >>> 16;
        }
        // A long is packed from four chars, first char highest. A char widens without sign
        // extension, so c = {0, 0, 1, 2} gives 0x0000000000010002, which is 65538.
        if (type == long.class) {
            return ((long) c[0] << 48) | ((long) c[1] << 32) | ((long) c[2] << 16) | c[3];
        }
        // An int is packed from two chars in the same way: {0x0001, 0x0002} gives 0x00010002,
        // which is 65538.
        if (type == int.class) {
            return (c[0] << 16) | c[1];
        }
        // Any other type becomes a string; intern makes repeated resolutions of equal text share
        // one instance.
        return new String(c).intern();
    }

    // Caches each resolved constant (or its linkage failure) once per cell.
    private static final class ConstantLinkage {
        /**
         * Thirteen cells, one per accessor below: cell 1 holds the method handle, and cells 0 and
         * 2 to 12 hold the strings.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<ConstantLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(13);
        final Object value;
        final LinkageError error;
        ConstantLinkage(Object value, LinkageError error) { this.value = value; this.error = error; }
        /**
         * compareAndSet only fills an empty cell, and the method then returns whatever the cell
         * holds, so threads that race on first use all get the first stored result.
         */
        static ConstantLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new ConstantLinkage(value, error));
            return cells.get(cell);
        }
        /**
         * A cached failure is thrown again on every later call rather than retried.
         */
        Object get() { if (error != null) throw error; return value; }
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object res = bootstrap.invokeWithArguments(args);
                if (!(res instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) res).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return res;
            } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }
        /**
         * Runs the bootstrap with args laid out as (lookup, name, type, encoded), so args[2] is
         * the requested Class.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Refuses handles that cannot take a Lookup as their first argument followed by at
                // least one more.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through identity for args[2] casts it to that type, so a
                // wrong type fails here. Errors pass through unchanged and any other throwable is
                // wrapped in BootstrapMethodError, which is a LinkageError, so the accessors'
                // catch clauses cover every failure.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }
        /**
         * Converts a reflective exception into the matching LinkageError. A LinkageError cause is
         * returned as it stands; otherwise the later checks override the general
         * IncompatibleClassChangeError with the specific subtype.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError err = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) err = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) err = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) err = new NoSuchFieldError(e.getMessage());
            // The new error's cause is the underlying cause when there is one, and the reflective
            // exception itself otherwise.
            err.initCause(e.getCause() == null ? e : e.getCause());
            return err;
        }
    }

    /**
     * Shape of the constant bootstrap: (Lookup, String, Class, String) returning Object.
     */
    private static MethodType constantType() { return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, Class.class, String.class}); }

    /**
     * Finds the static method with constantType in this class on first call and stores the handle
     * in cell 1. A reflective failure is converted through failure() and cached too, so every
     * later call rethrows it.
     */
    private static MethodHandle constantHandle() {
        ConstantLinkage local = ConstantLinkage.cells.get(1);
        if (local == null) { try { local = ConstantLinkage.keep(1, MethodHandles.lookup().findStatic(MethodHandles.lookup().lookupClass(),
                    "",
                    constantType()), null); }
        catch (ReflectiveOperationException e) { local = ConstantLinkage.keep(1, null, ConstantLinkage.failure(e)); }
        catch (LinkageError e) { local = ConstantLinkage.keep(1, null, e); } }
        return (MethodHandle) local.get();
    }
    /**
     * Each string accessor follows the same pattern: read its cell and, on first use, resolve the
     * value through constantHandle() and constant(), then cache the string or the LinkageError. A
     * cached error in cell 1 is caught here as well and stored in this cell, so one bad handle
     * makes each of these accessors fail the same way.
     */
    private static String postFxId() {
        ConstantLinkage local = ConstantLinkage.cells.get(6);
        if (local == null) { try { local = ConstantLinkage.keep(6, ConstantLinkage.constant(constantHandle(), MethodHandles.lookup(), "", String.class, ""), null); }
        catch (LinkageError e) { local = ConstantLinkage.keep(6, null, e); } }
        return (String) local.get();
    }
    private static String shaderWarmupId() {
        ConstantLinkage local = ConstantLinkage.cells.get(7);
        if (local == null) { try { local = ConstantLinkage.keep(7, ConstantLinkage.constant(constantHandle(), MethodHandles.lookup(), "", String.class, ""), null); }
        catch (LinkageError e) { local = ConstantLinkage.keep(7, null, e); } }
        return (String) local.get();
    }
    private static String hudNamespace() {
        ConstantLinkage local = ConstantLinkage.cells.get(8);
        if (local == null) { try { local = ConstantLinkage.keep(8, ConstantLinkage.constant(constantHandle(), MethodHandles.lookup(), "", String.class, ""), null); }
        catch (LinkageError e) { local = ConstantLinkage.keep(8, null, e); } }
        return (String) local.get();
    }
    private static String hudPath() {
        ConstantLinkage local = ConstantLinkage.cells.get(9);
        if (local == null) { try { local = ConstantLinkage.keep(9, ConstantLinkage.constant(constantHandle(), MethodHandles.lookup(), "", String.class, ""), null); }
        catch (LinkageError e) { local = ConstantLinkage.keep(9, null, e); } }
        return (String) local.get();
    }
    private static String tickerNamespace() {
        ConstantLinkage local = ConstantLinkage.cells.get(10);
        if (local == null) { try { local = ConstantLinkage.keep(10, ConstantLinkage.constant(constantHandle(), MethodHandles.lookup(), "", String.class, ""), null); }
        catch (LinkageError e) { local = ConstantLinkage.keep(10, null, e); } }
        return (String) local.get();
    }
    private static String tickerPath() {
        ConstantLinkage local = ConstantLinkage.cells.get(11);
        if (local == null) { try { local = ConstantLinkage.keep(11, ConstantLinkage.constant(constantHandle(), MethodHandles.lookup(), "", String.class, ""), null); }
        catch (LinkageError e) { local = ConstantLinkage.keep(11, null, e); } }
        return (String) local.get();
    }
    /**
     * Tooltip keys take cells 0 and 2 to 5, skipping cell 1, which belongs to the method handle.
     */
    private static String tooltipText0() {
        ConstantLinkage local = ConstantLinkage.cells.get(0);
        if (local == null) { try { local = ConstantLinkage.keep(0, ConstantLinkage.constant(constantHandle(), MethodHandles.lookup(), "", String.class, ""), null); }
        catch (LinkageError e) { local = ConstantLinkage.keep(0, null, e); } }
        return (String) local.get();
    }
    private static String tooltipText1() {
        ConstantLinkage local = ConstantLinkage.cells.get(2);
        if (local == null) { try { local = ConstantLinkage.keep(2, ConstantLinkage.constant(constantHandle(), MethodHandles.lookup(), "", String.class, ""), null); }
        catch (LinkageError e) { local = ConstantLinkage.keep(2, null, e); } }
        return (String) local.get();
    }
    private static String tooltipText2() {
        ConstantLinkage local = ConstantLinkage.cells.get(3);
        if (local == null) { try { local = ConstantLinkage.keep(3, ConstantLinkage.constant(constantHandle(), MethodHandles.lookup(), "", String.class, ""), null); }
        catch (LinkageError e) { local = ConstantLinkage.keep(3, null, e); } }
        return (String) local.get();
    }
    private static String tooltipText3() {
        ConstantLinkage local = ConstantLinkage.cells.get(4);
        if (local == null) { try { local = ConstantLinkage.keep(4, ConstantLinkage.constant(constantHandle(), MethodHandles.lookup(), "", String.class, ""), null); }
        catch (LinkageError e) { local = ConstantLinkage.keep(4, null, e); } }
        return (String) local.get();
    }
    private static String tooltipText4() {
        ConstantLinkage local = ConstantLinkage.cells.get(5);
        if (local == null) { try { local = ConstantLinkage.keep(5, ConstantLinkage.constant(constantHandle(), MethodHandles.lookup(), "", String.class, ""), null); }
        catch (LinkageError e) { local = ConstantLinkage.keep(5, null, e); } }
        return (String) local.get();
    }
    /**
     * Cell 12 holds the startup log line, resolved when onInitializeClient reaches its final
     * statement.
     */
    private static String logMessage() {
        ConstantLinkage local = ConstantLinkage.cells.get(12);
        if (local == null) { try { local = ConstantLinkage.keep(12, ConstantLinkage.constant(constantHandle(), MethodHandles.lookup(), "", String.class, ""), null); }
        catch (LinkageError e) { local = ConstantLinkage.keep(12, null, e); } }
        return (String) local.get();
    }

}
