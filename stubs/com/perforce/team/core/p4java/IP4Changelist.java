/* Stand-in for Perforce's Eclipse plug-in (see com.perforce.team.core.PerforceProviderPlugin). */
package com.perforce.team.core.p4java;

public interface IP4Changelist {

    int getId();

    String getName();

    String getDescription();

    /** The first line of the description, or null when there is none. */
    String getShortDescription();

    boolean isDefault();

    IP4File[] getFiles();
}
