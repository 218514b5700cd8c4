// Stand-in for Cloth Config's AutoConfig ConfigEntry annotations, written for this project: only those the mod uses.
package me.shedaniel.autoconfig.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Annotations on config fields. */
public interface ConfigEntry {
    /** The category (tab) a field is shown under. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    @interface Category {
        String value();
    }

    /** Inclusive bounds of an integer field. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    @interface BoundedDiscrete {
        long min();

        long max();
    }

    interface Gui {
        /** How an enum field is edited. */
        @Retention(RetentionPolicy.RUNTIME)
        @Target(ElementType.FIELD)
        @interface EnumHandler {
            EnumDisplayOption option();

            enum EnumDisplayOption {
                /** A button that cycles through the constants. */
                BUTTON
            }
        }
    }
}
