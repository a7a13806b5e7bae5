/* Stand-in for Perforce's Eclipse plug-in (see com.perforce.team.core.PerforceProviderPlugin). */
package com.perforce.team.core.p4java.synchronize;

import com.perforce.team.core.p4java.IP4File;

import org.eclipse.core.resources.IResource;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.core.variants.IResourceVariant;
import org.eclipse.team.core.variants.IResourceVariantComparator;

public class PerforceSyncInfo extends SyncInfo {

    private final IP4File file;

    public PerforceSyncInfo(IResource local, IResourceVariant base, IResourceVariant remote,
            IResourceVariantComparator comparator, IP4File file) {
        super(local, base, remote, comparator);
        this.file = file;
    }

    public IP4File getP4File() {
        return file;
    }
}
