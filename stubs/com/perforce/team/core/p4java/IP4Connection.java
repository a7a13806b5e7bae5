/* Stand-in for Perforce's Eclipse plug-in (see com.perforce.team.core.PerforceProviderPlugin). */
package com.perforce.team.core.p4java;

public interface IP4Connection {

    String getAddress();

    /** The default changelist and the numbered pending ones. */
    IP4PendingChangelist[] getCachedPendingChangelists();
}
