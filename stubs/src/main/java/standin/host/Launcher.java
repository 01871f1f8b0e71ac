// Stand-in for a dedicated server's console: starts the host in the current folder and reads console lines.
package standin.host;

import dev.ua.theroer.magicutils.placeholders.MagicPlaceholders;
import dev.ua.theroer.magicutils.platform.neoforge.NeoForgePlayerAudience;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.level.ServerPlayer;

/**
 * A line is a console command, or one of the host lines that simulate players:
 * {@code join <name> [op] [bedrock] [ipv4 or ipv6 address]}, {@code quit <name>}, {@code chat <name> <text>},
 * {@code as <name> <command>}, {@code attack <name>}, {@code use <name>},
 * {@code lp <name> add|remove <group>} (LuckPerms), {@code papi <name> <placeholder>} (resolves a
 * placeholder for that player, as a mod that shows placeholders does), and {@code stop}. The argument
 * {@code --no-mods} starts without the LuckPerms, spark, ViaVersion and Floodgate stand-ins.
 */
public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        boolean withMods = !java.util.List.of(args).contains("--no-mods");
        Host host = new Host(Path.of("").toAbsolutePath(), System.out::println, withMods);
        Map<String, ServerPlayer> players = new HashMap<>();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    lines.add(line);
                }
            } catch (Exception ignored) {
                // Console closed.
            }
            lines.add("stop");
        }, "console");
        reader.setDaemon(true);
        reader.start();
        System.out.println("Server started. Type a command, or join/quit/chat/as/attack/use/lp/papi/stop.");
        while (true) {
            host.tick();
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            if (line == null || line.isBlank()) {
                continue;
            }
            String[] words = line.trim().split("\\s+", 3);
            ServerPlayer player = words.length > 1 ? players.get(words[1].toLowerCase()) : null;
            switch (words[0]) {
                case "stop" -> {
                    host.stop();
                    System.exit(0);
                }
                case "join" -> {
                    String flags = words.length > 2 ? words[2] : "";
                    java.util.regex.Matcher ip = java.util.regex.Pattern.compile("\\d+\\.\\d+\\.\\d+\\.\\d+|[0-9a-fA-F]*:[0-9a-fA-F:]+").matcher(flags);
                    String address = ip.find() ? ip.group() : "127.0.0.1";
                    try {
                        players.put(words[1].toLowerCase(), host.join(words[1], flags.contains("op"), flags.contains("bedrock"), address));
                    } catch (java.net.UnknownHostException error) {
                        System.out.println("Not an IP address: " + address);
                    }
                }
                case "lp" -> {
                    String[] parts = line.trim().split("\\s+");
                    if (parts.length != 4 || !parts[2].matches("add|remove")) {
                        System.out.println("Usage: lp <name> add|remove <group>");
                    } else if (!host.group(parts[1], parts[3], parts[2].equals("add"))) {
                        System.out.println("LuckPerms is not installed.");
                    }
                }
                case "quit", "chat", "as", "papi", "attack", "use" -> {
                    if (player == null) {
                        System.out.println("No player " + (words.length > 1 ? words[1] : "") + " is online.");
                    } else if (words[0].equals("quit")) {
                        host.quit(players.remove(words[1].toLowerCase()));
                    } else if (words[0].equals("chat") || words[0].equals("as") || words[0].equals("papi")) {
                        if (words.length < 3) {
                            System.out.println("Usage: " + words[0] + " <name> " + (words[0].equals("papi") ? "<placeholder>" : "<text>"));
                        } else if (words[0].equals("chat")) {
                            host.chat(player, words[2]);
                        } else if (words[0].equals("as")) {
                            host.command(player, words[2]);
                        } else {
                            String value = MagicPlaceholders.resolve(words[2], new NeoForgePlayerAudience(player));
                            System.out.println(value != null ? words[2] + " = " + value : "No placeholder " + words[2] + " is registered.");
                        }
                    } else if (words[0].equals("attack")) {
                        host.attack(player);
                    } else {
                        host.use(player);
                    }
                }
                default -> host.console(line.trim());
            }
        }
    }
}
