// Stand-in for the host's UI toolkit: a small working replacement on plain Swing.
package se.pelrabex.mt.ui.laf;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;

import se.pelrabex.mt.ui.icons.UIGrayscaleIcon;

/**
 * Look-and-feel helpers of the toolkit.
 */
public final class PelrabexLookAndFeel {

    private PelrabexLookAndFeel() {
    }

    /**
     * A disabled look of the icon: grey and half transparent, painted at the target resolution.
     */
    public static Icon createDisabledIcon(Icon icon) {
        Icon grey = new UIGrayscaleIcon(icon);
        return new Icon() {
            @Override
            public void paintIcon(Component c, Graphics g, int x, int y) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
                grey.paintIcon(c, g2, x, y);
                g2.dispose();
            }

            @Override
            public int getIconWidth() {
                return grey.getIconWidth();
            }

            @Override
            public int getIconHeight() {
                return grey.getIconHeight();
            }
        };
    }
}
