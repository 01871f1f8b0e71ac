package dev.ua.theroer.magicutils.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import dev.ua.theroer.magicutils.commands.MagicPermissionDefault;

/**
 * A sub-command handler; the name is what players type, whatever the method is called.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SubCommand {
    /**
     * Matched against the first token of the input.
     */
    String name();

    /**
     * Applies to this sub-command alone, not to the command's root.
     */
    MagicPermissionDefault permissionDefault() default MagicPermissionDefault.OP;
}
