/*
 * Builds the help screen: the constructor fills a fixed list of four question and answer entries,
 * and the init method lays out a centered panel, a clickable list, a row of three link buttons and
 * the back button. The list draws each row through renderFaqEntry. A click flips that entry's
 * expanded flag and resizes every row. Because the list holds the same FAQEntry objects as
 * faqEntries, the expanded state lives on those objects. The render pass draws the FAQ heading at
 * the panel's content origin and then any queued notification on top.
 */
package melrinor.seamless.client.gui;

import melrinor.seamless.client.gui.notify.SeamlessNotifications;
import melrinor.seamless.client.gui.theme.SeamlessGuiTheme;
import melrinor.seamless.client.gui.util.LinkOpener;
import melrinor.seamless.client.gui.widgets.ModernButton;
import melrinor.seamless.client.gui.widgets.ModernListWidget;
import melrinor.seamless.client.gui.widgets.ModernPanel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Support/help screen with an expandable FAQ list and link buttons.
 */
public class SupportScreen extends BaseScreen {

    private static final int PANEL_W = 540;
    private static final int PANEL_H_MIN = 280;

    private ModernListWidget<FAQEntry> faqList;
    private ModernPanel panel;
    private final List<FAQEntry> faqEntries = new ArrayList<>();

    public SupportScreen(class_437 parent) {
        super(parent, class_2561.method_43471("seamless.button.support"));
        faqEntries.add(new FAQEntry("Wie fuege ich einen Freund hinzu?", "Freunde-Menue oder /seamless addfriend <name>"));
        faqEntries.add(new FAQEntry("Wie hoste ich?", "Server-Menue -> Server starten."));
        faqEntries.add(new FAQEntry("Wie trete ich bei?", "Join-Menue -> 6-stelligen Code eingeben."));
        faqEntries.add(new FAQEntry("Was ist P2P?", "Direkte Verbindung ohne Port-Forwarding. Fallback: direkte Verbindung."));
    }

    @Override
    protected void method_25426() {
        super.method_25426();

        int pw = PANEL_W;
        int ph = 340;
        // The panel is centered horizontally. For example, a 640-wide screen gives (640 - 540) / 2
        // = 50. A screen narrower than 540 gives a negative x.
        int px = (field_22789 - pw) / 2;
        int py = 36;

        panel = ModernPanel.builder().bounds(px, py, pw, ph).padding(PADDING).build();
        method_37063(panel);

        // The list starts 34 pixels below the panel top, leaving room for the heading drawn in the
        // render method. Its height of ph - 94 = 246 ends it at py + 280, just above the button
        // row at py + 286.
        faqList = new ModernListWidget<>(px + PADDING, py + 34, pw - PADDING * 2, ph - 94, this::renderFaqEntry);
        faqList.setItemHeight(38);
        // A height of 60 leaves room for the answer line drawn at y + 22. A height of 38 fits the
        // question alone. All rows take 60 while any entry is expanded.
        faqList.setOnEntryClick(entry -> {
            // The entry passed in is one of the objects in faqEntries, so flipping it here is what
            // the renderer and the height check below read.
            entry.expanded = !entry.expanded;
            faqList.setItemHeight(faqEntries.stream().anyMatch(e -> e.expanded) ? 60 : 38);
        });
        faqList.setEntries(faqEntries);
        method_37063(faqList);

        int by = py + ph - 54; int bw = 130; int gap = 10;
        // With three 130-wide buttons and two 10-pixel gaps, totalW is 410, so bx = px + (540 -
        // 410) / 2 = px + 65.
        int totalW = 3 * bw + 2 * gap;
        int bx = px + (pw - totalW) / 2;

        method_37063(ModernButton.builder(class_2561.method_43471("seamless.support.bug_report"),
                        () -> LinkOpener.openConfirm(this, "https://project-home.example/wiki"))
                .bounds(bx, by, bw, 22)
                .variant(ModernButton.ButtonVariant.SECONDARY)
                .build());

        method_37063(ModernButton.builder(class_2561.method_43471("seamless.support.wiki"),
                        () -> LinkOpener.openConfirm(this, "https://project-home.example/wiki"))
                .bounds(bx + bw + gap, by, bw, 22)
                .variant(ModernButton.ButtonVariant.SECONDARY)
                .build());

        method_37063(ModernButton.builder(class_2561.method_43471("seamless.support.website"),
                        () -> LinkOpener.openConfirm(this, "https://project-home.example"))
                .bounds(bx + 2 * (bw + gap), by, bw, 22)
                .variant(ModernButton.ButtonVariant.PRIMARY)
                .build());

        addBackButton();
    }

    private void renderFaqEntry(class_332 context, FAQEntry entry, int x, int y, int w, int h,
                                int mx, int my, boolean hovered, float delta) {
        // The leading marker shows whether the entry is open ("v ") or closed ("> ").
        String q = (entry.expanded ? "v " : "> ") + entry.question;
        context.method_25303(field_22793, q, x + 8, y + 6, SeamlessGuiTheme.TEXT_PRIMARY);
        if (entry.expanded) {
            // The answer is indented 8 pixels past the question and drawn 16 pixels below it.
            context.method_25303(field_22793, entry.answer, x + 16, y + 22, SeamlessGuiTheme.TEXT_SECONDARY);
        }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        // panel is only set by the init method, so this check skips the heading on any render
        // before init.
        if (panel != null) {
            context.method_27535(field_22793, class_2561.method_43471("seamless.support.faq"),
                    panel.getContentX(), panel.getContentY(), SeamlessGuiTheme.TEXT_PRIMARY);
        }
        // Notifications are drawn last so they appear above the panel, the list and the buttons.
        SeamlessNotifications.renderCentered(context, field_22789, field_22790);
    }

    /**
     * Holds the fixed question and answer text plus the mutable open or closed flag that the click
     * handler toggles.
     */
    private static class FAQEntry {
        final String question, answer;
        boolean expanded;
        FAQEntry(String q, String a) { question = q; answer = a; }
    }
}
