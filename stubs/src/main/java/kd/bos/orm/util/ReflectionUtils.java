/*
 * Stand-in for the host platform's API (not the platform): reflection helpers.
 */
package kd.bos.orm.util;

import java.lang.reflect.Field;

public final class ReflectionUtils {

    private ReflectionUtils() {
    }

    public static void makeAccessible(Field field) {
        field.setAccessible(true);
    }
}
