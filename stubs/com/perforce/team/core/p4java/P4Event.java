/* Stand-in for Perforce's Eclipse plug-in (see com.perforce.team.core.PerforceProviderPlugin). */
package com.perforce.team.core.p4java;

public class P4Event {

    public enum EventType {
        CHANGED, REFRESHED, CREATE_CHANGELIST, DELETE_CHANGELIST
    }

    private final EventType type;

    private final IP4Changelist[] changelists;

    public P4Event(EventType type, IP4Changelist... changelists) {
        this.type = type;
        this.changelists = changelists;
    }

    public EventType getType() {
        return type;
    }

    public IP4Changelist[] getChangelists() {
        return changelists;
    }
}
