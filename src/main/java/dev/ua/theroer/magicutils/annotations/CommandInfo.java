package dev.ua.theroer.magicutils.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import dev.ua.theroer.magicutils.commands.MagicPermissionDefault;

/**
 * A command class: its name, aliases and permission.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CommandInfo {
    /**
     * Registered as a literal. Each alias becomes its own literal that leads to the same command.
     */
    String name();

    String[] aliases() default {};

    /**
     * The node every sub-command needs unless it sets its own default; empty for derived nodes.
     */
    String permission() default "";

    MagicPermissionDefault permissionDefault() default MagicPermissionDefault.OP;
}
