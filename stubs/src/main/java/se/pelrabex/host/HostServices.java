// Stand-in for the host program: the small services it binds into the plug-in (the real host can't be had).
package se.pelrabex.host;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.ListCellRenderer;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.publish.CSSStyleSheets;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.Type;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;

public final class HostServices {

    private HostServices() {
    }

    /** Plain Swing renderers. */
    public static class Widgets implements WidgetFactory {
        @Override
        public ListCellRenderer<Object> createListRendererWidget() {
            return new DefaultListCellRenderer();
        }
    }

    /** A blank icon of the asked size, one per type and size. */
    public static class BlankIcons implements DrawableIconFactory {
        private final Map<String, Icon> icons = new HashMap<>();

        @Override
        public synchronized Icon createDrawableIcon(Type type, Dimension size) {
            String key = (type == null ? "" : type.getClass().getName() + ":" + type.getID()) + "@" + size.width + "x" + size.height;
            return icons.computeIfAbsent(key, k -> new ImageIcon(new BufferedImage(Math.max(1, size.width), Math.max(1, size.height),
                    BufferedImage.TYPE_INT_ARGB)));
        }
    }

    /** The renderer service is only handed on by the plug-in. */
    public static class Renderer implements RendererService {
    }

    /** Style sheets are only handed on by the plug-in. */
    public static class StyleSheets implements CSSStyleSheets {
    }

    /** Declares model, symbol and edge types. */
    public static class Extension implements ModelExtension {
        private final List<ModelType> modelTypes;
        private final List<SymbolType> symbolTypes;
        private final List<EdgeType> edgeTypes;

        public Extension(Collection<ModelType> modelTypes, Collection<SymbolType> symbolTypes, Collection<EdgeType> edgeTypes) {
            this.modelTypes = List.copyOf(modelTypes);
            this.symbolTypes = List.copyOf(symbolTypes);
            this.edgeTypes = List.copyOf(edgeTypes);
        }

        /** The types of HostTypes, SWIMLANE_MODEL among them. */
        public static Extension standard() {
            return new Extension(List.of(HostTypes.PROCESS_MODEL, HostTypes.SWIMLANE_MODEL),
                    List.of(HostTypes.TASK, HostTypes.ROLE, HostTypes.EVENT, HostTypes.TEXT, HostTypes.WEB_COMPONENT, HostTypes.INDICATOR),
                    List.of(HostTypes.FLOW, HostTypes.RACI_RESPONSIBLE, HostTypes.RACI_ACCOUNTABLE, HostTypes.RACI_CONSULTANT,
                            HostTypes.RACI_INFORMED));
        }

        @Override
        public Collection<ModelType> getModelTypes() {
            return modelTypes;
        }

        @Override
        public Collection<SymbolType> getSymbolTypes() {
            return symbolTypes;
        }

        @Override
        public Collection<EdgeType> getEdgeTypes() {
            return edgeTypes;
        }
    }

    /** Rules for the model types given to allow(..): only the symbol types allowed there are accepted. */
    public static class Rules implements ModelingRules {
        private final Map<ModelType, Set<SymbolType>> allowed = new LinkedHashMap<>();

        public synchronized Rules allow(ModelType modelType, SymbolType... symbolTypes) {
            allowed.computeIfAbsent(modelType, k -> new HashSet<>()).addAll(List.of(symbolTypes));
            return this;
        }

        @Override
        public synchronized boolean applyTo(ModelType modelType) {
            return allowed.containsKey(modelType);
        }

        @Override
        public synchronized RuleResult acceptSymbol(ModelType modelType, SymbolType symbolType) {
            boolean ok = allowed.getOrDefault(modelType, Set.of()).contains(symbolType);
            return () -> ok;
        }
    }
}
