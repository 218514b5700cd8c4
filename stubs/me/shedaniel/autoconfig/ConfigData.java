// Stand-in for Cloth Config's AutoConfig ConfigData, written for this project.
package me.shedaniel.autoconfig;

/** A config class that AutoConfig loads and saves. */
public interface ConfigData {
    /** Called after every load; may repair values, or throw to reject them. */
    default void validatePostLoad() throws ValidationException {
    }

    class ValidationException extends Exception {
    }
}
