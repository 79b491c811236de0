// Stand-in for the host's UI toolkit: a small working replacement on plain Swing.
package se.pelrabex.mt.ui.laf;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.Icon;

/**
 * An icon with one or more resolutions of the same picture. Its size is that of the smallest
 * image; painting picks the image that best fits the scale of the target graphics.
 */
public class HiDpiIcon implements Icon {

    private final Image[] images;
    private final int width;
    private final int height;

    public HiDpiIcon(URL url) {
        this(read(url));
    }

    public HiDpiIcon(Image... images) {
        if (images.length == 0) {
            throw new IllegalArgumentException("No image");
        }
        this.images = images.clone();
        Arrays.sort(this.images, Comparator.comparingInt(img -> img.getWidth(null)));
        this.width = this.images[0].getWidth(null);
        this.height = this.images[0].getHeight(null);
    }

    private static Image read(URL url) {
        try {
            if (url != null) {
                BufferedImage img = ImageIO.read(url);
                if (img != null) {
                    return img;
                }
            }
            Logger.getLogger(HiDpiIcon.class.getName()).log(Level.WARNING, "No image at {0}", url);
        } catch (IOException ex) {
            Logger.getLogger(HiDpiIcon.class.getName()).log(Level.WARNING, "Cannot read image " + url, ex);
        }
        return new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        double scale = g instanceof Graphics2D g2 ? g2.getTransform().getScaleX() : 1.0;
        Image best = images[images.length - 1];
        for (Image img : images) {
            if (img.getWidth(null) >= width * scale) {
                best = img;
                break;
            }
        }
        g.drawImage(best, x, y, width, height, c);
    }

    @Override
    public int getIconWidth() {
        return width;
    }

    @Override
    public int getIconHeight() {
        return height;
    }
}
