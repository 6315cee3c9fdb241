/*
 * Reads one field from a delimited line through f.a, either to test it as a whole number or to
 * climb from it to the root of its path, which is stored in the shared static directory. The
 * private methods link call sites on demand. Each one fills a slot of Linkage.cells, the first
 * time it is used, with a site built by calling the handle from bootstrapHandle, and then invokes
 * that site's target. bootstrap reads a class name, a method name and a descriptor out of an
 * encoded char sequence and returns a fixed call site for the method they name.
 */
package es.zensavia.transport.monitoring.a;

import es.zensavia.transport.util.f;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class a
{

    private static final Logger LOG = LoggerFactory.getLogger(a.class);

    /**
     * Public, static and mutable, so every caller shares one value; it stays null until
     * setDirectory finds an existing root directory.
     */
    public static File directory;

    public static boolean isNumericAt(final String line, final int index) {
        try {
            // An IOException from f.a is logged, and the method answers false instead of throwing
            // it.
            final String part = f.a(line, index, a$b.w(""));
            // The blank check is needed because StringUtils.isNumeric also accepts an empty
            // string; only digits pass, so "42" is true while "-5" and "3.2" are false.
            return StringUtils.isNotBlank(part) && StringUtils.isNumeric(part.trim());
        } catch (IOException e) {
            LOG.error(a$b.w(""), e);
            return false;
        }
    }

    public static void setDirectory(final String line, final int index, final String separator) throws IOException {
        final String path = f.a(line, index, separator);
        // A blank or null field leaves directory as it was.
        if (StringUtils.isBlank(path)) {
            return;
        }
        File dir;

        dir = new File(path.trim());

        // Walks up to the topmost ancestor, so on Unix "/var/log/app" ends at "/" and a relative
        // "logs/today" ends at "logs".
        while (dir.getParentFile() != null) {
            dir = dir.getParentFile();
        }

        // directory is replaced only when that root exists as a directory; otherwise the previous
        // value is kept.
        if (dir.isDirectory()) {
            directory = dir;
        }
    }

    // Decodes the encoded call-site descriptor and links it to the static or virtual method it names.
    private static Object bootstrap(final Object lookup, final Object keySource, final Object type, final Object encoded) {
        MethodHandle handle;
        try {

            char[] keyChars = null;

            int position;
            try {
                // Either argument may be a char[] or a String; a failed cast falls back to
                // String.toCharArray. A char[] argument for encoded is overwritten in place by the
                // loop below.
                keyChars = (char[]) keySource;
            } catch (Exception e) {
                keyChars = ((String) keySource).toCharArray();
            }

            int[] key = new int[4];

            // Each key word packs two chars, with the odd-indexed char in the high half. Fewer
            // than eight chars throws an index error, which the outer catch turns into
            // BootstrapMethodError.
            key[0] = keyChars[1] << 16 | keyChars[0];

            key[1] = keyChars[3] << 16 | keyChars[2];

            key[2] = keyChars[5] << 16 | keyChars[4];

            key[3] = keyChars[7] << 16 | keyChars[6];


            int state0 = 0;
            int state1 = 0;

            int state2 = 0;
            int state3 = 0;


            char[] data;
            try {
                data = (char[]) encoded;
            } catch (Exception e) {
                data = ((String) encoded).toCharArray();
            }

            // The four state words are never reset, so the keystream runs across the whole array;
            // each block of eight chars uses a fresh result of 48 mixing rounds.
            for (position = 0; position < data.length; ++position) {

                if (position % 8 == 0) {

                    for (int round = 0; round <= 47; ++round) {

                        state1 = state1 + state0 + (state0 << 6 ^ state0 >> 8) + (key[round % 4] + round);

                        state0 = state0 + state1 + (state1 << 6 ^ state1 >> 8) + (key[round % 4] + round);

                        state3 = state3 + state2 + (state2 << 6 ^ state2 >> 8) + (key[round % 4] + round);

                        state2 = state2 + state3 + (state3 << 6 ^ state3 >> 8) + (key[round % 4] + round);
                    }
                }

                switch (position % 8) {

                    case 0:

                        // Even positions take the high 16 bits of state0 or state2, and odd
                        // positions take the low 16 bits of state1 or state3 through the char
                        // cast.
                        data[position] = (char) (state0 >> 16 ^ data[position]);

                        break;

                    case 1:

                        data[position] = (char) (state1 ^ data[position]);

                        break;

                    case 2:

                        data[position] = (char) (state2 >> 16 ^ data[position]);

                        break;

                    case 3:

                        data[position] = (char) (state3 ^ data[position]);

                        break;

                    case 4:

                        data[position] = (char) (state0 >> 16 ^ data[position]);

                        break;

                    case 5:

                        data[position] = (char) (state1 ^ data[position]);

                        break;

                    case 6:

                        data[position] = (char) (state2 >> 16 ^ data[position]);

                        break;

                    case 7:

                        data[position] = (char) (state3 ^ data[position]);

                        break;
                }

            }

            // Decoded layout: data[0] is a kind, data[1] holds the class-name length n, and the
            // name fills indices 2 to n+1.
            Class<?> owner = Class.forName(new String(data, 2, data[1]));


            // The value 184 selects findStatic; any other value selects findVirtual.
            switch (data[0]) {

                case 184:

                    // For example, with n=5 the method-name length m sits at data[7], the name
                    // fills indices 8 to 7+m, and the descriptor takes the rest. The descriptor is
                    // resolved with this class's loader.
                    handle = ((MethodHandles.Lookup) lookup).findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), a.class.getClassLoader()));

                    break;

                default:

                    handle = ((MethodHandles.Lookup) lookup).findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), a.class.getClassLoader()));

                    break;
            }

            // Adapts the handle to the call site's requested type. Any failure here, or in the
            // steps above, becomes a BootstrapMethodError with no cause.
            handle = handle.asType((MethodType) type);
        } catch (Exception e) {
            throw new BootstrapMethodError();
        }

        return new ConstantCallSite(handle);
    }

    private static String trimmed(final Object path) {
        // Slot 0 is this helper's own cell. Once it holds a site or an error, later calls skip
        // linking.
        Linkage link = Linkage.cells.get(0);
        if (link == null) {
            try {
                link = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringFromObjectType(), ""), null);
            } catch (LinkageError e) {
                link = Linkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the String(Object) shape given here to match the target exactly,
            // and Linkage.site has already checked the target against stringFromObjectType.
            return (String) ((CallSite) link.get()).getTarget().invokeExact(path);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage link = Linkage.cells.get(1);
        if (link == null) {
            try {
                // Looks up a static method of this class with the four-Object signature from
                // bootstrapType. A reflective failure is cached as the matching LinkageError.
                link = Linkage.keep(1, MethodHandles.lookup().findStatic(a.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                link = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                link = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) link.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {Object.class, Object.class, Object.class, Object.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringFromObjectType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String normalizedPath(final Object path) {
        // Same scheme as trimmed, using slot 2.
        Linkage link = Linkage.cells.get(2);
        if (link == null) {
            try {
                link = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringFromObjectType(), ""), null);
            } catch (LinkageError e) {
                link = Linkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(path);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static File parentOrNull(final Object path) {
        // Slot 3, with a File(Object) site type.
        Linkage link = Linkage.cells.get(3);
        if (link == null) {
            try {
                link = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", fileFromObjectType(), ""), null);
            } catch (LinkageError e) {
                link = Linkage.keep(3, null, e);
            }
        }
        try {
            return (File) ((CallSite) link.get()).getTarget().invokeExact(path);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static MethodType fileFromObjectType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(File.class, parameters);
    }

    private static File parentOf(final Object path) {
        // Slot 4, linked the same way as parentOrNull.
        Linkage link = Linkage.cells.get(4);
        if (link == null) {
            try {
                link = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", fileFromObjectType(), ""), null);
            } catch (LinkageError e) {
                link = Linkage.keep(4, null, e);
            }
        }
        try {
            return (File) ((CallSite) link.get()).getTarget().invokeExact(path);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static boolean isDirectory(final Object path) {
        Linkage link = Linkage.cells.get(5);
        if (link == null) {
            try {
                link = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanFromObjectType(), ""), null);
            } catch (LinkageError e) {
                link = Linkage.keep(5, null, e);
            }
        }
        try {
            // The boolean cast keeps the exact boolean(Object) shape that invokeExact needs.
            return (boolean) ((CallSite) link.get()).getTarget().invokeExact(path);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static MethodType booleanFromObjectType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    // Lazily linked call sites, one cell per site; a linkage failure is cached and rethrown on each use.
    private static final class Linkage {
        /**
         * Six slots, indexed 0 to 5 by the helper methods above.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(6);
        final Object value;
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(final int slot, Object value, LinkageError error) {
            // compareAndSet lets the first stored result win, so threads racing to link one slot
            // all end up using the same site or error.
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (error != null) {
                // A cached linkage failure is rethrown on every use instead of retrying the link.
                throw error;
            }
            return value;
        }

        static Object site(final MethodHandle bootstrap, final Object... args) {
            Object result = null;
            try {
                // args[2] is the requested MethodType. The result must be a CallSite whose target
                // has exactly that type.
                result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                // The bootstrap handle must take at least two parameters, with a Lookup first; its
                // result is passed through an identity handle of type args[2], which casts or
                // unboxes it to that type.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(final ReflectiveOperationException e) {
            // A LinkageError cause is returned as it is. Otherwise the message is kept and the
            // error class follows the exception kind, with IncompatibleClassChangeError as the
            // default.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError err = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                err = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(e.getMessage());
            }
            // Its cause is the exception's own cause when one exists, else the exception itself.
            err.initCause(e.getCause() == null ? e : e.getCause());
            return err;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable e) throws T {
            throw (T) e;
        }
    }

}
