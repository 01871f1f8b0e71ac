/*
 * Builds one diagnostics sub-command with the OP permission default: a filter argument whose
 * suggestions come from the service's suites and ids, and a handler that starts
 * DiagnosticsService.run and prints when its future completes. The handler returns success as soon
 * as the run is started, so results and the summary arrive later. A missing service or a failed
 * run sends the unavailable message instead. registerTypeParsers binds Filter.parse to the Filter
 * type so the argument text can become a Filter.
 */
package dev.ua.theroer.magicutils.diagnostics;

import dev.ua.theroer.magicutils.commands.CommandResult;
import dev.ua.theroer.magicutils.commands.MagicPermissionDefault;
import dev.ua.theroer.magicutils.commands.SubCommandSpec;
import dev.ua.theroer.magicutils.commands.TypeParserRegistry;
import dev.ua.theroer.magicutils.lang.Messages;
import dev.ua.theroer.magicutils.logger.LoggerCore;
import dev.ua.theroer.magicutils.logger.MessageParser;
import dev.ua.theroer.magicutils.platform.Audience;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import net.kyori.adventure.text.minimessage.MiniMessage;

/**
 * The diagnostics sub-command: runs the checks, optionally those of one suite or id, and prints
 * each result with its details.
 */
public final class DiagnosticsCommandSupport {
    private static final MiniMessage MINI = MiniMessage.miniMessage();

    private DiagnosticsCommandSupport() {
    }

    /**
     * A suite or check id to run, trimmed and lower-cased.
     */
    public record Filter(String value) {
        /**
         * Null or blank input throws, so the argument is rejected; "  Core.Http " becomes
         * "core.http".
         */
        static Filter parse(String input) {
            if (input == null || input.isBlank()) {
                throw new IllegalArgumentException("empty filter");
            }
            return new Filter(input.trim().toLowerCase(Locale.ROOT));
        }
    }

    public static <S> SubCommandSpec<S> createDiagnosticsSubCommand(String name, LoggerCore logger, Supplier<DiagnosticsService> serviceSupplier) {
        // The supplier is asked each time suggestions are built, so checks registered later show
        // up; a null service gives an empty list.
        SubCommandSpec.Argument filter = new SubCommandSpec.Argument("filter", Filter.class, true, null, false, () -> {
            DiagnosticsService service = serviceSupplier.get();
            return service != null ? service.suitesAndIds() : List.of();
        });
        return new SubCommandSpec<>(name, MagicPermissionDefault.OP, List.of(filter),
                (sender, arguments) -> {
                    Audience audience = sender.audience();
                    DiagnosticsService service = serviceSupplier.get();
                    if (service == null) {
                        Messages.send(audience, "magicutils.diagnostics.unavailable");
                        return CommandResult.failure(false);
                    }
                    // The parsed Filter, or null when none was given; a null filter makes the
                    // service run every check.
                    Filter selected = (Filter) arguments.get(0);
                    // whenComplete runs on the thread that completes the future, normally the
                    // service's worker thread, so printing happens after the handler has already
                    // returned.
                    service.run(selected != null ? selected.value() : null).whenComplete((results, error) -> {
                        if (error != null) {
                            if (logger != null) {
                                // Only logged when a logger was passed; the player still gets the
                                // unavailable message either way.
                                logger.warn("Diagnostics run failed: " + error);
                            }
                            Messages.send(audience, "magicutils.diagnostics.unavailable");
                            return;
                        }
                        print(audience, results, selected);
                    });
                    return CommandResult.success();
                });
    }

    public static <S> List<SubCommandSpec<S>> createDiagnosticsSubCommands(String name, LoggerCore logger, Supplier<DiagnosticsService> serviceSupplier) {
        return List.of(createDiagnosticsSubCommand(name, logger, serviceSupplier));
    }

    /**
     * Registering again replaces the same parser.
     */
    public static void registerTypeParsers(TypeParserRegistry<?> registry) {
        registry.register(Filter.class, Filter::parse, null);
    }

    /**
     * An empty list sends the none message with the filter text, or "" when no filter was given,
     * and no summary.
     */
    private static void print(Audience audience, List<DiagnosticResult> results, Filter filter) {
        if (results.isEmpty()) {
            Messages.send(audience, "magicutils.diagnostics.none", "filter", filter != null ? filter.value() : "");
            return;
        }
        for (DiagnosticResult result : results) {
            String color = switch (result.status()) {
                case OK -> "green";
                case WARN -> "gold";
                case FAIL -> "red";
                case SKIPPED -> "gray";
            };
            // The check id and message are tag-escaped so angle brackets in them print as text and
            // are not read as MiniMessage tags; String.valueOf turns a null message into "null".
            audience.send(MessageParser.parseSmart("<" + color + ">[" + result.status() + "]</" + color + "> <white>"
                    + MINI.escapeTags(result.checkId()) + "</white> <gray>" + MINI.escapeTags(String.valueOf(result.message())) + "</gray>"));
            // Details print one per line in the result's sorted key order, each escaped as a whole
            // "key: value" string.
            for (Map.Entry<String, Object> detail : result.details().entrySet()) {
                audience.send(MessageParser.parseSmart("<dark_gray>  " + MINI.escapeTags(detail.getKey() + ": " + detail.getValue()) + "</dark_gray>"));
            }
        }
        // For statuses OK, OK, FAIL this sends total 3, ok 2, warn 0, fail 1, skipped 0.
        Messages.send(audience, "magicutils.diagnostics.summary",
                "total", results.size(),
                "ok", count(results, DiagnosticResult.Status.OK),
                "warn", count(results, DiagnosticResult.Status.WARN),
                "fail", count(results, DiagnosticResult.Status.FAIL),
                "skipped", count(results, DiagnosticResult.Status.SKIPPED));
    }

    /**
     * One stream pass per status, so the summary walks the list four times.
     */
    private static long count(List<DiagnosticResult> results, DiagnosticResult.Status status) {
        return results.stream().filter(result -> result.status() == status).count();
    }
}
