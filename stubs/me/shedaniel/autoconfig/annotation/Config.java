// Stand-in for Cloth Config's AutoConfig Config annotation, written for this project.
package me.shedaniel.autoconfig.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Config {
    /** The config's name: its file is {@code <config folder>/<name>.json}. */
    String name();
}
