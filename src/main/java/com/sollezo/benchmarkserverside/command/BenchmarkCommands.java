/*
 * Registers the /bcs command tree and routes each subcommand to the shared SamplingManager
 * instance. start passes -1 for the seconds when the player omits them, and -1 as its third
 * argument in both forms; report passes null when no format is typed. Each SamplingManager call
 * returns a message string that send echoes back to the command source. register needs the
 * dispatcher supplied by a RegisterCommandsEvent.
 */
package com.sollezo.benchmarkserverside.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.sollezo.benchmarkserverside.sampling.SamplingManager;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class BenchmarkCommands
{
    private BenchmarkCommands() {}

    public static void register(RegisterCommandsEvent event)
    {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // Permission level 4 is the highest level, so only the console and top-level operators can
        // see or run any bcs subcommand; Brigadier itself rejects a seconds value outside 5 to
        // 86400 before start is reached.
        dispatcher.register(Commands.literal("bcs")
                .requires(src -> src.hasPermission(4))

                .then(Commands.literal("start")
                        .executes(ctx -> send(ctx.getSource(),
                                SamplingManager.INSTANCE.start(ctx.getSource(), -1, -1)))
                        .then(Commands.argument("seconds", IntegerArgumentType.integer(5, 86400))
                                .executes(ctx -> send(ctx.getSource(),
                                        SamplingManager.INSTANCE.start(ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "seconds"), -1)))))

                .then(Commands.literal("stop")
                        .executes(ctx -> send(ctx.getSource(),
                                SamplingManager.INSTANCE.stop(ctx.getSource()))))

                .then(Commands.literal("status")
                        .executes(ctx -> send(ctx.getSource(),
                                SamplingManager.INSTANCE.status(ctx.getSource()))))

                .then(Commands.literal("report")
                        .executes(ctx -> send(ctx.getSource(),
                                SamplingManager.INSTANCE.report(ctx.getSource(), null)))
                        .then(Commands.argument("format", StringArgumentType.word())
                                .suggests((ctx, builder) -> {
                                    // These are only tab-completion hints: word() accepts any
                                    // single token, so any other text still reaches
                                    // SamplingManager.report unchanged.
                                    builder.suggest("json");
                                    builder.suggest("txt");
                                    builder.suggest("both");
                                    return builder.buildFuture();
                                })
                                .executes(ctx -> send(ctx.getSource(),
                                        SamplingManager.INSTANCE.report(
                                                ctx.getSource(),
                                                StringArgumentType.getString(ctx, "format"))))))
        );
    }

    /**
     * Sends the manager's message as a success reply; the true flag lets the message also be
     * broadcast to other operators and logged. Returning 1 tells Brigadier the command succeeded
     * even when the message itself reports a refusal or an error.
     */
    private static int send(CommandSourceStack source, String message)
    {
        source.sendSuccess(() -> Component.literal(message), true);
        return 1;
    }
}
