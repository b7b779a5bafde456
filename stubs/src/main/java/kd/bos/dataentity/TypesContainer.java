/*
 * Stand-in for the host platform's API (not the platform): creates instances of classes by name.
 */
package kd.bos.dataentity;

public final class TypesContainer {

    private TypesContainer() {
    }

    /** A new instance of the named class, by its no-argument constructor. */
    public static Object createInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
    }
}
