package dev.ua.theroer.magicutils.commands;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A command as registered: its names, its root handler, its sub-commands and the permission node
 * of each.
 */
public final class RegisteredCommand {
    /** Above every op level: reachable only through the permission system. */
    private static final int NOBODY = 5;

    private final String name;
    private final List<String> aliases;
    private final String permission;
    private final String permissionPrefix;
    private final int opLevel;
    private final SubCommandSpec<?> root;
    private final Map<String, SubCommandSpec<?>> subCommands = new LinkedHashMap<>();

    RegisteredCommand(String name, List<String> aliases, String permission, String permissionPrefix, int opLevel,
                      SubCommandSpec<?> root, Collection<SubCommandSpec<?>> subCommands) {
        this.name = name;
        // This is a copy, so later changes to the caller's list do not show here.
        this.aliases = List.copyOf(aliases);
        this.permission = permission;
        this.permissionPrefix = permissionPrefix;
        this.opLevel = opLevel;
        this.root = root;
        // Specs are keyed by lower-cased name, so subCommand() matches any case. A later spec of
        // the same name replaces the earlier one but keeps its position.
        subCommands.forEach(spec -> this.subCommands.put(spec.name().toLowerCase(Locale.ROOT), spec));
    }

    public String name() {
        return name;
    }

    public List<String> aliases() {
        return aliases;
    }

    /**
     * The root handler; null when the command has none.
     */
    public SubCommandSpec<?> root() {
        return root;
    }

    public Collection<SubCommandSpec<?>> subCommands() {
        return subCommands.values();
    }

    public SubCommandSpec<?> subCommand(String token) {
        return token == null ? null : subCommands.get(token.toLowerCase(Locale.ROOT));
    }

    /**
     * The command's explicit permission when it has one and the handler sets no default of its
     * own; otherwise {@code <prefix>.command.<name>[.<sub>]}.
     */
    public String permissionNode(SubCommandSpec<?> spec) {
        // The permission must not be null; empty means none. It covers the root and OP-default
        // handlers. TRUE and FALSE sub-commands get a derived node: prefix magic and name foo give
        // magic.command.foo.bar for sub bar.
        if (!permission.isEmpty() && (spec == root || spec.permissionDefault() == MagicPermissionDefault.OP)) {
            return permission;
        }
        String base = permissionPrefix + ".command." + name;
        return spec == root ? base : base + "." + spec.name().toLowerCase(Locale.ROOT);
    }

    /**
     * The derived nodes with their op-level fallback, for the permission system.
     */
    Map<String, Integer> derivedNodes() {
        Map<String, Integer> nodes = new LinkedHashMap<>();
        List<SubCommandSpec<?>> specs = new ArrayList<>(subCommands.values());
        if (root != null) {
            specs.add(root);
        }
        for (SubCommandSpec<?> spec : specs) {
            String node = permissionNode(spec);
            // This skips the explicit permission and TRUE handlers, which canUse() lets through
            // without any check.
            if (!node.equals(permission) && spec.permissionDefault() != MagicPermissionDefault.TRUE) {
                nodes.put(node, fallbackLevel(spec));
            }
        }
        return nodes;
    }

    public boolean canUse(Object sender, SubCommandSpec<?> spec) {
        // TRUE passes before any lookup, so even a sender type hasPermission() refuses gets in.
        if (spec.permissionDefault() == MagicPermissionDefault.TRUE) {
            return true;
        }
        return MagicSender.hasPermission(sender, permissionNode(spec), fallbackLevel(spec));
    }

    /**
     * The root literal is open to whoever may use the root handler or any sub-command.
     */
    public boolean canUseAny(Object sender) {
        if (root != null && canUse(sender, root)) {
            return true;
        }
        return subCommands.values().stream().anyMatch(spec -> canUse(sender, spec));
    }

    private int fallbackLevel(SubCommandSpec<?> spec) {
        // FALSE uses a level above every op level, so only a granted node admits the sender.
        return spec.permissionDefault() == MagicPermissionDefault.FALSE ? NOBODY : opLevel;
    }
}
