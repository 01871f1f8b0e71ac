package dev.ua.theroer.magicutils.config.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The file name under the config directory; {ext} is the format's extension.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ConfigFile {
    /**
     * A name such as logger.{ext}, with {ext} filled in for the file's format.
     */
    String value();
}
