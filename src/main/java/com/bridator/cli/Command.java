/*
 * Runtime retention lets the REPL find these classes by reflection, key them by value, and leave
 * hidden ones out of help.
 */
package com.bridator.cli;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Command
 * REPL command definition.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Command {
    String value();
    boolean hidden() default false;
}
