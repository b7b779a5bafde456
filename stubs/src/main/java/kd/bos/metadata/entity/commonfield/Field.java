/*
 * Stand-in for the host platform's API (not the platform): the design-time metadata of a field: an entity item with its features (whether it can be imported).
 */
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityItem;

public class Field extends EntityItem<Object> {

    private final Features features = new Features();

    public Features getFeatures() {
        return features;
    }

    /** What the field can do. */
    public static class Features {

        private boolean importable = true;

        public boolean isImportable() {
            return importable;
        }

        public void setImportable(boolean importable) {
            this.importable = importable;
        }
    }
}
