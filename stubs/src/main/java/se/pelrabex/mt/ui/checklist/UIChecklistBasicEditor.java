// Stand-in for the host's UI toolkit: a small working replacement on plain Swing.
package se.pelrabex.mt.ui.checklist;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;

import se.pelrabex.mt.ui.text.UIDocumentAdapter;

/**
 * An editor whose form is one labelled text field per {@link Field}. Each field's value is checked
 * with its validator as it is typed (an invalid field gets a red border); updateValues refuses
 * invalid input and otherwise hands every value to its field's setter.
 */
public abstract class UIChecklistBasicEditor<T> implements UIChecklistEditor<T> {

    private Optional<T> entity = Optional.empty();
    private final List<Input<T>> inputs = new ArrayList<>();

    /** The fields to edit for the item, or for a new item when it is empty. */
    public abstract List<Field<T>> getFields(Optional<T> value);

    @Override
    public JComponent getEditorComponent(Optional<T> item) {
        entity = item;
        inputs.clear();
        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 2, 2, 2);
        c.anchor = GridBagConstraints.WEST;
        for (Field<T> field : getFields(item)) {
            JTextField text = new JTextField(field.value, 24);
            text.setName(field.id);
            Input<T> input = new Input<>(field, text, text.getBorder());
            text.getDocument().addDocumentListener(new UIDocumentAdapter() {
                @Override
                protected void onChange(DocumentEvent e) {
                    validate(input);
                }
            });
            JLabel label = new JLabel(field.label);
            label.setLabelFor(text);
            c.gridx = 0;
            c.weightx = 0;
            c.fill = GridBagConstraints.NONE;
            form.add(label, c);
            c.gridx = 1;
            c.weightx = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            form.add(text, c);
            inputs.add(input);
        }
        return form;
    }

    /** The item being edited; empty while creating a new one. */
    public Optional<T> getEntity() {
        return entity;
    }

    /**
     * Validates every field (flagging the invalid ones) and, when all are valid, applies the
     * values to the target with the fields' setters. Without a form the fields' initial values are
     * used.
     */
    public boolean updateValues(T target) {
        if (inputs.isEmpty()) {
            List<Field<T>> fields = getFields(entity);
            if (!fields.stream().allMatch(f -> f.validator.test(f.value))) {
                return false;
            }
            fields.forEach(f -> f.setter.accept(target, f.value));
            return true;
        }
        boolean valid = true;
        for (Input<T> input : inputs) {
            valid &= validate(input);
        }
        if (!valid) {
            inputs.stream().filter(i -> !i.field.validator.test(i.text.getText()))
                    .findFirst().ifPresent(i -> i.text.requestFocusInWindow());
            return false;
        }
        inputs.forEach(i -> i.field.setter.accept(target, i.text.getText()));
        return true;
    }

    private static <T> boolean validate(Input<T> input) {
        boolean valid = input.field.validator.test(input.text.getText());
        input.text.setBorder(valid ? input.normalBorder : BorderFactory.createLineBorder(Color.RED));
        input.text.setToolTipText(valid ? null : "Invalid value");
        return valid;
    }

    private record Input<T>(Field<T> field, JTextField text, Border normalBorder) {
    }

    /**
     * One edited value: an id, a label, the initial value, the setter that stores the value in
     * the item and the validator that accepts or refuses it.
     */
    public static class Field<T> {

        private final String id;
        private final String label;
        private final String value;
        private final BiConsumer<T, String> setter;
        private final Predicate<String> validator;

        public Field(String id, String label, String value, BiConsumer<T, String> setter,
                Predicate<String> validator) {
            this.id = id;
            this.label = label;
            this.value = value;
            this.setter = setter;
            this.validator = validator;
        }
    }
}
