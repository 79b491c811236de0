// Stand-in for the host's UI toolkit: a small working replacement on plain Swing.
package se.pelrabex.mt.ui.icons;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;

/**
 * Paints another icon in shades of grey, at the resolution of the target graphics.
 */
public class UIGrayscaleIcon implements Icon {

    private final Icon icon;

    public UIGrayscaleIcon(Icon icon) {
        this.icon = icon;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        int width = getIconWidth();
        int height = getIconHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        double scale = Math.max(1.0, ((Graphics2D) g).getTransform().getScaleX());
        BufferedImage img = new BufferedImage((int) Math.ceil(width * scale), (int) Math.ceil(height * scale),
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D ig = img.createGraphics();
        ig.scale(scale, scale);
        icon.paintIcon(c, ig, 0, 0);
        ig.dispose();
        for (int py = 0; py < img.getHeight(); py++) {
            for (int px = 0; px < img.getWidth(); px++) {
                int argb = img.getRGB(px, py);
                int r = (argb >> 16) & 0xff;
                int gr = (argb >> 8) & 0xff;
                int b = argb & 0xff;
                int grey = (r * 299 + gr * 587 + b * 114) / 1000;
                img.setRGB(px, py, (argb & 0xff000000) | (grey << 16) | (grey << 8) | grey);
            }
        }
        g.drawImage(img, x, y, width, height, null);
    }

    @Override
    public int getIconWidth() {
        return icon.getIconWidth();
    }

    @Override
    public int getIconHeight() {
        return icon.getIconHeight();
    }
}
