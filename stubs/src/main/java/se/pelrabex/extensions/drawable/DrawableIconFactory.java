// Stand-in for the host application's extension API (the real one can't be had).
package se.pelrabex.extensions.drawable;

import java.awt.Dimension;
import javax.swing.Icon;
import se.pelrabex.extensions.type.Type;

public interface DrawableIconFactory {

    Icon createDrawableIcon(Type type, Dimension size);
}
