/*
 * Shows a scrollable list of entries of any type, drawing each visible row's background itself and
 * handing the row contents to a ListEntryRenderer. scrollOffset, itemHeight and visibleItems
 * together fix which entries appear and where. Rendering, click hit-testing and wheel scrolling
 * all map between screen y and list index with the same arithmetic. A left click selects the row
 * under the cursor and then passes its entry to the click callback. Selection is kept as an index
 * that entry removal and replacement adjust. Rows are clipped to the inside of the border, and a
 * scrollbar appears only when entries outnumber whole visible rows.
 */
package melrinor.seamless.client.gui.widgets;

import melrinor.seamless.client.gui.theme.SeamlessGuiTheme;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6381;
import net.minecraft.class_6382;

public class ModernListWidget<T> extends class_339 {
    private final List<T> entries = new ArrayList<>();
    private final ListEntryRenderer<T> renderer;
    /**
     * Index of the first entry drawn at the top; the wheel keeps it between 0 and the entry count
     * minus visibleItems.
     */
    private int scrollOffset = 0;
    private int itemHeight = 20;
    /**
     * -1 means nothing is selected.
     */
    private int selectedIndex = -1;
    private Consumer<T> onEntryClick;
    /**
     * Whole rows that fit, by integer division: a height of 110 with 20-pixel rows gives 5. It is
     * recomputed only in the constructor and in setItemHeight.
     */
    private int visibleItems;

    public ModernListWidget(int x, int y, int width, int height, ListEntryRenderer<T> renderer) {
        super(x, y, width, height, class_2561.method_43473());
        this.renderer = renderer;
        this.visibleItems = height / itemHeight;
    }

    public void addEntry(T entry) {
        entries.add(entry);
    }

    public void removeEntry(T entry) {
        // The position is taken before removal, since afterwards the entry is gone. An absent
        // entry gives -1 and leaves the selection alone. With the selection at 3, removing the
        // entry at 1 moves it to 2. Only the first equal entry is removed.
        int index = entries.indexOf(entry);
        entries.remove(entry);
        // Selection stays on its entry: it moves up when an earlier entry goes and is cleared when
        // its own entry goes.
        if (index == selectedIndex) {
            selectedIndex = -1;
        } else if (index >= 0 && index < selectedIndex) {
            selectedIndex--;
        }
    }

    /**
     * Copies the given list's items, so later changes to that list don't reach the widget;
     * selection is cleared and scroll returns to the top.
     */
    public void setEntries(List<T> newEntries) {
        entries.clear();
        entries.addAll(newEntries);
        selectedIndex = -1;
        scrollOffset = 0;
    }

    public List<T> getEntries() {
        // Returns a copy, so changing it does not change the list shown.
        return new ArrayList<>(entries);
    }

    /**
     * A height of 0 makes the division throw ArithmeticException; scroll and selection are not
     * adjusted here.
     */
    public void setItemHeight(int height) {
        this.itemHeight = height;
        this.visibleItems = this.field_22759 / itemHeight;
    }

    public void setOnEntryClick(Consumer<T> onClick) {
        this.onEntryClick = onClick;
    }

    public T getSelectedEntry() {
        if (selectedIndex >= 0 && selectedIndex < entries.size()) {
            return entries.get(selectedIndex);
        }
        return null;
    }

    public void setSelectedIndex(int index) {
        // Any out-of-range index, including a negative one, clears the selection.
        if (index >= 0 && index < entries.size()) {
            this.selectedIndex = index;
        } else {
            this.selectedIndex = -1;
        }
    }

