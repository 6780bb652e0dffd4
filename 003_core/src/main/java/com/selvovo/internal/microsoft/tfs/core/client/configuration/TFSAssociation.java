/*
 * Holds an immutable, serializable copy of one end of a work item link type: its id, immutable
 * name, display name, the id of its opposite end and the link type's reference name. Instances
 * come only from fromWorkItemLinkTypeEnd, which returns null instead of building an incomplete
 * value. TFSRepositoryConfiguration keeps a list of these and looks them up by id or by display
 * name, and equality and hashing cover all five fields.
 */
package com.selvovo.internal.microsoft.tfs.core.client.configuration;

import com.microsoft.tfs.core.clients.workitem.link.WorkItemLinkTypeEnd;

import java.io.Serializable;

/**
 * Extract interesting information about TFSLinks
 * 
 */
public class TFSAssociation implements Serializable {

    /**
     * A fixed id keeps earlier serialized instances readable for as long as the field layout stays
     * compatible.
     */
    private static final long serialVersionUID = -1412138723852571286L;

    /**
     * Id of this end as reported by getID(); TFSRepositoryConfiguration matches it in
     * getDisplayNameForLinkTypeId.
     */
    private final int id;

    private final String immutableName;

    private final String name;

    /**
     * Id of the opposite end, or 0 when the source end has no opposite end.
     */
    private final int oppositeEndId;

    private final String linkTypeReferenceName;

    /**
     * Private, so the null checks in the factory guard every instance that is created.
     */
    private TFSAssociation(int id, final String immutableName, final String name, final int oppositeEndId,
            final String linkTypeReferenceName) {
        this.id = id;
        this.immutableName = immutableName;
        this.name = name;
        this.oppositeEndId = oppositeEndId;
        this.linkTypeReferenceName = linkTypeReferenceName;
    }

    public int getId() {
        return id;
    }

    public String getImmutableName() {
        return immutableName;
    }

    public String getName() {
        return name;
    }

    public int getOppositeEndId() {
        return oppositeEndId;
    }

    public String getLinkTypeReferenceName() {
        return linkTypeReferenceName;
    }

    /**
     * Returns null when the end, its immutable name, its name, its link type or that type's
     * reference name is missing, so callers must check for null. A missing opposite end does not
     * reject the end; it is stored as id 0.
     */
    public static TFSAssociation fromWorkItemLinkTypeEnd(WorkItemLinkTypeEnd end) {
        if (end == null || end.getImmutableName() == null || end.getName() == null
                || end.getLinkType() == null || end.getLinkType().getReferenceName() == null) {
            return null;
        }
        return new TFSAssociation(end.getID(), end.getImmutableName(), end.getName(),
                end.getOppositeEnd() == null ? 0 : end.getOppositeEnd().getID(), end.getLinkType()
                        .getReferenceName());
    }

    /**
     * Mixes all five fields with multiplier 31, the same fields equals compares, so equal
     * instances hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + id;
        result = prime * result + ((immutableName == null) ? 0 : immutableName.hashCode());
        result = prime * result + ((linkTypeReferenceName == null) ? 0 : linkTypeReferenceName.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + oppositeEndId;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // The instanceof test, rather than a class comparison, lets a subclass instance with the
        // same field values compare equal.
        if (!(obj instanceof TFSAssociation)) {
            return false;
        }
        TFSAssociation other = (TFSAssociation) obj;
        if (id != other.id) {
            return false;
        }
        if (immutableName == null) {
            if (other.immutableName != null) {
                return false;
            }
        } else if (!immutableName.equals(other.immutableName)) {
            return false;
        }
        if (linkTypeReferenceName == null) {
            if (other.linkTypeReferenceName != null) {
                return false;
            }
        } else if (!linkTypeReferenceName.equals(other.linkTypeReferenceName)) {
            return false;
        }
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }
        if (oppositeEndId != other.oppositeEndId) {
            return false;
        }
        return true;
    }

    /**
     * Prints every field in declaration order, for example "TFSAssociation [id=2,
     * immutableName=..., name=..., oppositeEndId=3, linkTypeReferenceName=...]".
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("TFSAssociation [id=").append(id);
        builder.append(", immutableName=").append(immutableName);
        builder.append(", name=").append(name);
        builder.append(", oppositeEndId=").append(oppositeEndId);
        builder.append(", linkTypeReferenceName=").append(linkTypeReferenceName);
        builder.append("]");
        return builder.toString();
    }

}
