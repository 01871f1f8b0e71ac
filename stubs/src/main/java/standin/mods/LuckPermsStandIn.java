// Stand-in for the LuckPerms mod (only its API jar is served here): users and group membership in memory, behind the real API.
package standin.mods;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.event.EventBus;
import net.luckperms.api.event.EventSubscription;
import net.luckperms.api.event.node.NodeAddEvent;
import net.luckperms.api.event.node.NodeRemoveEvent;
import net.luckperms.api.model.data.DataMutateResult;
import net.luckperms.api.model.data.NodeMap;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeBuilderRegistry;
import net.luckperms.api.node.matcher.NodeMatcher;
import net.luckperms.api.node.matcher.NodeMatcherFactory;
import net.luckperms.api.node.types.InheritanceNode;

/**
 * Implements only the API methods the mod calls, with dynamic proxies; any other call fails with
 * UnsupportedOperationException. Adding or removing a group, by the mod or by the host, fires the
 * node add and remove events as LuckPerms does.
 */
public final class LuckPermsStandIn {
    private final Map<UUID, String> names = new ConcurrentHashMap<>();
    private final Map<UUID, Set<String>> groups = new ConcurrentHashMap<>();
    private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();
    private final LuckPerms api;

    private record Subscription(Class<?> type, Consumer<Object> handler) {
    }

    public LuckPermsStandIn() {
        UserManager userManager = proxy(UserManager.class, (method, args) -> switch (method.getName()) {
            // searchAll looks only at group memberships, so a matcher for any other kind of node
            // finds no users here, whereas LuckPerms searches every node it has stored.
            case "searchAll" -> CompletableFuture.completedFuture(search((NodeMatcher<?>) args[0]));
            case "getUser" -> args[0] instanceof UUID uuid && names.containsKey(uuid) ? user(uuid) : null;
            case "lookupUsername" -> CompletableFuture.completedFuture(names.get((UUID) args[0]));
            case "loadUser" -> CompletableFuture.completedFuture(user((UUID) args[0]));
            // saveUser writes nothing anywhere and completes at once, while LuckPerms would
            // persist the user's data to its storage.
            case "saveUser" -> CompletableFuture.completedFuture(null);
            default -> unsupported(method);
        });
        EventBus eventBus = proxy(EventBus.class, (method, args) -> switch (method.getName()) {
            case "subscribe" -> subscribe((Class<?>) args[args.length - 2], (Consumer<?>) args[args.length - 1]);
            default -> unsupported(method);
        });
        NodeBuilderRegistry builders = proxy(NodeBuilderRegistry.class, (method, args) -> switch (method.getName()) {
            case "forInheritance" -> inheritanceBuilder(new String[1]);
            default -> unsupported(method);
        });
        NodeMatcherFactory matchers = proxy(NodeMatcherFactory.class, (method, args) -> {
            if (method.getName().equals("key") && args[0] instanceof Node node) {
                return proxy(NodeMatcher.class, (m, a) -> m.getName().equals("test")
                        ? ((Node) a[0]).getKey().equals(node.getKey()) : unsupported(m));
            }
            return unsupported(method);
        });
        this.api = proxy(LuckPerms.class, (method, args) -> switch (method.getName()) {
            case "getUserManager" -> userManager;
            case "getEventBus" -> eventBus;
            case "getNodeBuilderRegistry" -> builders;
            case "getNodeMatcherFactory" -> matchers;
            default -> unsupported(method);
        });
    }

    /** Fills LuckPermsProvider as LuckPerms does when it enables as the server starts. */
    public void register() throws ReflectiveOperationException {
        Method register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
        register.setAccessible(true);
        register.invoke(null, api);
    }

    /** Adds or removes a player's group, as {@code /lp user <name> parent add|remove <group>} does. */
    public void setGroup(UUID uuid, String name, String group, boolean member) {
        names.put(uuid, name);
        NodeMap data = user(uuid).data();
        InheritanceNode node = (InheritanceNode) inheritanceBuilder(new String[]{group.toLowerCase()}).build();
        if (member) {
            data.add(node);
        } else {
            data.remove(node);
        }
    }

    private Map<UUID, Collection<Node>> search(NodeMatcher<?> matcher) {
        Map<UUID, Collection<Node>> result = new LinkedHashMap<>();
        groups.forEach((uuid, memberOf) -> {
            List<Node> matching = new ArrayList<>();
            for (String group : memberOf) {
                Node node = (Node) inheritanceBuilder(new String[]{group}).build();
                if (matcher.test(node)) {
                    matching.add(node);
                }
            }
            if (!matching.isEmpty()) {
                result.put(uuid, matching);
            }
        });
        return result;
    }

