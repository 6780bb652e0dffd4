/*
 * Immutable, serializable snapshot of a repository contributor's user id, display name, archived
 * flag and item UUID string. It is built only through fromContributor, and its fields hold plain
 * strings and a boolean rather than a reference to the IContributor.
 */
package com.selvovo.internal.ibm.rtc.sdk.core.config;

import com.ibm.team.repository.common.IContributor;

import java.io.Serializable;

public class CachedRtcPerson implements Serializable {

    private static final long serialVersionUID = -1823034644952326184L;
    private final String userId;
    private final String userName;
    private final boolean archived;
    /**
     * Held as the UUID's string form; getContributor in the repository configuration turns it back
     * into a UUID with UUID.valueOf.
     */
    private final String uuidValue;

    private CachedRtcPerson(String userId, String userName, boolean archived, String uuidValue) {
        this.userId = userId;
        this.userName = userName;
        this.archived = archived;
        this.uuidValue = uuidValue;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public boolean isArchived() {
        return archived;
    }

    public String getUuidValue() {
        return uuidValue;
    }

    @Override
    public String toString() {
        // Renders display name then id, e.g. name "Build User" and id "builder" give "Build User
        // (builder)".
        return String.format("%s (%s)", userName, userId);
    }

    /**
     * Copies the four values at once; a null contributor, or one whose item id is null, fails with
     * NullPointerException.
     */
    public static CachedRtcPerson fromContributor(IContributor contributor) {
        return new CachedRtcPerson(contributor.getUserId(), contributor.getName(), contributor.isArchived(),
                contributor.getItemId().getUuidValue());
    }
}
