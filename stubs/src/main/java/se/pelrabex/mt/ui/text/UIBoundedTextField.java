// Stand-in for the host's UI toolkit: a small working replacement on plain Swing.
package se.pelrabex.mt.ui.text;

import java.awt.Toolkit;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A text field that holds at most maxLength characters. Input beyond that is cut off with a beep.
 */
public class UIBoundedTextField extends JTextField {

    public UIBoundedTextField(int maxLength) {
        setDocument(new PlainDocument() {
            @Override
            public void insertString(int offset, String str, AttributeSet a) throws BadLocationException {
                if (str == null) {
                    return;
                }
                int room = maxLength - getLength();
                if (str.length() > room) {
                    Toolkit.getDefaultToolkit().beep();
                    str = str.substring(0, Math.max(0, room));
                }
                if (!str.isEmpty()) {
                    super.insertString(offset, str, a);
                }
            }
        });
    }
}
