/*
 * Pairs a user's parsed domain and user-name credentials with a display name. from() builds one
 * from a TeamFoundationIdentity by parsing its unique name through TFSUtil. getUserId uses a
 * repository setting, read through TFSUtil, to choose whether the domain is included. Equality
 * treats display names that differ only in case as the same.
 */
package com.selvovo.internal.microsoft.tfs.core.client.configuration;

import com.microsoft.tfs.core.clients.webservices.TeamFoundationIdentity;
import com.selvovo.internal.microsoft.tfs.core.TFSUtil;
import com.selvovo.internal.microsoft.tfs.core.WindowsCredentials;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;
import org.eclipse.mylyn.tasks.core.TaskRepository;

/**
 * Class representing information about a Team Foundation User.
 */
public class TFSIdentity implements Serializable {

    private static final long serialVersionUID = -6545307294740362561L;

    /**
     * Parsed from the identity's unique name; gives both the fully qualified and the bare user
     * name.
     */
    private final WindowsCredentials userId;

    private final String displayName;

    public TFSIdentity(WindowsCredentials userId, String displayName) {
        this.userId = userId;
        this.displayName = displayName;
    }

    /**
     * The argument must be non-null; its unique name is split into domain and user by
     * TFSUtil.getDomainAndUserName.
     */
    public static TFSIdentity from(TeamFoundationIdentity id) {
        WindowsCredentials userId = TFSUtil.getDomainAndUserName(id.getUniqueName());
        return new TFSIdentity(userId, id.getDisplayName());
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * TFSUtil.shouldIncludeDomainInUserId makes the choice; toString calls this method with a null
     * repository.
     */
    public String getUserId(TaskRepository repository) {
        if (TFSUtil.shouldIncludeDomainInUserId(repository)) {
            return getUserIdWithDomain();
        }
        return getUserIdWithoutDomain();
    }

    public String getUserIdWithDomain() {
        return userId.getFullyQualifiedName();
    }

    public String getUserIdWithoutDomain() {
        return userId.getUserName();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Lowercases the display name before hashing, so names that equalsIgnoreCase treats as
        // equal also hash alike.
        result = prime * result + ((displayName == null) ? 0 : displayName.toLowerCase().hashCode());
        result = prime * result + ((userId == null) ? 0 : userId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Compares exact runtime classes, so a subclass instance never equals a TFSIdentity.
        if (getClass() != obj.getClass())
            return false;
        TFSIdentity other = (TFSIdentity) obj;
        if (displayName == null) {
            if (other.displayName != null)
                return false;
        } else if (!StringUtils.equalsIgnoreCase(displayName, other.displayName)) {
            return false;
        }
        if (userId == null) {
            if (other.userId != null)
                return false;
        } else if (!userId.equals(other.userId))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Formats as user id followed by the display name in angle brackets, resolving the id with
        // a null repository.
        return getUserId(null) + " <" + getDisplayName() + ">"; //$NON-NLS-1$//$NON-NLS-2$
    }

}
