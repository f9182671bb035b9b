// Stand-in for Minecraft's CommandSourceStack: who runs a command, at which permission level, and where its feedback goes.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public class CommandSourceStack {
    private final Consumer<Component> output;
    private final int permissionLevel;
    private final String textName;

    public CommandSourceStack(Consumer<Component> output, int permissionLevel, String textName) {
        this.output = output;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    /**
     * allowLogging is ignored, unlike Minecraft, which uses it to notify operators too.
     */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        output.accept(message.get());
    }

    public void sendFailure(Component message) {
        output.accept(message);
    }

    public String getTextName() {
        return textName;
    }
}
