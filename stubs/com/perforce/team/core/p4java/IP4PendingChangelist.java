/* Stand-in for Perforce's Eclipse plug-in (see com.perforce.team.core.PerforceProviderPlugin). */
package com.perforce.team.core.p4java;

import org.eclipse.core.runtime.CoreException;

public interface IP4PendingChangelist extends IP4Changelist {

    void submit(String description, IP4File[] files) throws CoreException;
}
