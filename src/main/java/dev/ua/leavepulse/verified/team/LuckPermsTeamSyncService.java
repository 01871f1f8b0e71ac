/*
 * Keeps LuckPerms group membership and the gateway in step in both directions. After start,
 * LuckPerms node add and remove events for a user's group inheritance are sent to the gateway as
 * member updates. Gateway snapshot commands list a group's members, and reconcile commands add or
 * remove that group for users until it matches a desired set. Changes made by reconcile are noted
 * in a short-lived suppression map, so the node events they cause are not sent back. Closing
 * unsubscribes the event handlers, stops bootstrap retries and clears the suppression map.
 */
package dev.ua.leavepulse.verified.team;

import dev.ua.leavepulse.verified.gateway.GatewayCommandResult;
import dev.ua.leavepulse.verified.gateway.GatewayWebSocketClient;
import dev.ua.theroer.magicutils.logger.LoggerCore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.event.EventSubscription;
import net.luckperms.api.event.node.NodeAddEvent;
import net.luckperms.api.event.node.NodeRemoveEvent;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.matcher.NodeMatcher;
import net.luckperms.api.node.types.InheritanceNode;

/**
 * Mirrors LuckPerms group memberships between the Minecraft server and the
 * gateway. {@link #requestBootstrap} waits for the gateway connection to be
 * stable before sending the bootstrap request and retries after a delay when
 * it fails.
 */
public final class LuckPermsTeamSyncService implements AutoCloseable {

    /**
     * Request types sent as one-way gateway requests: a bootstrap after the connection is stable,
     * and a member update for each forwarded node change.
     */
    private static final String REQUEST_TEAM_ROLE_BOOTSTRAP = "team.role.bootstrap";
    private static final String REQUEST_TEAM_ROLE_MEMBER_UPDATE = "team.role.member_update";
    /**
     * Timeout for each one-way request. It is also the stable window used when the gateway config
     * cannot be read.
     */
    private static final long REQUEST_TIMEOUT_MS = 10_000L;
    /**
     * Longest wait for a stable gateway connection. If it runs out, that bootstrap attempt fails
     * and is retried.
     */
    private static final long BOOTSTRAP_WAIT_MS = 300_000L;
    private static final long BOOTSTRAP_RETRY_DELAY_MS = 5_000L;
    /**
     * How long a recorded self-made mutation can still suppress its matching node event.
     */
    private static final long SUPPRESSION_TTL_MS = 10_000L;

    private final LoggerCore logger;
    /**
     * When non-null, the event subscriptions are registered under this owner; when null, the
     * ownerless subscribe overload is used.
     */
    private final Object eventBusOwner;
    private final Supplier<GatewayWebSocketClient> gatewayClientSupplier;
    /**
     * Maps a key of the form uuid|group|active to the epoch millisecond at which it expires. It is
     * concurrent because command futures and LuckPerms event callbacks use it and may run on
     * different threads.
     */
    private final ConcurrentHashMap<String, Long> suppressedMutations = new ConcurrentHashMap<>();
    /**
     * A null value means not subscribed. Start only subscribes when the field is null, so calling
     * it twice does not register the handler twice.
     */
    private volatile EventSubscription<NodeAddEvent> nodeAddSubscription;
    private volatile EventSubscription<NodeRemoveEvent> nodeRemoveSubscription;
    /**
     * Checked by the bootstrap retry loop; once it is true, no further retry is scheduled.
     */
    private volatile boolean closed;

    public LuckPermsTeamSyncService(LoggerCore logger, Supplier<GatewayWebSocketClient> gatewayClientSupplier) {
        this(logger, gatewayClientSupplier, null);
    }

    public LuckPermsTeamSyncService(LoggerCore logger,
                                    Supplier<GatewayWebSocketClient> gatewayClientSupplier,
                                    Object eventBusOwner) {
        this.logger = logger;
        this.gatewayClientSupplier = gatewayClientSupplier;
        this.eventBusOwner = eventBusOwner;
    }

