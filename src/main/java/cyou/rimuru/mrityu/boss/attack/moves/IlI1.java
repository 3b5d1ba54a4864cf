/*
 * Builds one boss move, registers it with an attack registry, and supplies the shape each of its
 * hits fires. apply configures a MoveDefinition builder, adds one deferred hit under each of two
 * bands with configFor as the shape factory, then registers the finished definition. When a hit
 * fires, configFor mixes a context value into an index, and do__4 turns that index into an Orbit
 * from the fixed tuning fields plus a hashed angle. Text keys, the icon and the mixing numbers
 * come from getConstantN methods, which resolve each value once and cache the result or its
 * LinkageError in Linkage.cells.
 */
package cyou.rimuru.mrityu.boss.attack.moves;

public final class IlI1
{
    /**
     * Set during class initialization; if getConstant0 fails, its LinkageError escapes the static
     * initializer and the class cannot be used.
     */
    public static final int CONSTANT_A = getConstant0();
    /**
     * SPEED through RADIUS, SPACING and SCALE go into the Orbit built by do__4 by position, so
     * their order in that constructor call decides which Orbit parameter each one sets.
     */
    public static final double SPEED = 2.5;
    public static final double MIN_FACTOR = 0.6;
    public static final double MAX_FACTOR = 0.9;
    public static final double MIN_DISTANCE = 60.0;
    public static final double MAX_DISTANCE = 300.0;
    public static final double RADIUS = 18.75;
    private static final double SPACING = 10.0;
    /**
     * Read from cache slot 2, so it is resolved at class initialization just like CONSTANT_A.
     */
    public static final int CONSTANT_B = getConstant1();
    public static final double SCALE = 2.25;
    /**
     * angle uses a quarter of this, so a unit hash of 0.5 gives 0.5 × 2π / 4 = π/4, about 0.785.
     */
    private static final double FULL_TURN = 2.0 * Math.PI;

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private IlI1() {}

    public static void apply(cyou.rimuru.mrityu.boss.attack.AttackRegistry bossEntity)
    {
        // The builder is stateful and collects every setting below until apply registers it at the
        // end.
        cyou.rimuru.mrityu.boss.attack.MoveDefinition.MoveBuilder builder = cyou.rimuru.mrityu.boss.attack.MoveDefinition.builder(cyou.rimuru.mrityu.boss.attack.MoveDefinition.MoveKind.for_, 13, getConstant5())
                .textKeys(getConstant3(), getConstant4())
                .icon(getConstant2())
                .windup(60)
                .duration(80)
                .point(cyou.rimuru.mrityu.boss.attack.TargetPoint.boss(-60));

        // Runs twice. Index 0 selects the first band and index 1 the second, and each is followed
        // by the same deferred hit. The band call must come before deferredHit so the hit is added
        // under that band.
        for (int magnetIndex = 0; magnetIndex < 2; magnetIndex++)
        {
            if (magnetIndex == 0)
            {
                builder.firstBand();
            }
            else
            {
                builder.secondBand();
            }

            // configFor is passed as a factory, so no shape is built here; it is built for each
            // hit when the hit fires.
            builder.deferredHit(0, 26, IlI1::configFor, 20.0f, 0.0, 0);
        }

        // The finishing calls run in chain order on the same builder, and only their final result
        // reaches the registry.
        bossEntity.register(builder.forAllPhases()
                .stages(4)
                .int__2()
                .everyone()
                .try_()
                .byte_()
                .area());
    }

    /**
     * Narrows a mixed long seed to an int index by delegating to LayoutHash.seedSalt.
     */
    public static int toInt(long value)
    {
        return cyou.rimuru.mrityu.boss.attack.LayoutHash.seedSalt(value);
    }

    public static double angle(int boltIndex)
    {
        // The index is XOR-ed with a cached constant before hashing, so a given bolt index always
        // yields the same angle, scaled to a quarter of a full turn.
        return cyou.rimuru.mrityu.boss.attack.LayoutHash.unitHash(0, 0, boltIndex ^ getConstant6(), 0) * FULL_TURN / 4.0;
    }

    public static cyou.rimuru.mrityu.boss.attack.Shape.Orbit do__4(int boltIndex)
    {
        // Only boltIndex and its derived angle vary between calls. Every other argument, including
        // the literal 0, true and 4, is fixed.
        return new cyou.rimuru.mrityu.boss.attack.Shape.Orbit(
                0,
                boltIndex,
                SPEED,
                MIN_FACTOR,
                MAX_FACTOR,
                MIN_DISTANCE,
                MAX_DISTANCE,
                RADIUS,
                true,
                SPACING,
                4,
                SCALE,
                angle(boltIndex)
        );
    }

    private static cyou.rimuru.mrityu.boss.attack.Shape configFor(cyou.rimuru.mrityu.boss.attack.MoveDefinition.StepContext context)
    {
        // The context value is multiplied and offset using long arithmetic, which wraps silently
        // on overflow, before toInt narrows the result to an index.
        int boltIndex = toInt(context.do__7() * getConstant7() + getConstant8());
        return do__4(boltIndex);
    }

