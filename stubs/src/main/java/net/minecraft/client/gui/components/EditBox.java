// Stand-in for Minecraft 1.21.1: single-line text field (typing edits its value)
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget implements Renderable {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean canLoseFocus = true;
    private boolean isEditable = true;
    private int cursorPos;
    private int textColor = 0xE0E0E0;
    private int textColorUneditable = 0x707070;
    private Component hint;
    private String suggestion;
    private Consumer<String> responder;
    private Predicate<String> filter = Objects::nonNull;

    public EditBox(Font font, int width, int height, Component message) { this(font, 0, 0, width, height, message); }

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        this(font, x, y, width, height, null, message);
    }

    public EditBox(Font font, int x, int y, int width, int height, EditBox previous, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        if (previous != null) setValue(previous.getValue());
    }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    public void setFilter(Predicate<String> filter) { this.filter = filter; }

    public void setValue(String text) {
        if (!filter.test(text)) return;
        this.value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorToEnd(false);
        onValueChange(value);
    }

    public String getValue() { return value; }

    /**
     * Always empty, because this stub keeps no selection.
     */
    public String getHighlighted() { return ""; }

    private void onValueChange(String newText) {
        if (responder != null) responder.accept(newText);
    }

    /**
     * Unlike Minecraft, characters that chat does not allow are not removed first, and there is no
     * selection for the text to replace.
     */
    public void insertText(String text) {
        int max = maxLength - value.length();
        String add = text.length() > max ? text.substring(0, Math.max(0, max)) : text;
        String next = value.substring(0, cursorPos) + add + value.substring(cursorPos);
        if (!filter.test(next)) return;
        value = next;
        cursorPos += add.length();
        onValueChange(value);
    }

    public void deleteChars(int num) {
        if (value.isEmpty()) return;
        int end = Math.max(0, Math.min(value.length(), cursorPos + num));
        int from = Math.min(cursorPos, end);
        int to = Math.max(cursorPos, end);
        String next = value.substring(0, from) + value.substring(to);
        if (!filter.test(next)) return;
        value = next;
        cursorPos = from;
        onValueChange(value);
    }

    /**
     * Removes num characters, not whole words, in this stub.
     */
    public void deleteWords(int num) { deleteChars(num); }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        // Modifier keys are ignored, so there is no selection, copy, cut, paste or word jump, all
        // of which Minecraft handles.
        switch (keyCode) {
            case 259 -> {
                if (isEditable) deleteChars(-1);
                return true;
            }
            case 261 -> {
                if (isEditable) deleteChars(1);
                return true;
            }
            case 262 -> {
                moveCursor(1, false);
                return true;
            }
            case 263 -> {
                moveCursor(-1, false);
                return true;
            }
            case 268 -> {
                moveCursorToStart(false);
                return true;
            }
            case 269 -> {
                moveCursorToEnd(false);
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    public boolean canConsumeInput() { return isVisible() && isFocused() && isEditable(); }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput()) return false;
        if (codePoint >= ' ' && codePoint != 127) {
            if (isEditable) insertText(Character.toString(codePoint));
            return true;
        }
        return false;
    }

    @Override
    public void onClick(double mouseX, double mouseY) { moveCursorToEnd(false); }

    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        if (value.isEmpty() && hint != null && !isFocused()) {
            guiGraphics.drawString(font, hint, getX() + 4, getY() + (height - 8) / 2, 0x707070);
        } else {
            guiGraphics.drawString(font, value, getX() + 4, getY() + (height - 8) / 2, isEditable ? textColor : textColorUneditable);
        }
        if (suggestion != null && value.isEmpty()) {
            guiGraphics.drawString(font, suggestion, getX() + 4, getY() + (height - 8) / 2, 0x808080);
        }
    }

    public void moveCursor(int delta, boolean select) { moveCursorTo(cursorPos + delta, select); }

    public void moveCursorTo(int pos, boolean select) { cursorPos = Math.max(0, Math.min(value.length(), pos)); }

    public void moveCursorToStart(boolean select) { moveCursorTo(0, select); }

    public void moveCursorToEnd(boolean select) { moveCursorTo(value.length(), select); }

    public int getCursorPosition() { return cursorPos; }

    public void setCursorPosition(int pos) { moveCursorTo(pos, false); }

    /**
     * Does nothing here, because no selection is kept.
     */
    public void setHighlightPos(int pos) {}

    public void setMaxLength(int length) {
        this.maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            onValueChange(value);
        }
    }

    public boolean isBordered() { return bordered; }

    public void setBordered(boolean bordered) { this.bordered = bordered; }

    public void setTextColor(int color) { this.textColor = color; }

    public void setTextColorUneditable(int color) { this.textColorUneditable = color; }

    /**
     * Only stored: focus can still be cleared here, whereas Minecraft keeps focus while this is
     * false.
     */
    public void setCanLoseFocus(boolean canLoseFocus) { this.canLoseFocus = canLoseFocus; }

    public boolean isEditable() { return isEditable; }

    public void setEditable(boolean editable) { this.isEditable = editable; }

    public boolean isVisible() { return visible; }

    public void setVisible(boolean visible) { this.visible = visible; }

    public void setSuggestion(String suggestion) { this.suggestion = suggestion; }

    public void setHint(Component hint) { this.hint = hint; }

    public int getInnerWidth() { return bordered ? width - 8 : width; }

    public int getScreenX(int charNum) { return getX() + 4 + font.width(value.substring(0, Math.min(charNum, value.length()))); }

    @Override
    public void updateWidgetNarration(NarrationElementOutput output) {}
}
