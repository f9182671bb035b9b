// Stand-in for Minecraft's MutableComponent: a text component.
package net.minecraft.network.chat;

public class MutableComponent implements Component {
    private final String text;

    public MutableComponent(String text) {
        this.text = text;
    }

    @Override
    public String getString() {
        return text;
    }
}
