// Stand-in for the host application's extension API (the real one can't be had).
package se.pelrabex.extensions.ui;

import java.util.function.Consumer;
import javax.swing.JFrame;

public interface Shell {

    JFrame getShellFrame();

    void setBusy(boolean busy);

    void open(Object content);

    void edit(Object content, String context);

    void edit(Object content, int x, int y, String context);

    void edit(Object content, int x, int y, String context, Consumer<Object> whenDone);
}
