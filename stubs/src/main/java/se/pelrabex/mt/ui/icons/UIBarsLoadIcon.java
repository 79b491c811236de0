// Stand-in for the host's UI toolkit: a small working replacement on plain Swing.
package se.pelrabex.mt.ui.icons;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.List;

import javax.swing.Icon;
import javax.swing.Timer;

import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * A busy indicator: a row of bars that light up one after another while started. The given
 * components are repainted on every step.
 */
public class UIBarsLoadIcon implements Icon {

    private final Dimension size;
    private final int bars;
    private final Timer timer;
    private List<Component> components = List.of();
    private int step;

    public UIBarsLoadIcon(Dimension size, int bars) {
        this.size = new Dimension(size);
        this.bars = Math.max(1, bars);
        this.timer = new Timer(120, e -> {
            step = (step + 1) % this.bars;
            components.forEach(Component::repaint);
        });
    }

    public void start(Component... components) {
        this.components = List.of(components);
        timer.start();
    }

    public void stop() {
        timer.stop();
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int slot = size.width / bars;
        int barWidth = Math.max(1, slot * 2 / 3);
        for (int i = 0; i < bars; i++) {
            boolean lit = timer.isRunning() && i == step;
            int barHeight = lit ? size.height : size.height * 2 / 3;
            g2.setColor(lit ? UIColorScheme.PELRABEX_ORANGE_MEDIUM : Color.LIGHT_GRAY);
            g2.fillRoundRect(x + i * slot + (slot - barWidth) / 2, y + (size.height - barHeight) / 2, barWidth, barHeight,
                    barWidth / 2, barWidth / 2);
        }
        g2.dispose();
    }

    @Override
    public int getIconWidth() {
        return size.width;
    }

    @Override
    public int getIconHeight() {
        return size.height;
    }
}