    public void start() {
        // Cleared so that a service started again after close runs its bootstrap retries again.
        closed = false;
        LuckPerms luckPerms = resolveLuckPerms();
        if (luckPerms == null) {
            logInfo("LuckPerms is not available; Minecraft team sync disabled.");
            return;
        }
        if (nodeAddSubscription == null) {
            nodeAddSubscription = eventBusOwner != null
                ? luckPerms.getEventBus().subscribe(eventBusOwner, NodeAddEvent.class, this::handleNodeAddEvent)
                : luckPerms.getEventBus().subscribe(NodeAddEvent.class, this::handleNodeAddEvent);
        }
        if (nodeRemoveSubscription == null) {
            nodeRemoveSubscription = eventBusOwner != null
                ? luckPerms.getEventBus().subscribe(eventBusOwner, NodeRemoveEvent.class, this::handleNodeRemoveEvent)
                : luckPerms.getEventBus().subscribe(NodeRemoveEvent.class, this::handleNodeRemoveEvent);
        }
        // The bootstrap is requested only after both subscriptions exist, so changes made while it
        // is in flight are still forwarded.
        requestBootstrap();
    }

    /**
     * Finds every user whose data holds the inheritance node for the group and replies with the
     * group name and a member list sorted by UUID string. Any failure along the chain becomes an
     * error result carrying the deepest cause's message.
     */
    public CompletableFuture<GatewayCommandResult> handleSnapshotCommand(Map<String, Object> payload) {
        String groupName = resolveGroupName(payload);
        if (groupName == null) {
            return CompletableFuture.completedFuture(GatewayCommandResult.error("group_name is missing"));
        }
        LuckPerms luckPerms = resolveLuckPerms();
        if (luckPerms == null) {
            return CompletableFuture.completedFuture(GatewayCommandResult.error("LuckPerms is not available"));
        }
        // The node is built only to supply the match key for the group; its other properties play
        // no part in the search.
        InheritanceNode node = InheritanceNode.builder(groupName).build();
        return luckPerms.getUserManager().searchAll(NodeMatcher.key(node))
            .thenCompose(entries -> buildSnapshotMembers(luckPerms.getUserManager(), entries.keySet()))
            .thenApply(members -> GatewayCommandResult.ok(Map.of(
                "group_name", groupName,
                "members", members
            )))
            .exceptionally(error -> GatewayCommandResult.error(rootCauseMessage(error)));
    }

    /**
     * Searches the current holders of the group node and adds or removes it so that the holders
     * become exactly the desired UUIDs.
     */
    public CompletableFuture<GatewayCommandResult> handleReconcileCommand(Map<String, Object> payload) {
        String groupName = resolveGroupName(payload);
        if (groupName == null) {
            return CompletableFuture.completedFuture(GatewayCommandResult.error("group_name is missing"));
        }
        LuckPerms luckPerms = resolveLuckPerms();
        if (luckPerms == null) {
            return CompletableFuture.completedFuture(GatewayCommandResult.error("LuckPerms is not available"));
        }
        // A missing or non-collection desired_minecraft_uuids parses to an empty set, which marks
        // every current member for removal.
        Set<UUID> desired = parseDesiredMinecraftUuids(payload.get("desired_minecraft_uuids"));
        InheritanceNode node = InheritanceNode.builder(groupName).build();
        return luckPerms.getUserManager().searchAll(NodeMatcher.key(node))
            .thenCompose(entries -> reconcileGroupMembers(luckPerms.getUserManager(), groupName, entries.keySet(), desired))
            .exceptionally(error -> GatewayCommandResult.error(rootCauseMessage(error)));
    }

