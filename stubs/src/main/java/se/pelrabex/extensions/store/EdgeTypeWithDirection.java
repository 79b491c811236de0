// Stand-in for the host application's extension API (the real one can't be had).
package se.pelrabex.extensions.store;

import java.util.Objects;

import se.pelrabex.extensions.type.EdgeType;

public final class EdgeTypeWithDirection {

    private final EdgeType edgeType;
    private final SwimlaneRelationDirection direction;

    public EdgeTypeWithDirection(EdgeType edgeType, SwimlaneRelationDirection direction) {
        this.edgeType = edgeType;
        this.direction = direction;
    }

    public EdgeType getEdgeType() {
        return edgeType;
    }

    public SwimlaneRelationDirection getDirection() {
        return direction;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EdgeTypeWithDirection)) {
            return false;
        }
        EdgeTypeWithDirection other = (EdgeTypeWithDirection) o;
        return Objects.equals(edgeType, other.edgeType) && direction == other.direction;
    }

    @Override
    public int hashCode() {
        return Objects.hash(edgeType, direction);
    }
}
