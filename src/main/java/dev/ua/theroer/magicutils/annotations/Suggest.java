package dev.ua.theroer.magicutils.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names a public no-arg method of the command that gives the completions of this argument.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Suggest {
    /**
     * Looked up by name on every completion. A missing method, a failure or a result that is not a
     * collection gives no suggestions.
     */
    String value();
}