    @Override
    public void close() {
        // Set before the subscriptions are released, so a bootstrap attempt that completes
        // afterwards does not schedule a retry.
        closed = true;
        EventSubscription<NodeAddEvent> addSubscription = nodeAddSubscription;
        // The fields are nulled so that a later start subscribes again instead of seeing stale
        // subscriptions.
        nodeAddSubscription = null;
        if (addSubscription != null) {
            addSubscription.close();
        }
        EventSubscription<NodeRemoveEvent> removeSubscription = nodeRemoveSubscription;
        nodeRemoveSubscription = null;
        if (removeSubscription != null) {
            removeSubscription.close();
        }
        suppressedMutations.clear();
    }

    private CompletableFuture<List<Map<String, Object>>> buildSnapshotMembers(UserManager userManager, Collection<UUID> userIds) {
        // Null IDs are dropped and the rest are sorted by string form, so the member list comes
        // out in the same order on every call.
        List<UUID> orderedUserIds = userIds.stream()
            .filter(id -> id != null)
            .sorted(Comparator.comparing(UUID::toString))
            .toList();
        List<CompletableFuture<Map<String, Object>>> futures = new ArrayList<>();
        for (UUID uuid : orderedUserIds) {
            futures.add(resolveSnapshotMember(userManager, uuid));
        }
        // All lookups run at once. Because allOf has already completed, each join returns without
        // blocking and the list keeps the sorted order.
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
            .thenApply(ignored -> {
                List<Map<String, Object>> members = new ArrayList<>();
                for (CompletableFuture<Map<String, Object>> future : futures) {
                    Map<String, Object> member = future.join();
                    // An empty map is produced only for a blank UUID and is left out of the reply.
                    if (!member.isEmpty()) {
                        members.add(member);
                    }
                }
                return members;
            });
    }

    private CompletableFuture<Map<String, Object>> resolveSnapshotMember(UserManager userManager, UUID uuid) {
        // Uses the name of an already loaded user first and calls lookupUsername only when no
        // usable name is found.
        User loadedUser = userManager.getUser(uuid);
        String loadedName = loadedUser != null ? safeName(loadedUser.getUsername()) : null;
        if (loadedName != null) {
            return CompletableFuture.completedFuture(buildSnapshotMember(uuid, loadedName));
        }
        return userManager.lookupUsername(uuid)
            .thenApply(name -> buildSnapshotMember(uuid, safeName(name)))
            .exceptionally(ignored -> buildSnapshotMember(uuid, uuid.toString()));
    }

    /**
     * Returns a map with a lowercase UUID and a display name that falls back to that UUID when
     * blank. For example, a null name gives display_name equal to minecraft_uuid.
     */
    private Map<String, Object> buildSnapshotMember(UUID uuid, String displayName) {
        String safeUuid = uuid != null ? uuid.toString().toLowerCase() : "";
        String safeDisplayName = displayName != null && !displayName.isBlank() ? displayName : safeUuid;
        if (safeUuid.isBlank()) {
            return Map.of();
        }
        Map<String, Object> member = new LinkedHashMap<>();
        member.put("minecraft_uuid", safeUuid);
        member.put("display_name", safeDisplayName);
        return member;
    }

    private CompletableFuture<GatewayCommandResult> reconcileGroupMembers(UserManager userManager,
                                                                          String groupName,
                                                                          Collection<UUID> currentMembers,
                                                                          Set<UUID> desiredMembers) {
        Set<UUID> current = new LinkedHashSet<>(currentMembers);
        Set<UUID> desired = new LinkedHashSet<>(desiredMembers);
        // Worked example: current {A,B} and desired {B,C} give toAdd {C} and toRemove {A}. The
        // reply then reports added 1 and removed 1.
        Set<UUID> toAdd = new LinkedHashSet<>(desired);
        toAdd.removeAll(current);
        Set<UUID> toRemove = new LinkedHashSet<>(current);
        toRemove.removeAll(desired);
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        for (UUID uuid : toAdd) {
            futures.add(applyGroupMutation(userManager, uuid, groupName, true));
        }
        for (UUID uuid : toRemove) {
            futures.add(applyGroupMutation(userManager, uuid, groupName, false));
        }
        // The counts are the planned changes. If any single mutation fails, allOf fails and the
        // caller's exceptionally turns the reply into an error.
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
            .thenApply(ignored -> GatewayCommandResult.ok(Map.of(
                "group_name", groupName,
                "added", toAdd.size(),
                "removed", toRemove.size()
            )));
    }

