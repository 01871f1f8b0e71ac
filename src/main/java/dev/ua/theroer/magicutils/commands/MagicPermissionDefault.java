package dev.ua.theroer.magicutils.commands;

/**
 * Who may use a command when no permission system says otherwise.
 */
public enum MagicPermissionDefault {
    /** Everyone. */
    TRUE,
    /** Nobody without the node granted. */
    FALSE,
    /** Operators of the configured op level. */
    OP
}
