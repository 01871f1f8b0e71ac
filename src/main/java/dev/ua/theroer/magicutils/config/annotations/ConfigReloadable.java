package dev.ua.theroer.magicutils.config.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The top-level sections whose changes apply at run time.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ConfigReloadable {
    /**
     * Top-level section names, such as help in LoggerConfig.
     */
    String[] sections();
}