    private CompletableFuture<Void> applyGroupMutation(UserManager userManager,
                                                       UUID uuid,
                                                       String groupName,
                                                       boolean active) {
        // Mark the change as self-made so the resulting node event is not echoed back
        rememberSuppression(uuid, groupName, active);
        // The suppression above is recorded before the user is loaded and saved, so it is in place
        // before this change can raise a node event.
        InheritanceNode node = InheritanceNode.builder(groupName).build();
        return userManager.loadUser(uuid).thenCompose(user -> {
            if (active) {
                user.data().add(node);
            } else {
                user.data().remove(node);
            }
            // The node change becomes persistent, and the returned future completes, only when
            // saveUser does.
            return userManager.saveUser(user);
        });
    }

    private void handleNodeAddEvent(NodeAddEvent event) {
        handleNodeMutation(event.getTarget(), event.getNode(), true);
    }

    private void handleNodeRemoveEvent(NodeRemoveEvent event) {
        handleNodeMutation(event.getTarget(), event.getNode(), false);
    }

    private void handleNodeMutation(Object target, Object node, boolean active) {
        // Only inheritance nodes on users are forwarded. Permission nodes and changes to groups or
        // other holders are ignored.
        if (!(target instanceof User user) || !(node instanceof InheritanceNode inheritanceNode)) {
            return;
        }
        // The group name is lowercased so it matches suppression keys, which reconcile builds from
        // names normalized the same way.
        String groupName = normalizeGroupName(inheritanceNode.getGroupName());
        if (groupName == null) {
            return;
        }
        UUID uuid = user.getUniqueId();
        // A matching suppression is used up, so each self-made change hides exactly one event.
        if (uuid == null || consumeSuppression(uuid, groupName, active)) {
            return;
        }
        GatewayWebSocketClient gatewayClient = gatewayClientSupplier.get();
        if (gatewayClient == null) {
            return;
        }
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("group_name", groupName);
        payload.put("minecraft_uuid", uuid.toString().toLowerCase());
        payload.put("display_name", safeName(user.getUsername()) != null ? safeName(user.getUsername()) : uuid.toString());
        payload.put("active", active);
        // Fire-and-forget: a failed send is swallowed and the event is not retried.
        gatewayClient.sendOneWayRequest(REQUEST_TEAM_ROLE_MEMBER_UPDATE, payload, REQUEST_TIMEOUT_MS)
            .exceptionally(error -> null);
    }

    private void requestBootstrap() {
        if (closed) {
            return;
        }
        // If no gateway client exists, the loop ends and no retry is scheduled.
        GatewayWebSocketClient gatewayClient = gatewayClientSupplier.get();
        if (gatewayClient == null) {
            return;
        }
        gatewayClient.waitForStableReady(BOOTSTRAP_WAIT_MS, resolveBootstrapStableWindowMs(gatewayClient))
            .thenCompose(ignored -> gatewayClient.sendOneWayRequest(REQUEST_TEAM_ROLE_BOOTSTRAP, Map.of(), REQUEST_TIMEOUT_MS))
            .whenComplete((ignored, error) -> {
                if (error == null || closed) {
                    return;
                }
                // Each retry runs this method again after a delay. It re-reads the closed flag and
                // the supplier, so a replaced client is picked up.
                CompletableFuture.runAsync(this::requestBootstrap,
                    CompletableFuture.delayedExecutor(BOOTSTRAP_RETRY_DELAY_MS, TimeUnit.MILLISECONDS));
            });
    }

