/*
 * Runtime-readable field annotation holding one name; LoggerConfig puts it on its nested
 * HelpSettings field as "help".
 */
package dev.ua.theroer.magicutils.config.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigSection {
    String value();
}