    // Decodes a constant by XOR-ing the payload with a linear congruential stream seeded from the caller and name.
    private static Object bootstrap(java.lang.invoke.MethodHandles.Lookup bootstrapCaller, String invokedName, Class invokedType, String encodedPayload)
    {
        // Because ^ binds looser than +, the XOR applies to the whole sum. The seed therefore
        // depends on both the caller class name and the invoked name.
        int bootstrapHash = bootstrapCaller.lookupClass().getName().hashCode() * 31 + invokedName.hashCode() ^ 0x3cee64c0;
        char[] encodedChars = encodedPayload.toCharArray();

        // Each character is XOR-ed with the top 16 bits of the next linear congruential state. The
        // compound ^= truncates the result back to a char. For example, a state of 0 steps to
        // 12345, whose top 16 bits are 0, so that character would stay unchanged.
        for (int charIndex = 0; charIndex < encodedChars.length; charIndex++)
        {
            bootstrapHash = bootstrapHash * 1103515245 + 12345;
            encodedChars[charIndex] ^= bootstrapHash >>> 16;
        }

        // A long needs at least four decoded chars of 16 bits each, packed most significant first;
        // fewer chars throw ArrayIndexOutOfBoundsException.
        if (invokedType == long.class)
        {
            // Chars widen without sign extension, so chars 0x0001, 0, 0, 0x0002 give
            // 0x0001000000000002.
            return ((long) encodedChars[0] << 48)
                    | ((long) encodedChars[1] << 32)
                    | ((long) encodedChars[2] << 16)
                    | encodedChars[3];
        }

        if (invokedType == int.class)
        {
            // An int is packed from the first two chars, with the first char in the high half.
            return (encodedChars[0] << 16) | encodedChars[1];
        }

        // Any other requested type yields an interned String, so equal decoded texts share one
        // instance.
        return new String(encodedChars).intern();
    }

    private static int getConstant0()
    {
        // Two threads may both miss the cache and both resolve the value, but keep stores only the
        // first result and returns that stored result to both.
        Linkage cachedLinkage = Linkage.cells.get(0);

        if (cachedLinkage == null)
        {
            try
            {
                cachedLinkage = Linkage.keep(0, Linkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", int.class, ""), null);
            }
            catch (LinkageError linkageError)
            {
                // A failure is cached too, so every later call rethrows the same error instead of
                // retrying.
                cachedLinkage = Linkage.keep(0, null, linkageError);
            }
        }

        return (int) cachedLinkage.get();
    }

    private static java.lang.invoke.MethodHandle bootstrapHandle()
    {
        // Slot 1 holds the method handle that every constant getter passes to Linkage.constant.
        Linkage cachedLinkage = Linkage.cells.get(1);

        if (cachedLinkage == null)
        {
            try
            {
                cachedLinkage = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(IlI1.class, "", bootstrapType()), null);
            }
            catch (java.lang.ReflectiveOperationException linkageError)
            {
                // Checked reflective exceptions are turned into a matching LinkageError so they
                // fit the cache's single error type.
                cachedLinkage = Linkage.keep(1, null, Linkage.failure(linkageError));
            }
            catch (LinkageError linkageError)
            {
                cachedLinkage = Linkage.keep(1, null, linkageError);
            }
        }

        return (java.lang.invoke.MethodHandle) cachedLinkage.get();
    }

    private static java.lang.invoke.MethodType bootstrapType()
    {
        // This parameter list matches the bootstrap method's signature: lookup, name, requested
        // type and payload, returning Object.
        Class<?>[] bootstrapTypes = new Class<?>[] {
                java.lang.invoke.MethodHandles.Lookup.class,
                String.class,
                Class.class,
                String.class
        };
        return java.lang.invoke.MethodType.methodType(Object.class, bootstrapTypes);
    }