    private long resolveBootstrapStableWindowMs(GatewayWebSocketClient gatewayClient) {
        if (gatewayClient == null || gatewayClient.getConfig() == null || gatewayClient.getConfig().getGateway() == null) {
            return REQUEST_TIMEOUT_MS;
        }
        // Worked example: a setting of 0 or 1 seconds gives 1000 ms and a setting of 3 gives 3000
        // ms. A missing config gives 10000 ms.
        return Math.max(1000L, gatewayClient.getConfig().getGateway().getBootstrapStableSeconds() * 1000L);
    }

    private void rememberSuppression(UUID uuid, String groupName, boolean active) {
        cleanupSuppression();
        suppressedMutations.put(mutationKey(uuid, groupName, active), System.currentTimeMillis() + SUPPRESSION_TTL_MS);
    }

    /**
     * Returns true only when an unexpired entry exists. A found entry is removed whether or not it
     * has expired.
     */
    private boolean consumeSuppression(UUID uuid, String groupName, boolean active) {
        cleanupSuppression();
        String key = mutationKey(uuid, groupName, active);
        Long expiresAt = suppressedMutations.get(key);
        if (expiresAt == null) {
            return false;
        }
        suppressedMutations.remove(key);
        return expiresAt >= System.currentTimeMillis();
    }

    private void cleanupSuppression() {
        long now = System.currentTimeMillis();
        // Runs on every record and lookup, so expired entries never pile up.
        suppressedMutations.entrySet().removeIf(entry -> entry.getValue() == null || entry.getValue() < now);
    }

    private String mutationKey(UUID uuid, String groupName, boolean active) {
        // For example, the key ends in |builders|true. Because the flag is part of the key, a
        // suppressed add cannot hide a remove of the same group.
        return uuid.toString().toLowerCase() + "|" + groupName + "|" + active;
    }

    private LuckPerms resolveLuckPerms() {
        // LuckPermsProvider.get throws when the API is not loaded. Catching Throwable also covers
        // missing LuckPerms classes when the plugin is absent.
        try {
            return LuckPermsProvider.get();
        } catch (Throwable ignored) {
            return null;
        }
    }

    private String resolveGroupName(Map<String, Object> payload) {
        if (payload == null) {
            return null;
        }
        return normalizeGroupName(payload.get("group_name"));
    }

    private String normalizeGroupName(Object value) {
        // Non-string and blank values give null. For example, " Builders " becomes builders.
        String normalized = value instanceof String text ? text.trim().toLowerCase() : "";
        return normalized.isBlank() ? null : normalized;
    }

    private Set<UUID> parseDesiredMinecraftUuids(Object value) {
        if (!(value instanceof Collection<?> collection)) {
            return Set.of();
        }
        Set<UUID> uuids = new LinkedHashSet<>();
        for (Object item : collection) {
            // Blank entries and strings that are not valid UUIDs are skipped silently. Duplicates
            // collapse, and the set keeps the first-seen order.
            String raw = item != null ? String.valueOf(item).trim() : "";
            if (raw.isBlank()) {
                continue;
            }
            try {
                uuids.add(UUID.fromString(raw));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return uuids;
    }

    private String safeName(String value) {
        if (value == null) {
            return null;
        }
        String normalized = value.trim();
        return normalized.isBlank() ? null : normalized;
    }

    private String rootCauseMessage(Throwable error) {
        Throwable current = error;
        // Walks to the deepest cause, so a CompletionException wrapping a LuckPerms error reports
        // that error's message. A blank message falls back to sync error.
        while (current.getCause() != null) {
            current = current.getCause();
        }
        String message = current.getMessage();
        return message != null && !message.isBlank() ? message : "sync error";
    }

    private void logInfo(String message) {
        // A null logger or message is tolerated, so the service also works without logging.
        if (logger != null && message != null) {
            logger.info(message);
        }
    }
}
