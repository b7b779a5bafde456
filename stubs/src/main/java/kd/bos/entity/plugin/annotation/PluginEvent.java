/*
 * Stand-in for the host platform's API (not the platform): marks a plug-in's event method; enableOverride says
 * whether an extending plug-in may override it.
 */
package kd.bos.entity.plugin.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PluginEvent {

    boolean enableOverride() default false;
}