    private User user(UUID uuid) {
        names.putIfAbsent(uuid, uuid.toString());
        Set<String> memberOf = groups.computeIfAbsent(uuid, ignored -> ConcurrentHashMap.newKeySet());
        User[] self = new User[1];
        NodeMap data = proxy(NodeMap.class, (method, args) -> {
            if (!method.getName().equals("add") && !method.getName().equals("remove") || args.length != 1) {
                return unsupported(method);
            }
            InheritanceNode node = (InheritanceNode) args[0];
            boolean add = method.getName().equals("add");
            boolean changed = add ? memberOf.add(node.getGroupName()) : memberOf.remove(node.getGroupName());
            if (!changed) {
                return DataMutateResult.valueOf(add ? "FAIL_ALREADY_HAS" : "FAIL_LACKS");
            }
            fire(add ? NodeAddEvent.class : NodeRemoveEvent.class, self[0], node);
            return DataMutateResult.valueOf("SUCCESS");
        });
        self[0] = proxy(User.class, (method, args) -> switch (method.getName()) {
            case "getUniqueId" -> uuid;
            case "getUsername" -> names.get(uuid);
            case "data" -> data;
            case "getIdentifier", "getFriendlyName" -> names.get(uuid);
            default -> unsupported(method);
        });
        return self[0];
    }

    private void fire(Class<?> type, User target, Node node) {
        Object event = proxy(type, (method, args) -> switch (method.getName()) {
            case "getTarget" -> target;
            case "getNode" -> node;
            case "getEventType" -> type;
            case "getLuckPerms" -> api;
            default -> unsupported(method);
        });
        for (Subscription subscription : subscriptions) {
            if (subscription.type().isInstance(event)) {
                subscription.handler().accept(event);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private EventSubscription<?> subscribe(Class<?> type, Consumer<?> handler) {
        Subscription subscription = new Subscription(type, (Consumer<Object>) handler);
        subscriptions.add(subscription);
        return proxy(EventSubscription.class, (method, args) -> switch (method.getName()) {
            case "close" -> {
                subscriptions.remove(subscription);
                yield null;
            }
            case "isActive" -> subscriptions.contains(subscription);
            case "getEventClass" -> type;
            case "getHandler" -> handler;
            default -> unsupported(method);
        });
    }

    /** A builder whose group() sets the name and whose build() gives an inheritance node. */
    private InheritanceNode.Builder inheritanceBuilder(String[] group) {
        InheritanceNode.Builder[] self = new InheritanceNode.Builder[1];
        self[0] = proxy(InheritanceNode.Builder.class, (method, args) -> switch (method.getName()) {
            case "group" -> {
                group[0] = String.valueOf(args[0]).toLowerCase();
                yield self[0];
            }
            case "build" -> inheritanceNode(group[0]);
            default -> unsupported(method);
        });
        return self[0];
    }

    private InheritanceNode inheritanceNode(String group) {
        String key = "group." + group;
        return proxy(InheritanceNode.class, (method, args) -> switch (method.getName()) {
            case "getGroupName" -> group;
            case "getKey" -> key;
            case "getValue" -> true;
            default -> unsupported(method);
        });
    }

    private interface Handler {
        Object handle(Method method, Object[] args) throws Exception;
    }

    /** A proxy of the interface; equals, hashCode and toString compare the handler's identity. */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Handler handler) {
        return (T) Proxy.newProxyInstance(LuckPermsStandIn.class.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            Object[] arguments = args != null ? args : new Object[0];
            return switch (method.getName()) {
                // Equality goes by proxy identity, so two nodes built separately for the same
                // group are not equal here, while LuckPerms nodes with the same key, value, expiry
                // and contexts compare equal.
                case "equals" -> arguments.length == 1 ? proxy == arguments[0] : handler.handle(method, arguments);
                case "hashCode" -> arguments.length == 0 ? System.identityHashCode(proxy) : handler.handle(method, arguments);
                case "toString" -> arguments.length == 0 ? type.getSimpleName() + "(stand-in)" : handler.handle(method, arguments);
                default -> handler.handle(method, arguments);
            };
        });
    }

    private static Object unsupported(Method method) {
        throw new UnsupportedOperationException(method.getDeclaringClass().getSimpleName() + "." + method.getName() + " is not in the stand-in");
    }
}
