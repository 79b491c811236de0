// Stand-in for the host program: the metamodel types an in-memory host declares (the real host can't be had).
package se.pelrabex.host;

import java.util.List;
import java.util.Objects;

import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.type.Type;

/** Plain types, equal when they are of the same kind and have the same ID, plus a few common ones. */
public final class HostTypes {

    public static final ModelType PROCESS_MODEL = modelType("PROCESS_MODEL", "Process model");
    public static final ModelType SWIMLANE_MODEL = modelType("SWIMLANE_MODEL", "Swimlane model");
    public static final SymbolType TASK = symbolType("TASK", "Task");
    public static final SymbolType ROLE = symbolType("ROLE", "Role");
    public static final SymbolType EVENT = symbolType("EVENT", "Event");
    public static final SymbolType TEXT = symbolType("TEXT", "Text");
    public static final SymbolType WEB_COMPONENT = symbolType("WEB_COMPONENT", "Web component");
    public static final SymbolType INDICATOR = symbolType("INDICATOR", "Indicator");
    public static final EdgeType FLOW = edgeType("FLOW", "Flow", "precedes", "follows");
    public static final EdgeType RACI_RESPONSIBLE = edgeType("RACI_RESPONSIBLE", "Responsible", "Responsible for", "Responsible");
    public static final EdgeType RACI_ACCOUNTABLE = edgeType("RACI_ACCOUNTABLE", "Accountable", "Accountable for", "Accountable");
    public static final EdgeType RACI_CONSULTANT = edgeType("RACI_CONSULTANT", "Consulted", "Consulted on", "Consulted");
    public static final EdgeType RACI_INFORMED = edgeType("RACI_INFORMED", "Informed", "Informed of", "Informed");

    private HostTypes() {
    }

    public static ModelType modelType(String id, String name) {
        return new BasicModelType(id, name);
    }

    /** A symbol type with one variant of the same ID. */
    public static SymbolType symbolType(String id, String name) {
        return new BasicSymbolType(id, name, List.of(new BasicVariant(id, name)));
    }

    public static EdgeType edgeType(String id, String name, String forwardName, String reverseName) {
        return new BasicEdgeType(id, name, forwardName, reverseName);
    }

    public static class BasicType implements Type {
        private final String id;
        private final String name;

        BasicType(String id, String name) {
            this.id = Objects.requireNonNull(id);
            this.name = name;
        }

        @Override
        public String getID() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean equals(Object o) {
            return o != null && o.getClass() == getClass() && id.equals(((BasicType) o).id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static class BasicModelType extends BasicType implements ModelType {
        BasicModelType(String id, String name) {
            super(id, name);
        }
    }

    public static class BasicVariant extends BasicType implements SymbolVariant {
        BasicVariant(String id, String name) {
            super(id, name);
        }
    }

    public static class BasicSymbolType extends BasicType implements SymbolType {
        private final List<SymbolVariant> variants;

        BasicSymbolType(String id, String name, List<SymbolVariant> variants) {
            super(id, name);
            this.variants = List.copyOf(variants);
        }

        @Override
        public List<SymbolVariant> getVariants() {
            return variants;
        }
    }

    public static class BasicEdgeType extends BasicType implements EdgeType {
        private final String forwardName;
        private final String reverseName;

        BasicEdgeType(String id, String name, String forwardName, String reverseName) {
            super(id, name);
            this.forwardName = forwardName;
            this.reverseName = reverseName;
        }

        @Override
        public String getForwardName() {
            return forwardName;
        }

        @Override
        public String getReverseName() {
            return reverseName;
        }
    }
}