    @Override
    protected void method_48579(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        int gradientTop    = SeamlessGuiTheme.lighten(SeamlessGuiTheme.BACKGROUND_SECONDARY, 0.04f);
        int gradientBottom = SeamlessGuiTheme.darken(SeamlessGuiTheme.BACKGROUND_SECONDARY, 0.08f);
        guiGraphics.method_25296(
                this.method_46426(), this.method_46427(),
                this.method_46426() + this.field_22758, this.method_46427() + this.field_22759,
                gradientTop, gradientBottom
        );

        int borderColor = SeamlessGuiTheme.BORDER_NORMAL;
        guiGraphics.method_25294(this.method_46426(), this.method_46427(), this.method_46426() + this.field_22758, this.method_46427() + 1, borderColor);
        guiGraphics.method_25294(this.method_46426(), this.method_46427() + this.field_22759 - 1, this.method_46426() + this.field_22758, this.method_46427() + this.field_22759, borderColor);
        guiGraphics.method_25294(this.method_46426(), this.method_46427(), this.method_46426() + 1, this.method_46427() + this.field_22759, borderColor);
        guiGraphics.method_25294(this.method_46426() + this.field_22758 - 1, this.method_46427(), this.method_46426() + this.field_22758, this.method_46427() + this.field_22759, borderColor);

        // Clip entries to the inside of the border
        guiGraphics.method_44379(this.method_46426() + 1, this.method_46427() + 1,
                this.method_46426() + this.field_22758 - 1, this.method_46427() + this.field_22759 - 1);

        int startIndex = scrollOffset;
        // One row more than visibleItems is drawn so a partly visible row at the bottom still
        // shows, cut off by the clip. With 10 entries, 5 visible rows and offset 3, rows 3 to 8
        // are drawn.
        int endIndex   = Math.min(startIndex + visibleItems + 1, entries.size());
        for (int i = startIndex; i < endIndex; i++) {
            T entry = entries.get(i);
            // Offset by 1 so rows start below the top border; the click handler subtracts the same
            // pixel.
            int entryY = this.method_46427() + 1 + ((i - startIndex) * itemHeight);

            boolean isHoveredEntry = mouseX >= this.method_46426() + 1 &&
                    mouseX < this.method_46426() + this.field_22758 - 1 &&
                    mouseY >= entryY &&
                    mouseY < entryY + itemHeight;

            int bgColor;
            // Selection wins over hover when both apply.
            if (i == selectedIndex) {
                bgColor = SeamlessGuiTheme.LIST_ITEM_BG_SELECTED;
            } else if (isHoveredEntry) {
                bgColor = SeamlessGuiTheme.LIST_ITEM_BG_HOVER;
            } else {
                bgColor = SeamlessGuiTheme.LIST_ITEM_BG;
            }
            guiGraphics.method_25294(this.method_46426() + 1, entryY,
                    this.method_46426() + this.field_22758 - 1, entryY + itemHeight, bgColor);

            // The renderer gets the inner area, two pixels narrower to leave room for the border,
            // and draws over the row background but under the divider.
            renderer.render(guiGraphics, entry, this.method_46426() + 1, entryY,
                    this.field_22758 - 2, itemHeight, mouseX, mouseY, isHoveredEntry, partialTick);

            // A faint divider on each row's last pixel line, inset 6 pixels from both sides.
            int dividerColor = SeamlessGuiTheme.withAlpha(SeamlessGuiTheme.BORDER_NORMAL, 60);
            guiGraphics.method_25294(
                    this.method_46426() + 6, entryY + itemHeight - 1,
                    this.method_46426() + this.field_22758 - 6, entryY + itemHeight,
                    dividerColor
            );
        }
        // Pairs with the clip call before the loop; the scrollbar is drawn after it.
        guiGraphics.method_44380();

        if (entries.size() > visibleItems) {
            int scrollbarWidth  = 4;
            int scrollbarX      = this.method_46426() + this.field_22758 - scrollbarWidth - 2;
            // Thumb length and position are proportional to the list. With 20 entries, 5 visible
            // rows and height 100, the thumb is 25 pixels long, and an offset of 5 puts its top at
            // y + 1 + 25.
            int scrollbarHeight = (int) ((float) visibleItems / entries.size() * this.field_22759);
            int scrollbarY      = this.method_46427() + 1
                    + (int) ((float) scrollOffset / entries.size() * this.field_22759);

            // Track
            guiGraphics.method_25294(scrollbarX, this.method_46427() + 1,
                    scrollbarX + scrollbarWidth,
                    this.method_46427() + this.field_22759 - 1,
                    SeamlessGuiTheme.BACKGROUND_TERTIARY);
            // Thumb
            int thumbTop    = SeamlessGuiTheme.lighten(SeamlessGuiTheme.BORDER_HOVER, 0.10f);
            int thumbBottom = SeamlessGuiTheme.darken(SeamlessGuiTheme.BORDER_HOVER, 0.10f);
            guiGraphics.method_25296(scrollbarX, scrollbarY,
                    scrollbarX + scrollbarWidth, scrollbarY + scrollbarHeight,
                    thumbTop, thumbBottom);
        }
    }

    /**
     * Only the left button (0) inside the bounds selects anything. The index inverts the render
     * layout: with 20-pixel rows and offset 3, a click 45 pixels below the top gives relativeY 44,
     * row 2, entry 5. Clicking empty space below the last entry returns false and keeps the
     * current selection. Selection is set before the callback runs, so the callback can read
     * getSelectedEntry.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (method_25405(mouseX, mouseY) && button == 0) {
            int relativeY  = (int) (mouseY - this.method_46427() - 1);
            int clickedIndex = scrollOffset + (relativeY / itemHeight);
            if (clickedIndex >= 0 && clickedIndex < entries.size()) {
                selectedIndex = clickedIndex;
                if (onEntryClick != null) {
                    onEntryClick.accept(entries.get(clickedIndex));
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // Unpacks the click into coordinates and button; the doubled flag is ignored.
        return mouseClicked(click.comp_4798(), click.comp_4799(), click.method_74245());
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double deltaX, double deltaY) {
        if (!method_25405(mouseX, mouseY)) {
            // Outside the bounds, the event goes to the superclass and this list does not scroll.
            return super.method_25401(mouseX, mouseY, deltaX, deltaY);
        }
        int maxScroll = Math.max(0, entries.size() - visibleItems);
        // A positive deltaY moves toward the start. The result is truncated and clamped to
        // 0..max(0, size - visibleItems): at offset 3, a deltaY of 1.5 gives 1.5 and so 1, and a
        // list that fits never scrolls.
        scrollOffset = (int) Math.max(0, Math.min(maxScroll, scrollOffset - deltaY));
        return true;
    }

    @Override
    protected void method_47399(class_6382 narrationElementOutput) {
        narrationElementOutput.method_37034(class_6381.field_33788,
                class_2561.method_43470("List with " + entries.size() + " entries"));
    }

    /**
     * Called once per drawn row with the inner row area, itemHeight as its height, and whether the
     * cursor is over that row.
     */
    public interface ListEntryRenderer<T> {
        void render(class_332 guiGraphics, T entry, int x, int y, int width, int height,
                    int mouseX, int mouseY, boolean hovered, float partialTick);
    }
}
