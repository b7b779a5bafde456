/*
 * Stand-in for the host platform's API (not the platform): base-data helpers.
 */
package kd.bos.base;

import java.util.ArrayList;
import java.util.List;

public class BasedataHelper {

    /** New instances of the plug-in classes named, in their order. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> createPlugin(List<String> classNames) {
        List<T> plugins = new ArrayList<>();
        for (String className : classNames) {
            try {
                plugins.add((T) Class.forName(className).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + className, e);
            }
        }
        return plugins;
    }
}
