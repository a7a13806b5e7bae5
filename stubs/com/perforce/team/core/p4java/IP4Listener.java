/* Stand-in for Perforce's Eclipse plug-in (see com.perforce.team.core.PerforceProviderPlugin). */
package com.perforce.team.core.p4java;

public interface IP4Listener {

    void resoureChanged(P4Event event);
}
