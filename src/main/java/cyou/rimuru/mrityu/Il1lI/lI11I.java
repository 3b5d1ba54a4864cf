/*
 * Makes an item that works only on a metal grate block and only for a player on the server: it
 * starts a continuous brush-style use lasting 72000 ticks and reports the elapsed tick count to
 * lI1Il on every use tick. The tooltip adds two coloured translated lines. titleKey and bodyKey
 * produce their keys lazily. Each first gets a method handle, cached in Linkage cell 1. It then
 * calls that handle through Linkage.constant and caches the string, or the LinkageError, in cell 0
 * or 2. Caching keeps the first stored result, so every later call returns that value or rethrows
 * that error.
 */
package cyou.rimuru.mrityu.Il1lI;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public final class lI11I extends Item {
    /**
     * 20 * 60 * 60 = 72000 ticks, which at the game's 20 ticks per second is one hour of
     * continuous use.
     */
    private static final int USE_DURATION = 20 * 60 * 60;
    private static final int TITLE_COLOR = 0xF0C860;
    private static final int BODY_COLOR = 0xC6CCD6;

    public lI11I(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        var player = ctx.getPlayer();
        // PASS, rather than FAIL, lets other handlers act when there is no player or the clicked
        // block is not a metal grate.
        if (player == null || !ctx.getLevel().getBlockState(ctx.getClickedPos()).is(ModBlocks.metalGrate)) {
            return InteractionResult.PASS;
        }
        // Only the server side checks with lI1Il and starts the use; the client falls through to
        // CONSUME without starting anything.
        if (ctx.getLevel() instanceof net.minecraft.server.level.ServerLevel && player instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
            // A player already using an item keeps that use, so a repeated click does not restart
            // the countdown or repeat the lI1Il check.
            if (serverPlayer.isUsingItem()) {
                return InteractionResult.CONSUME;
            }
            // FAIL is returned, and no use starts, only when lI1Il.do__3 rejects this player and
            // position.
            if (!lI1Il.do__3(serverPlayer, ctx.getClickedPos())) {
                return InteractionResult.FAIL;
            }
            serverPlayer.startUsingItem(ctx.getHand());
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public void onUseTick(Level level, LivingEntity livingEntity, net.minecraft.world.item.ItemStack stack, int rotation) {
        if (level instanceof net.minecraft.server.level.ServerLevel && livingEntity instanceof net.minecraft.server.level.ServerPlayer player) {
            // The last argument is the remaining use time, counting down from USE_DURATION.
            // Subtracting it gives ticks elapsed: with 71990 remaining, lI1Il receives 10.
            lI1Il.do__4(player, stack, USE_DURATION - rotation);
        }
    }

    @Override
    public int getUseDuration(net.minecraft.world.item.ItemStack stack, LivingEntity livingEntity) {
        // This must equal the value subtracted in onUseTick, or the elapsed count passed to lI1Il
        // would be offset.
        return USE_DURATION;
    }

    @Override
    public net.minecraft.world.item.ItemUseAnimation getUseAnimation(net.minecraft.world.item.ItemStack stack) {
        return net.minecraft.world.item.ItemUseAnimation.BRUSH;
    }

    @Override
    public void appendHoverText(net.minecraft.world.item.ItemStack stack, net.minecraft.world.item.Item.TooltipContext context, net.minecraft.world.item.component.TooltipDisplay display, java.util.function.Consumer<Component> tooltipAdder, net.minecraft.world.item.TooltipFlag flag) {
        // The first tooltip render resolves both keys; if resolving failed, the stored
        // LinkageError is thrown from here on every render.
        tooltipAdder.accept(Component.translatable(
                titleKey()
        ).withColor(TITLE_COLOR));
        tooltipAdder.accept(Component.translatable(
                bodyKey()
        ).withColor(BODY_COLOR));
    }

    // Decodes an encoded constant, keyed by the calling class name and the call site name.
    private static Object P(MethodHandles.Lookup caller, String name, Class<?> type, String token) {
        // Because + binds tighter than ^, the seed is (classNameHash * 31 + nameHash) XOR the
        // constant. Each character is then XORed with the high 16 bits of the next step of a
        // linear congruential sequence.
        int state = caller.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x5c16832;
        char[] chars = token.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            state = state * 1103515245 + 12345;
            chars[index] = (char) (chars[index] ^ (state >>> 16));
        }
        // Types long and int are packed from the first four or two decoded characters, 16 bits
        // each. Any other type yields the interned decoded string.
        if (type == long.class) {
            return (long) chars[0] << 48 | (long) chars[1] << 32 | (long) chars[2] << 16 | (long) chars[3];
        }
        if (type == int.class) {
            return (int) chars[0] << 16 | (int) chars[1];
        }
        return new String(chars).intern();
    }

    /**
     * Each cell holds either a resolved value or the LinkageError raised while resolving it. The
     * slots are 0 for the title key, 1 for the method handle and 2 for the body key.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            // compareAndSet stores only the first result. A thread that loses the race gets the
            // winner's entry back, so all callers see one outcome.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // The same stored error is rethrown on each call, so a failed resolution is never
            // retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // The handle must take at least two parameters with a Lookup first. Its result is
                // passed through an identity handle of the requested type, so a result of another
                // type fails and is wrapped as BootstrapMethodError.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as is. Otherwise
         * IncompatibleClassChangeError is the default, replaced by the matching access or
         * missing-member error. Its cause is the original cause, or the exception itself when
         * there is none.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError repacked = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                repacked = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                repacked = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                repacked = new NoSuchFieldError(error.getMessage());
            }
            repacked.initCause(error.getCause() == null ? error : error.getCause());
            return repacked;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    /**
     * Both key getters share this handle. It is looked up once and kept in cell 1, and a lookup
     * failure is converted by failure and kept there too.
     */
    private static MethodHandle bootstrapHandle$l() {
        Linkage link = Linkage.cells.get(1);
        if (link == null) {
            try {
                link = Linkage.keep(1, MethodHandles.lookup().findStatic(lI11I.class, "",
                        MethodType.methodType(
                                Object.class,
                                java.lang.invoke.MethodHandles.Lookup.class,
                                String.class,
                                Class.class,
                                String.class)), null);
            } catch (ReflectiveOperationException error) {
                link = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                link = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) link.get();
    }

    /**
     * Slot 0 holds the title key, resolved on first call through bootstrapHandle$l and constant.
     */
    private static String titleKey() {
        Linkage link = Linkage.cells.get(0);
        if (link == null) {
            try {
                link = Linkage.keep(
                        0,
                        Linkage.constant(bootstrapHandle$l(), MethodHandles.lookup(), "", String.class, ""),
                        null
                );
            } catch (LinkageError error) {
                // A failure is stored rather than propagated directly, so this and every later
                // call rethrow the same error.
                link = Linkage.keep(0, null, error);
            }
        }
        return (String) link.get();
    }

    /**
     * This follows the same lazy, first-result-wins pattern as titleKey, but uses slot 2 for the
     * body key.
     */
    private static String bodyKey() {
        Linkage link = Linkage.cells.get(2);
        if (link == null) {
            try {
                link = Linkage.keep(
                        2,
                        Linkage.constant(bootstrapHandle$l(), MethodHandles.lookup(), "", String.class, ""),
                        null
                );
            } catch (LinkageError error) {
                link = Linkage.keep(2, null, error);
            }
        }
        return (String) link.get();
    }

}
