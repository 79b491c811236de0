// Stand-in for the host's UI toolkit: a small working replacement on plain Swing.
package se.pelrabex.mt.ui.laf;

import java.awt.Color;

/**
 * The toolkit colours that the editor uses.
 */
public final class UIColorScheme {

    public static final Color PELRABEX_BORDER_COLOR = new Color(0xC8, 0xC8, 0xC8);
    public static final Color PELRABEX_ORANGE_MEDIUM = new Color(0xF0, 0x8C, 0x00);
    public static final Color PELRABEX_SELECTION = new Color(0xD6, 0xE6, 0xF5);
    public static final Color PELRABEX_SELECTION_ACCENT = new Color(0xA8, 0xC8, 0xEB);

    private UIColorScheme() {
    }
}
