/*
 * Counts down by sleeping one second per step and logging what remains, and resolves methods at
 * run time from enciphered descriptions. The bootstrap method turns a key and an enciphered
 * character sequence into a class, member name and descriptor, looks up a static or virtual handle
 * and wraps it in a ConstantCallSite. The pause and remaining methods link their call sites lazily
 * through that bootstrap and cache the result, or the LinkageError, in a shared Linkage array so
 * every later call reuses it.
 */
package es.zensavia.transport.monitoring.a;

import es.zensavia.transport.monitoring.Main;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Countdown {

    /**
     * Log records go to the category of Main, not of this class.
     */
    private static final Logger LOG = LoggerFactory.getLogger( Main.class );

    public static void countdown(final int seconds)
    {
        for ( int i = 0; i < seconds; i++ )
        {
            try
            {
                Thread.sleep(1000);
                // The remaining count is logged after each sleep, so countdown(3) logs 3, 2, 1;
                // zero or negative seconds logs nothing.
                LOG.debug(a$b.w(""), seconds - i);
            }
            catch ( InterruptedException e )
            {
                LOG.error(a$b.w(""), e);
                // Catching the interrupt clears the thread's flag, so it is set again before the
                // loop stops early.
                Thread.currentThread().interrupt();
                break;
            }
        }
    }
    /**
     * Any Exception during lookup, including a key shorter than eight characters or an argument
     * that is neither char[] nor String, becomes a BootstrapMethodError without a cause.
     */
    private static Object bootstrap(final Object lookup, final Object key, final Object type, final Object encoded)
    {
        final MethodHandle handle;
        try {
            final int[] keyWords = new int[4];
            final char[] data; {
                final char[] keyChars = key instanceof char[] ? (char[])key : ((String)key).toCharArray();
                // Each pair of key characters forms one 32-bit word, first character in the low
                // half: chars 0x0001 and 0x0002 give 0x00020001.
                keyWords[0] = (keyChars[0] | (keyChars[1] << 0x10));
                keyWords[1] = (keyChars[2] | (keyChars[3] << 0x10));
                keyWords[2] = (keyChars[4] | (keyChars[5] << 0x10));
                keyWords[3] = (keyChars[6] | (keyChars[7] << 0x10));
                data = encoded instanceof char[] ? (char[])encoded : ((String)encoded).toCharArray();
            } {
                int state0 = 0, state1 = 0, state2 = 0, state3 = 0;
                for (int i = 0; i < data.length; ++i) {
                    // the key stream is advanced every eight characters
                    if ((i & 7) == 0) {
                        // Forty-eight rounds, 0 through 0x2f, mix the four state words, cycling
                        // through the key words with round & 3.
                        for (int round = 0; round <= 0x2f; ++round) {
                            state1 += state0 + ((state0 << 6) ^ (state0 >> 8)) + (keyWords[round & 3] + round);
                            state0 += state1 + ((state1 << 6) ^ (state1 >> 8)) + (keyWords[round & 3] + round);
                            state3 += state2 + ((state2 << 6) ^ (state2 >> 8)) + (keyWords[round & 3] + round);
                            state2 += state3 + ((state3 << 6) ^ (state3 >> 8)) + (keyWords[round & 3] + round);
                        }
                    }
                    // Position within each group of eight picks the mask: positions 0 and 4 take
                    // the high half of state0, 1 and 5 the low half of state1, 2 and 6 the high
                    // half of state2, 3 and 7 the low half of state3; XOR works in place, so
                    // applying it twice restores the input.
                    switch (i & 7) {
                        case 0:
                        case 4:
                            data[i] ^= (char)(state0 >> 0x10);
                            break;
                        case 1:
                        case 5:
                            data[i] ^= (char)state1;
                            break;
                        case 2:
                        case 6:
                            data[i] ^= (char)(state2 >> 0x10);
                            break;
                        case 3:
                        case 7:
                            data[i] ^= (char)state3;
                    }
                }
            } {
                // The decoded layout is a tag, the class-name length, the class name, the
                // member-name length, the member name, then the descriptor as the remainder: with
                // name lengths 5 and 4, the member name starts at 8 and the descriptor at 12.
                final Class<?> owner = Class.forName(new String(data, 2, data[1]));
                MethodHandle target;
                switch (data[0]) {
                    // Only this tag selects a static lookup; every other tag is treated as a
                    // virtual method.
                    case '\u00b8': {
                        target = ((MethodHandles.Lookup)lookup).findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), Countdown.class.getClassLoader()));
                        break;
                    }
                    default:
                        target = ((MethodHandles.Lookup)lookup).findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), Countdown.class.getClassLoader()));
                }
                // Adapting to the requested type makes the handle match the invokeExact calls; an
                // incompatible type fails here and becomes a BootstrapMethodError.
                handle = target.asType((MethodType)type);
            }
        } catch (Exception e) {
            throw new BootstrapMethodError();
        }
        return new ConstantCallSite(handle);
    }

    private static void pause(long millis) throws InterruptedException
    {
        // Slot 0 caches the call site for pause; if two threads link at once, keep lets the first
        // stored result win for both.
        Linkage site = Linkage.cells.get(0);
                if (site == null)
                    try
                    {
                        site = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pauseType(), ""), null);
                    } catch ( LinkageError e )
                    {
                        site = Linkage.keep(0, null, e);
                    }
                // get rethrows a cached LinkageError on every call, and invokeExact needs the
                // exact (long)void type.
                try
                {
                    ((CallSite) site.get()).getTarget().invokeExact(millis);
                } catch ( Throwable e )
                {
                    // pass rethrows the original throwable unwrapped, so checked exceptions from
                    // the target reach the caller unchanged.
                    throw Linkage.pass(e);
                }
    }

    /**
     * Slot 1 caches a handle to a static method of this class whose type matches bootstrap's four
     * Object parameters.
     */
    private static MethodHandle bootstrapHandle()
    {
        Linkage site = Linkage.cells.get(1);
                if (site == null)
                    try
                    {
                        site = Linkage.keep(1, MethodHandles.lookup().findStatic(Countdown.class, "", bootstrapType()), null);
                    } catch ( ReflectiveOperationException e )
                    {
                        // Reflective failures are converted to the matching LinkageError before
                        // caching.
                        site = Linkage.keep(1, null, Linkage.failure(e));
                    } catch ( LinkageError e )
                    {
                        site = Linkage.keep(1, null, e);
                    }
                return (MethodHandle) site.get();
    }

    private static MethodType bootstrapType()
    {
        final Class<?>[] array = new Class<?>[]{ Object.class, Object.class, Object.class, Object.class };
        return MethodType.methodType(Object.class, array);
    }

    private static MethodType pauseType()
    {
        // Describes a method taking a long and returning void.
        final Class<?>[] array = new Class<?>[]{ long.class };
        return MethodType.methodType(void.class, array);
    }

    private static Integer remaining(int value)
    {
        // Slot 2 caches the call site for remaining, linked the same way as pause.
        Linkage site = Linkage.cells.get(2);
                if (site == null)
                    try
                    {
                        site = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", remainingType(), ""), null);
                    } catch ( LinkageError e )
                    {
                        site = Linkage.keep(2, null, e);
                    }
                try
                {
                    // The cast fixes the return type invokeExact expects as Integer, matching
                    // remainingType.
                    return (Integer) ((CallSite) site.get()).getTarget().invokeExact(value);
                } catch ( Throwable e )
                {
                    throw Linkage.pass(e);
                }
    }

    private static MethodType remainingType()
    {
        final Class<?>[] array = new Class<?>[]{ int.class };
        return MethodType.methodType(Integer.class, array);
    }

    /**
     * Holds either a linked value or the LinkageError that linking produced, never both as used
     * here.
     */
    private static final class Linkage {
        final Object value;
        final LinkageError error;

        /**
         * Three slots: 0 for pause, 1 for the bootstrap handle, 2 for remaining.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);

        Linkage(Object v, LinkageError err) {
            value = v;
            error = err;
        }

        /**
         * compareAndSet keeps only the first result stored; the returned cell may be another
         * thread's result.
         */
        static Linkage keep(int i, Object v, LinkageError err) {
            cells.compareAndSet(i, null, new Linkage(v, err));
            return cells.get(i);
        }

        Object get() {
            if (error != null)
                throw error;
            else {
                return value;
            }
        }

        /**
         * The loop body runs once; Errors pass through unchanged and other throwables are wrapped
         * in BootstrapMethodError.
         */
        static Object site(MethodHandle bsm, Object ... args) {
            Object site = null;
            do {
                try {
                    site = bsm.invokeWithArguments(args);
                    // The result must be a CallSite whose target type equals args[2], the
                    // requested MethodType.
                    if (!(site instanceof CallSite))
                        throw new ClassCastException();
                    else if (!(((CallSite) site).getTarget().type().equals(args[2])))
                        throw new WrongMethodTypeException();
                    else
                        break;
                } catch (Error e) {
                    throw e;
                } catch (Throwable t) {
                    throw new BootstrapMethodError(t);
                }
            } while (false);
            return site;
        }

        static Object constant(MethodHandle bsm, Object ... args) {
            do {
                try {
                    // The bootstrap must take at least two parameters, the first a Lookup.
                    if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class)
                        throw new BootstrapMethodError();
                    // Passing the result through an identity handle of type args[2] converts it to
                    // that class.
                    return MethodHandles.identity((Class<?>)args[2]).invoke(bsm.invokeWithArguments(args));
                } catch (Error e) {
                    throw e;
                } catch (Throwable t) {
                    throw new BootstrapMethodError(t);
                }
            } while (false);
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned directly; otherwise an IncompatibleClassChangeError
            // is replaced by a more specific error for access, method or field failures.
            if (e.getCause() instanceof LinkageError)
                return (LinkageError)e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                error = new NoSuchFieldError(e.getMessage());
            // The cause is e's own cause when present, else e itself.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
            // The cast is unchecked, so the original throwable is thrown without being declared;
            // the method never returns, and callers write throw pass(e) only to satisfy the
            // compiler.
            throw (T)ex;
        }
    }
}
