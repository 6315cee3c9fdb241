/*
 * Supplies a fixed username and password to Java's networking layer, which calls
 * getPasswordAuthentication when a connection asks for credentials. Alongside it, the class holds
 * its own copy of the call-site linking scheme: bootstrap resolves a method handle from a key and
 * an encoded char sequence, and passwordChars links a one-argument site in slot 0 of
 * Linkage.cells. bootstrapHandle caches the bootstrap handle in slot 1. Each slot is set once, so
 * a linked site or its error is reused on every later call.
 */
package es.zensavia.transport.monitoring;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class ProxyAuthenticator extends Authenticator {

  /**
   * Both fields are set only by the constructor and are returned on every credential request.
   */
  private String username;
  private String password;

  ProxyAuthenticator(String username, String password) {
    this.username = username;
    this.password = password;
  }

  @Override
  protected final PasswordAuthentication getPasswordAuthentication() {
    // A fresh char array is built for each request; a null password throws NullPointerException
    // here, while a null username is passed through unchecked.
    return new PasswordAuthentication(this.username, this.password.toCharArray());
  }

  // Resolves a linked call site: decrypts the encoded owner/name/descriptor with the given key
  // and looks up the target method.
  private static Object bootstrap(Object lookup, Object key, Object type, Object encoded) {
    MethodHandle handle;
    try {
      // Needs at least eight key chars; with fewer, the index fails and the catch below reports it
      // as a BootstrapMethodError.
      char[] keyChars = key instanceof char[] ? (char[]) key : ((String) key).toCharArray();
      int[] keyWords = new int[4];
      // Each word takes the odd-indexed char as its high half, so chars 0x0001 and 0x0002 form
      // 0x00020001.
      keyWords[0] = keyChars[1] << 16 | keyChars[0];
      keyWords[1] = keyChars[3] << 16 | keyChars[2];
      keyWords[2] = keyChars[5] << 16 | keyChars[4];
      keyWords[3] = keyChars[7] << 16 | keyChars[6];
      char[] data = encoded instanceof char[] ? (char[]) encoded : ((String) encoded).toCharArray();
      int state0 = 0;
      int state1 = 0;
      int state2 = 0;
      int state3 = 0;
      for (int i = 0; i < data.length; i++) {
        // The state is remixed with 48 rounds every eight chars, so each block of eight positions
        // uses fresh state words.
        if (i % 8 == 0) {
          for (int round = 0; round <= 47; round++) {
            state1 += state0 + ((state0 << 6) ^ (state0 >> 8)) + (keyWords[round % 4] + round);
            state0 += state1 + ((state1 << 6) ^ (state1 >> 8)) + (keyWords[round % 4] + round);
            state3 += state2 + ((state2 << 6) ^ (state2 >> 8)) + (keyWords[round % 4] + round);
            state2 += state3 + ((state3 << 6) ^ (state3 >> 8)) + (keyWords[round % 4] + round);
          }
        }
        // Each position in the block XORs with 16 bits of one state word: the upper bits of state0
        // and state2, or the lower bits of state1 and state3.
        switch (i % 8) {
          case 0:
          case 4:
            data[i] = (char) ((state0 >> 16) ^ data[i]);
            break;
          case 1:
          case 5:
            data[i] = (char) (state1 ^ data[i]);
            break;
          case 2:
          case 6:
            data[i] = (char) ((state2 >> 16) ^ data[i]);
            break;
          case 3:
          case 7:
            data[i] = (char) (state3 ^ data[i]);
            break;
          default:
            break;
        }
      }
      // With data[1] = 5, the owner name occupies indices 2 to 6, and index 7 holds the method
      // name's length.
      Class<?> owner = Class.forName(new String(data, 2, data[1]));
      String methodName = new String(data, data[1] + 3, data[data[1] + 2]);
      // With data[7] = 3, the descriptor begins at 5 + 3 + 3 = 11 and runs to the end of the
      // array.
      int descriptorStart = data[1] + data[data[1] + 2] + 3;
      MethodType methodType = MethodType.fromMethodDescriptorString(
          new String(data, descriptorStart, data.length - descriptorStart),
          ProxyAuthenticator.class.getClassLoader());
      MethodHandle target;
      // Any value other than the invokestatic code is looked up as a virtual method.
      switch (data[0]) {
        // invokestatic opcode
        case '\u00b8':
          target = ((MethodHandles.Lookup) lookup).findStatic(owner, methodName, methodType);
          break;
        default:
          target = ((MethodHandles.Lookup) lookup).findVirtual(owner, methodName, methodType);
          break;
      }
      // The handle is adapted to the site's requested type; if no conversion fits, the exception
      // becomes a BootstrapMethodError.
      handle = target.asType((MethodType) type);
    } catch (Exception e) {
      throw new BootstrapMethodError();
    }
    return new ConstantCallSite(handle);
  }

  /**
   * Invokes the method linked in slot 0 with one Object argument and returns its Object result,
   * linking on first use and caching either the site or its error.
   */
  private static Object passwordChars(Object password) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType(), ""),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      // The target must have exactly the type (Object)Object, which site verified against
      // siteType.
      return ((CallSite) linked.get()).getTarget().invokeExact(password);
    } catch (Throwable thrown) {
      // The callee's exception is rethrown unchanged, even a checked one.
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Caches the bootstrap handle in slot 1; a failure is stored as a LinkageError and rethrown by
   * every call to get.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(ProxyAuthenticator.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = {Object.class, Object.class, Object.class, Object.class};
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * Every site linked in this class must have exactly this type: one Object argument and an Object
   * result.
   */
  private static MethodType siteType() {
    Class<?>[] parameters = {Object.class};
    return MethodType.methodType(Object.class, parameters);
  }

  private static final class Linkage {
    /**
     * Has two slots: slot 0 for the call site and slot 1 for the bootstrap handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // The first stored outcome wins, and later keep calls return it instead of their own.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        // Rejects a site whose target type differs from the requested type, which would otherwise
        // make invokeExact fail later.
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        // Accepts only bootstraps whose first parameter is a Lookup, then casts the result to the
        // class passed as arguments[2].
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Picks the LinkageError that matches the kind of reflective failure, keeping its message and
     * cause.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException) {
        error = new IllegalAccessError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(thrown.getMessage());
      }
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    /**
     * Throws whatever it is given with no wrapping, hiding the checked type from the compiler.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
