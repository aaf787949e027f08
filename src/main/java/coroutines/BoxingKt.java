/*
 * Static helpers that wrap boolean, int and long values in their boxed object types.
 */
package coroutines;

public final class BoxingKt {
   public static final Boolean boxBoolean(boolean value) {
      return Boolean.valueOf(value);
   }

   public static final Integer boxInt(int value) {
      return new Integer(value);
   }

   public static final Long boxLong(long value) {
      return new Long(value);
   }
}
