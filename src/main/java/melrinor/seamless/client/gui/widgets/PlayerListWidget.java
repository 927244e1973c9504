package melrinor.seamless.client.gui.widgets;

import melrinor.seamless.client.gui.theme.SeamlessGuiTheme;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_332;
import net.minecraft.server.MinecraftServer;

/**
 * The players on the integrated server. While hosting, every row but the host's own has Kick and
 * Ban buttons.
 */
public class PlayerListWidget extends ModernListWidget<PlayerListWidget.PlayerEntry> {
    private static final int BUTTON_W   = 32;
    private static final int BUTTON_H   = 14;
    private static final int BUTTON_GAP = 4;

    /**
     * HostScreen keeps this screen when hosting starts, so a published server also counts.
     */
    private final boolean isHosting;
    private final UUID hostUuid;
    private boolean showButtons;
    private Consumer<PlayerEntry> onKick;
    private Consumer<PlayerEntry> onBan;

    public PlayerListWidget(int x, int y, int width, int height, boolean isHosting) {
        this(x, y, width, height, isHosting, new RowRenderer());
    }

    private PlayerListWidget(int x, int y, int width, int height, boolean isHosting, RowRenderer rows) {
        super(x, y, width, height, rows);
        rows.list = this;
        this.isHosting = isHosting;
        this.hostUuid = class_310.method_1551().method_1548().method_44717();
        updatePlayers();
    }

    public void setOnKick(Consumer<PlayerEntry> onKick) {
        this.onKick = onKick;
    }

    public void setOnBan(Consumer<PlayerEntry> onBan) {
        this.onBan = onBan;
    }

    /**
     * Called every frame: only players who joined or left change the entries, so scroll position
     * and existing rows stay as they are.
     */
    public void updatePlayers() {
        MinecraftServer server = class_310.method_1551().method_1576();
        // Copied in one go because the server thread changes this list.
        List<class_3222> players = server != null
                ? new ArrayList<>(server.method_3760().method_14571()) : List.of();
        Set<UUID> online = new HashSet<>();
        for (class_3222 p : players) online.add(p.method_5667());

        Set<UUID> shown = new HashSet<>();
        for (PlayerEntry e : getEntries()) {
            if (online.contains(e.getUuid())) shown.add(e.getUuid());
            else removeEntry(e);
        }
        for (class_3222 p : players) {
            if (!shown.contains(p.method_5667())) {
                addEntry(new PlayerEntry(p.method_5667(), p.method_5477().getString()));
            }
        }
    }

    @Override
    protected void method_48579(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        MinecraftServer server = class_310.method_1551().method_1576();
        showButtons = isHosting || (server != null && server.method_3860());
        // Only rows drawn in this frame show their buttons, so scrolled-away rows take no clicks.
        for (PlayerEntry e : getEntries()) {
            e.kick.field_22764 = false;
            e.ban.field_22764 = false;
        }
        super.method_48579(guiGraphics, mouseX, mouseY, partialTick);
    }

    private void renderRow(class_332 g, PlayerEntry entry, int x, int y, int width, int height,
                           int mouseX, int mouseY, float partialTick) {
        g.method_25303(class_310.method_1551().field_1772, entry.getName(),
                x + 6, y + (height - 8) / 2, SeamlessGuiTheme.TEXT_PRIMARY);
        if (!showButtons || entry.getUuid().equals(hostUuid)) return;

        // Right-aligned, 8 px clear of the edge so the scrollbar doesn't cover them.
        int by = y + (height - BUTTON_H) / 2;
        int banX = x + width - 8 - BUTTON_W;
        placeButton(g, entry.ban, banX, by, mouseX, mouseY, partialTick);
        placeButton(g, entry.kick, banX - BUTTON_GAP - BUTTON_W, by, mouseX, mouseY, partialTick);
    }

    private static void placeButton(class_332 g, ModernButton button, int x, int y,
                                    int mouseX, int mouseY, float partialTick) {
        button.method_46421(x);
        button.method_46419(y);
        button.field_22764 = true;
        button.method_25394(g, mouseX, mouseY, partialTick);
    }

    /**
     * Clicks go to the row buttons drawn in the last frame; anywhere else on the list is not
     * consumed.
     */
    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        if (!method_25405(click.comp_4798(), click.comp_4799())) return false;
        for (PlayerEntry e : getEntries()) {
            if (e.kick.method_25402(click, doubled) || e.ban.method_25402(click, doubled)) return true;
        }
        return false;
    }

    private static final class RowRenderer implements ListEntryRenderer<PlayerEntry> {
        private PlayerListWidget list;

        @Override
        public void render(class_332 guiGraphics, PlayerEntry entry, int x, int y, int width, int height,
                           int mouseX, int mouseY, boolean hovered, float partialTick) {
            list.renderRow(guiGraphics, entry, x, y, width, height, mouseX, mouseY, partialTick);
        }
    }

    /**
     * One connected player with the row's Kick and Ban buttons.
     */
    public final class PlayerEntry {
        private final UUID uuid;
        private final String name;
        private final ModernButton kick;
        private final ModernButton ban;

        private PlayerEntry(UUID uuid, String name) {
            this.uuid = uuid;
            this.name = name;
            this.kick = ModernButton.builder(class_2561.method_43470("Kick"), () -> {
                if (onKick != null) onKick.accept(this);
            }).bounds(0, 0, BUTTON_W, BUTTON_H).variant(ModernButton.ButtonVariant.SECONDARY).build();
            this.ban = ModernButton.builder(class_2561.method_43470("Ban"), () -> {
                if (onBan != null) onBan.accept(this);
            }).bounds(0, 0, BUTTON_W, BUTTON_H).variant(ModernButton.ButtonVariant.DANGER).build();
        }

        public UUID getUuid() {
            return uuid;
        }

        public String getName() {
            return name;
        }
    }
}
