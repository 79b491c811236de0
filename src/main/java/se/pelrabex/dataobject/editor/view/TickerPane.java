/*
 * A translucent overlay that centers an animated bars load icon. The animation runs only while the
 * pane is visible. The empty mouse listener makes the pane receive the mouse events itself, so
 * components beneath it do not get them.
 */
package se.pelrabex.dataobject.editor.view;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;

import javax.swing.JLabel;
import javax.swing.JPanel;

import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;

class TickerPane
    extends JPanel {

    private final UIBarsLoadIcon bli =
        new UIBarsLoadIcon(new Dimension(64, 64), 4);
    private final JLabel loadLabel;

    /**
     * Create new ticker pane.
     */
    public TickerPane() {
		setLayout(new BorderLayout());
        loadLabel = new JLabel(bli);
        loadLabel.setOpaque(false);
	setOpaque(false);
        add(loadLabel, BorderLayout.CENTER);
	addMouseListener(new MouseAdapter() {});
	addKeyListener(new KeyAdapter() {});
    }


    @Override
    public void setVisible(boolean aFlag) {
	// Acting only on a real change keeps repeated calls from restarting or stopping the animation
	// twice.
	if (isVisible() != aFlag) {
	    if (aFlag) {
		bli.start(new Component[] {loadLabel});
	    } else {
		bli.stop();
	    }
	    super.setVisible(aFlag);
	}
    }

	@Override
    public void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
							   0.85f));
    }

}
