/*
 * Stand-in for the host platform's API (not the platform): hears the cells a list formats.
 */
package kd.bos.list.events;

import kd.bos.entity.datamodel.events.PackageDataEvent;

public interface PackageDataListener {

    void packageData(PackageDataEvent e);
}
