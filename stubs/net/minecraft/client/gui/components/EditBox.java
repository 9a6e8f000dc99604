// Stand-in for Minecraft's EditBox (the game cannot be had here).
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A one-line text field. It holds its text up to a maximum length; every change passes the filter first and is
 * then told to the responder. Typing goes in at the cursor, replacing the selection.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private int highlightPos;
    private boolean isEditable = true;
    private int textColor = 0xFFE0E0E0;
    private Component hint;
    private Consumer<String> responder;
    private Predicate<String> filter = Objects::nonNull;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setEditable(boolean editable) {
        this.isEditable = editable;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        if (filter.test(text)) {
            value = text.length() > maxLength ? text.substring(0, maxLength) : text;
            moveCursorToEnd();
            highlightPos = cursorPos;
            onValueChange(value);
        }
    }

    public void setMaxLength(int length) {
        this.maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            onValueChange(value);
        }
    }

    public String getHighlighted() {
        return value.substring(Math.min(cursorPos, highlightPos), Math.max(cursorPos, highlightPos));
    }

    public int getCursorPosition() {
        return cursorPos;
    }

    public void setCursorPosition(int position) {
        cursorPos = Math.clamp(position, 0, value.length());
    }

    public void moveCursorToEnd() {
        setCursorPosition(value.length());
    }

    public void setHighlightPos(int position) {
        highlightPos = Math.clamp(position, 0, value.length());
    }

    /** Puts text in at the cursor, over the selection, dropping control characters and what exceeds the length. */
    public void insertText(String text) {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        StringBuilder allowed = new StringBuilder();
        // Only code points below 32 and 127 are dropped, unlike Minecraft, which also strips the
        // section sign used for formatting codes.
        text.codePoints().filter(c -> c >= 32 && c != 127).forEach(allowed::appendCodePoint);
        int room = maxLength - value.length() + (end - start);
        String inserted = allowed.length() > room ? allowed.substring(0, Math.max(0, room)) : allowed.toString();
        String next = new StringBuilder(value).replace(start, end, inserted).toString();
        if (filter.test(next)) {
            value = next;
            setCursorPosition(start + inserted.length());
            setHighlightPos(cursorPos);
            onValueChange(value);
        }
    }

    private void deleteChars(int count) {
        if (value.isEmpty()) {
            return;
        }
        if (highlightPos != cursorPos) {
            insertText("");
            return;
        }
        int from = Math.clamp(cursorPos + Math.min(count, 0), 0, value.length());
        int to = Math.clamp(cursorPos + Math.max(count, 0), 0, value.length());
        String next = value.substring(0, from) + value.substring(to);
        if (from != to && filter.test(next)) {
            value = next;
            setCursorPosition(from);
            setHighlightPos(cursorPos);
            onValueChange(value);
        }
    }

    private void onValueChange(String text) {
        if (responder != null) {
            responder.accept(text);
        }
    }

    private boolean canConsumeInput() {
        return isVisible() && isFocused() && isEditable;
    }

    public boolean isVisible() {
        return visible;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!canConsumeInput()) {
            return false;
        }
        boolean shift = (event.modifiers() & InputConstants.MOD_SHIFT) != 0;
        if (event.isSelectAll()) {
            moveCursorToEnd();
            setHighlightPos(0);
            return true;
        }
        if (event.isCopy()) {
            Minecraft.getInstance().keyboardHandler.setClipboard(getHighlighted());
            return true;
        }
        if (event.isPaste()) {
            insertText(Minecraft.getInstance().keyboardHandler.getClipboard());
            return true;
        }
        if (event.isCut()) {
            Minecraft.getInstance().keyboardHandler.setClipboard(getHighlighted());
            insertText("");
            return true;
        }
        // Control is never checked, so Backspace and Delete remove one character and Left and
        // Right move one, unlike Minecraft, where holding Control works on whole words.
        switch (event.key()) {
            case InputConstants.KEY_BACKSPACE -> deleteChars(-1);
            case InputConstants.KEY_DELETE -> deleteChars(1);
            case InputConstants.KEY_LEFT -> moveCursorTo(cursorPos - 1, shift);
            case InputConstants.KEY_RIGHT -> moveCursorTo(cursorPos + 1, shift);
            case InputConstants.KEY_HOME -> moveCursorTo(0, shift);
            case InputConstants.KEY_END -> moveCursorTo(value.length(), shift);
            default -> {
                return false;
            }
        }
        return true;
    }

    /** Moves the cursor; without extending the selection, the selection collapses to it. */
    public void moveCursorTo(int position, boolean extendSelection) {
        setCursorPosition(position);
        if (!extendSelection) {
            setHighlightPos(cursorPos);
        }
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!canConsumeInput()) {
            return false;
        }
        insertText(Character.toString(event.codepoint()));
        return true;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        String shown = font.plainSubstrByWidth(value, (int) event.x() - getX() - 4);
        moveCursorTo(shown.length(), false);
    }

    /**
     * Draws only the leading text that fits, with no cursor, selection highlight or scrolling,
     * unlike Minecraft, which scrolls the shown text to keep the cursor in view and draws both.
     */
    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(getX() - 1, getY() - 1, getX() + width + 1, getY() + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.fill(getX(), getY(), getX() + width, getY() + height, 0xFF000000);
        int textY = getY() + (height - 8) / 2;
        if (value.isEmpty() && hint != null && !isFocused()) {
            graphics.text(font, hint, getX() + 4, textY, 0xFF808080);
        } else {
            graphics.text(font, font.plainSubstrByWidth(value, width - 8), getX() + 4, textY,
                    isEditable ? textColor : 0xFF707070);
        }
    }
}
