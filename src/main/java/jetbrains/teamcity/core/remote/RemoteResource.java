/*
 * Holds a workspace resource together with the revision and remote id given to the constructor.
 * getLocalURI reads the resource's location each time it is called.
 */
package jetbrains.teamcity.core.remote;

import java.net.URI;
import java.util.Date;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;

public class RemoteResource implements IRemoteResource {

    private final IResource myLocal;

    private final String myRevision;

    private final String myRemoteID;

    public RemoteResource(IResource local, String revision, String remoteID) {
        myLocal = local;
        myRevision = revision;
        myRemoteID = remoteID;
    }

    public String getRemoteID() {
        return myRemoteID;
    }

    public String getRevision() {
        return myRevision;
    }

    /**
     * The revision date is not known here.
     */
    public Date getRevisionDate(IProgressMonitor monitor) {
        // Always null, so callers must handle a missing date.
        return null;
    }

    public URI getLocalURI() {
        // Null when the location cannot be determined, for example for a resource of a project
        // that does not exist.
        return myLocal.getLocationURI();
    }
}