    private static int getConstant1()
    {
        // Every getter owns its own slot. Slots 0 and 2 to 9 hold constants and slot 1 holds the
        // handle, so a new getter needs an unused index and a larger array.
        Linkage cachedLinkage = Linkage.cells.get(2);

        if (cachedLinkage == null)
        {
            try
            {
                cachedLinkage = Linkage.keep(2, Linkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", int.class, ""), null);
            }
            catch (LinkageError linkageError)
            {
                cachedLinkage = Linkage.keep(2, null, linkageError);
            }
        }

        return (int) cachedLinkage.get();
    }

    private static String getConstant2()
    {
        Linkage cachedLinkage = Linkage.cells.get(3);

        if (cachedLinkage == null)
        {
            try
            {
                cachedLinkage = Linkage.keep(3, Linkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", String.class, ""), null);
            }
            catch (LinkageError linkageError)
            {
                cachedLinkage = Linkage.keep(3, null, linkageError);
            }
        }

        return (String) cachedLinkage.get();
    }

    private static String getConstant3()
    {
        Linkage cachedLinkage = Linkage.cells.get(4);

        if (cachedLinkage == null)
        {
            try
            {
                cachedLinkage = Linkage.keep(4, Linkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", String.class, ""), null);
            }
            catch (LinkageError linkageError)
            {
                cachedLinkage = Linkage.keep(4, null, linkageError);
            }
        }

        return (String) cachedLinkage.get();
    }

    private static String getConstant4()
    {
        Linkage cachedLinkage = Linkage.cells.get(5);

        if (cachedLinkage == null)
        {
            try
            {
                cachedLinkage = Linkage.keep(5, Linkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", String.class, ""), null);
            }
            catch (LinkageError linkageError)
            {
                cachedLinkage = Linkage.keep(5, null, linkageError);
            }
        }

        return (String) cachedLinkage.get();
    }

    private static String getConstant5()
    {
        Linkage cachedLinkage = Linkage.cells.get(6);

        if (cachedLinkage == null)
        {
            try
            {
                cachedLinkage = Linkage.keep(6, Linkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", String.class, ""), null);
            }
            catch (LinkageError linkageError)
            {
                cachedLinkage = Linkage.keep(6, null, linkageError);
            }
        }

        return (String) cachedLinkage.get();
    }

    private static int getConstant6()
    {
        Linkage cachedLinkage = Linkage.cells.get(7);

        if (cachedLinkage == null)
        {
            try
            {
                cachedLinkage = Linkage.keep(7, Linkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", int.class, ""), null);
            }
            catch (LinkageError linkageError)
            {
                cachedLinkage = Linkage.keep(7, null, linkageError);
            }
        }

        return (int) cachedLinkage.get();
    }

    private static long getConstant7()
    {
        Linkage cachedLinkage = Linkage.cells.get(8);

        if (cachedLinkage == null)
        {
            try
            {
                cachedLinkage = Linkage.keep(8, Linkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", long.class, ""), null);
            }
            catch (LinkageError linkageError)
            {
                cachedLinkage = Linkage.keep(8, null, linkageError);
            }
        }

        return (long) cachedLinkage.get();
    }

    private static long getConstant8()
    {
        Linkage cachedLinkage = Linkage.cells.get(9);

        if (cachedLinkage == null)
        {
            try
            {
                cachedLinkage = Linkage.keep(9, Linkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", long.class, ""), null);
            }
            catch (LinkageError linkageError)
            {
                cachedLinkage = Linkage.keep(9, null, linkageError);
            }
        }

        return (long) cachedLinkage.get();
    }


    private static final class Linkage
    {
        /**
         * Ten slots, each written at most once through keep. A null slot means not yet resolved.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(10);

        /**
         * A successful entry sets value with a null error; a failed one sets error and leaves
         * value null.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error)
        {
            // The first writer wins; a later writer's entry is discarded, and the returned entry
            // is always the one stored.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get()
        {
            // The same stored error instance is thrown on every call.
            if (error != null)
            {
                throw error;
            }

            return value;
        }

        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args)
        {
            try
            {
                // The bootstrap result must be a CallSite whose target type equals args[2]. Error
                // subclasses propagate unchanged, and any other throwable is wrapped in
                // BootstrapMethodError.
                Object site = bootstrap.invokeWithArguments(args);

                if (!(site instanceof java.lang.invoke.CallSite))
                {
                    throw new ClassCastException();
                }

                if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(args[2]))
                {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }

                return site;
            }
            catch (Error metadataError)
            {
                throw metadataError;
            }
            catch (Throwable bootstrapError)
            {
                throw new BootstrapMethodError(bootstrapError);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args)
        {
            try
            {
                // The handle must take at least two parameters, and the first must be Lookup,
                // before it is invoked.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
                {
                    throw new BootstrapMethodError();
                }

                // Passing the result through an identity handle for the requested type converts it
                // to that type. A value that cannot be converted, such as null for int, throws,
                // and that throwable is wrapped in BootstrapMethodError.
                return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error metadataError)
            {
                throw metadataError;
            }
            catch (Throwable bootstrapError)
            {
                throw new BootstrapMethodError(bootstrapError);
            }
        }

        static LinkageError failure(java.lang.ReflectiveOperationException bootstrapError)
        {
            // A cause that is already a LinkageError is returned as is. Otherwise the later checks
            // override the IncompatibleClassChangeError default, so the most specific matching
            // subclass wins.
            if (bootstrapError.getCause() instanceof LinkageError)
            {
                return (LinkageError) bootstrapError.getCause();
            }

            LinkageError linkageError = new IncompatibleClassChangeError(bootstrapError.getMessage());

            if (bootstrapError instanceof IllegalAccessException)
            {
                linkageError = new IllegalAccessError(bootstrapError.getMessage());
            }

            if (bootstrapError instanceof NoSuchMethodException)
            {
                linkageError = new NoSuchMethodError(bootstrapError.getMessage());
            }

            if (bootstrapError instanceof NoSuchFieldException)
            {
                linkageError = new NoSuchFieldError(bootstrapError.getMessage());
            }

            // The new error's cause is the original exception's cause, or the exception itself if
            // it has none.
            linkageError.initCause(bootstrapError.getCause() == null ? bootstrapError : bootstrapError.getCause());
            return linkageError;
        }

        /**
         * Casting to the erased type parameter lets any Throwable be thrown without declaring it.
         * The method always throws, so its RuntimeException return type is never produced.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T
        {
            throw (T) error;
        }
    }
}
