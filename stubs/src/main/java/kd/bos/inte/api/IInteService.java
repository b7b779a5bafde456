/*
 * Stand-in for the host platform's API (not the platform): the internationalisation service: users' settings.
 */
package kd.bos.inte.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface IInteService {

    /** The user's time zone: a row of inte_timezone, its number the zone's id. */
    DynamicObject getUserTimezone(long userId);
}
