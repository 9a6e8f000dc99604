// Stand-in for Minecraft's MultiLineEditBox (the game cannot be had here).
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/** A text area: lines of text up to a character limit; Enter breaks the line; changes go to the listener. */
public class MultiLineEditBox extends AbstractWidget {
    private final Font font;
    private final Component placeholder;
    private String value = "";
    private int cursor;
    private int characterLimit = Integer.MAX_VALUE;
    private Consumer<String> valueListener = ignored -> {
    };

    private MultiLineEditBox(Font font, int x, int y, int width, int height, Component placeholder, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        this.placeholder = placeholder;
    }

    public static Builder builder() {
        return new Builder();
    }

    public void setCharacterLimit(int limit) {
        this.characterLimit = limit;
    }

    public void setValueListener(Consumer<String> listener) {
        this.valueListener = listener;
    }

    public void setValue(String text) {
        value = text.length() > characterLimit ? text.substring(0, characterLimit) : text;
        cursor = value.length();
        valueListener.accept(value);
    }

    private void insert(String text) {
        StringBuilder allowed = new StringBuilder();
        // Only control characters other than line breaks are dropped, unlike Minecraft, which also
        // strips the section sign used for formatting codes.
        text.codePoints().filter(c -> c == '\n' || c >= 32 && c != 127).forEach(allowed::appendCodePoint);
        String inserted = allowed.substring(0, Math.min(allowed.length(), characterLimit - value.length()));
        if (inserted.isEmpty()) {
            return;
        }
        value = value.substring(0, cursor) + inserted + value.substring(cursor);
        cursor += inserted.length();
        valueListener.accept(value);
    }

    private void delete(int from, int to) {
        if (from < to) {
            value = value.substring(0, from) + value.substring(to);
            cursor = from;
            valueListener.accept(value);
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!isFocused()) {
            return false;
        }
        if (event.isPaste()) {
            insert(Minecraft.getInstance().keyboardHandler.getClipboard());
            return true;
        }
        // Copy takes the whole text, as this box keeps no selection, unlike Minecraft, which
        // copies only the selected part.
        if (event.isCopy()) {
            Minecraft.getInstance().keyboardHandler.setClipboard(value);
            return true;
        }
        switch (event.key()) {
            case InputConstants.KEY_RETURN, InputConstants.KEY_NUMPADENTER -> insert("\n");
            case InputConstants.KEY_BACKSPACE -> delete(Math.max(0, cursor - 1), cursor);
            case InputConstants.KEY_DELETE -> delete(cursor, Math.min(value.length(), cursor + 1));
            case InputConstants.KEY_LEFT -> cursor = Math.max(0, cursor - 1);
            case InputConstants.KEY_RIGHT -> cursor = Math.min(value.length(), cursor + 1);
            case InputConstants.KEY_HOME -> cursor = value.lastIndexOf('\n', cursor - 1) + 1;
            case InputConstants.KEY_END -> {
                int end = value.indexOf('\n', cursor);
                cursor = end < 0 ? value.length() : end;
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!isFocused() || !visible) {
            return false;
        }
        insert(Character.toString(event.codepoint()));
        return true;
    }

    /**
     * Long lines are cut at the width rather than wrapped, and no cursor or scrolling is drawn,
     * unlike Minecraft, which wraps text at words and scrolls it.
     */
    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(getX(), getY(), getX() + width, getY() + height, 0xFF000000);
        if (value.isEmpty() && !isFocused() && placeholder != null) {
            graphics.textWithWordWrap(font, placeholder, getX() + 4, getY() + 4, width - 8, 0xFF808080);
            return;
        }
        int y = getY() + 4;
        for (String line : value.split("\n", -1)) {
            if (y + font.lineHeight > getY() + height) {
                break;
            }
            graphics.text(font, font.plainSubstrByWidth(line, width - 8), getX() + 4, y, 0xFFE0E0E0);
            y += font.lineHeight;
        }
    }

    public static class Builder {
        private int x;
        private int y;
        private Component placeholder;

        public Builder setX(int x) {
            this.x = x;
            return this;
        }

        public Builder setY(int y) {
            this.y = y;
            return this;
        }

        public Builder setPlaceholder(Component placeholder) {
            this.placeholder = placeholder;
            return this;
        }

        public MultiLineEditBox build(Font font, int width, int height, Component message) {
            return new MultiLineEditBox(font, x, y, width, height, placeholder, message);
        }
    }
}
