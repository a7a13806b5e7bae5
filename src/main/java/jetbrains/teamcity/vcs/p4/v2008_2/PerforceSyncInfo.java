/*
 * Wraps an existing Perforce sync info by passing its local, base and remote resources and its
 * file to the Perforce superclass, along with the subscriber's comparator. It then derives
 * TeamCity data from the Perforce file: a remote id from the connection address and depot path,
 * the have revision as the revision string, and a changelist label. These feed one RemoteResource
 * that backs getRemoteID, getRevision and getLocalURI. When the delegate has no file, the id stays
 * null, the revision is "empty" and the label is "<Default>".
 */
package jetbrains.teamcity.vcs.p4.v2008_2;

import com.perforce.team.core.p4java.IP4Changelist;
import com.perforce.team.core.p4java.IP4File;

import java.net.URI;
import java.text.MessageFormat;
import java.util.Date;

import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.remote.RemoteResource;
import jetbrains.teamcity.vcs.ITCSyncInfo;
import jetbrains.teamcity.vcs.p4.P4SyncInfo;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.core.synchronize.SyncInfo;

/**
 * Default Perforce sync info overload.
 */
public class PerforceSyncInfo
        extends com.perforce.team.core.p4java.synchronize.PerforceSyncInfo
        implements ITCSyncInfo {

    /**
     * Built once at the end of the constructor in every branch, even when the id is null.
     */
    private RemoteResource myRemoteResource;

    private String myID;

    /**
     * Stays "empty" when the delegate has no Perforce file.
     */
    private String myRevision = "empty";

    /**
     * Stays "<Default>" when there is no changelist or its id is 0.
     */
    private String myChangeList = "<Default>";

    /**
     * Constructor.
     * 
     * @param delegate
     * @param subscriber
     * @throws TeamException
     */
    PerforceSyncInfo(
            PerforceWorkspaceSubscriber subscriber,
            com.perforce.team.core.p4java.synchronize.PerforceSyncInfo delegate) throws TeamException {
        super(
                delegate.getLocal(),
                delegate.getBase(),
                delegate.getRemote(),
                subscriber.getResourceComparator(),
                delegate.getP4File());
        // init computes the sync kind, which getKind needs further down.
        init();

        IP4File p4File = delegate.getP4File();
        if (p4File != null) {
            myID = P4SyncInfo.getId(
                    p4File.getConnection().getAddress(),
                    p4File.getRemotePath());
            int haveRevision = p4File.getHaveRevision();
            int headRevision = p4File.getHeadRevision();
            // Only the have revision is kept; the head revision is just logged. For example, with
            // have 3 and head 5 the revision is "3".
            myRevision = String.valueOf(haveRevision);
            IP4Changelist changeList = p4File.getChangelist();
            Debug.getInstance().log(
                    "jetbrains.teamcity.core/debug/vcs/detail",
                    MessageFormat.format(
                            "PerforceSyncInfo: \"{0}\" haveRevision={1} headRevision={2}",
                            myID,
                            String.valueOf(haveRevision),
                            String.valueOf(headRevision)));
            if (changeList != null) {
                int changeListId = changeList.getId();
                // Perforce TeamCity processors treats changelist id (0) as
                // default, so non-required
                // re-check is performed
                if (changeListId != 0) {
                    // A null short description gives a label like "Change 42". Otherwise the full
                    // description, trimmed, becomes the label.
                    if (changeList.getShortDescription() == null) {
                        this.myChangeList = "Change " + changeListId;
                    } else {
                        this.myChangeList = changeList.getDescription().trim();
                    }
                } else {
                    this.myChangeList = "<Default>";
                }
            } else {
                // Only an outgoing file with no changelist is logged; the label keeps "<Default>"
                // in either case.
                if ((getKind() & SyncInfo.OUTGOING) != 0) {
                    // Outgoing change
                    // There is no changelist for the changed resource
                    // TODO Add "Modified" changelist
                    Debug.getInstance().log(
                            "jetbrains.teamcity.core/debug/vcs/detail",
                            MessageFormat.format(
                                    "!!!! Empty ChangeList for changed resource \"{0}\"",
                                    p4File.getLocalPath()));
                }
            }
        } else {
            Debug.getInstance().log(
                    "jetbrains.teamcity.core/debug/vcs/detail",
                    MessageFormat.format(
                            "PerforceSyncInfo: no IP4File found for \"{0}\" ",
                            delegate.getLocal()));
        }

        // The resource pairs the local file with the revision string and remote id worked out
        // above.
        myRemoteResource = new RemoteResource(
                getLocal(),
                myRevision,
                myID);
    }

    /*
     * (non-Javadoc)
     * 
     * @see jetbrains.teamcity.vcs.ITCSyncInfo#getRemoteResource()
     */
    public RemoteResource getRemoteResource() {
        return myRemoteResource;
    }

    /*
     * (non-Javadoc)
     * 
     * @see jetbrains.teamcity.vcs.ITCSyncInfo#isCopied()
     */
    public boolean isCopied() {
        // TODO Add performance improvement
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see jetbrains.teamcity.vcs.ITCSyncInfo#getChangelist()
     */
    public String getChangelist() {
        return myChangeList;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object other) {
        // Equal means the same local resource and then either both remotes null, or equal remote
        // ids and revisions. Any Throwable, such as a NullPointerException when the remote id is
        // null, falls back to the inherited equality.
        try {
            if (!(other instanceof PerforceSyncInfo)) {
                return false;
            }
            PerforceSyncInfo otherSyncInfo = (PerforceSyncInfo) other;
            if (!getLocal().equals(otherSyncInfo.getLocal())) {
                return false;
            }
            if (getRemote() == null && otherSyncInfo.getRemote() == null) {
                return true;
            }
            if (
                    !getRemoteResource().getRemoteID().equals(otherSyncInfo.getRemoteResource().getRemoteID())) {
                return false;
            } else if (
                    !getRemoteResource().getRevision().equals(otherSyncInfo.getRemoteResource().getRevision())) {
                return false;
            } else {
                return true;
            }
        } catch (Throwable t) {
            return super.equals(other);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override()
    public int hashCode() {
        // TODO Implement normal hashcode to be in a synch with Java hashcode-equality convention
        return super.hashCode();
    }

    /*
     * (non-Javadoc)
     * 
     * @see jetbrains.teamcity.vcs.ITCSyncInfo#getLocalURI()
     */
    public URI getLocalURI() {
        // Delegates to the RemoteResource built in the constructor, as do getRemoteID and
        // getRevision.
        return getRemoteResource().getLocalURI();
    }

    /*
     * (non-Javadoc)
     * 
     * @see jetbrains.teamcity.core.remote.IRemoteResource#getRemoteID()
     */
    public String getRemoteID() {
        return getRemoteResource().getRemoteID();
    }

    /*
     * (non-Javadoc)
     * 
     * @see jetbrains.teamcity.core.remote.IRemoteResource#getRevision()
     */
    public String getRevision() {
        return getRemoteResource().getRevision();
    }

    /*
     * (non-Javadoc)
     * 
     * @see jetbrains.teamcity.core.remote.IRemoteResource#
     * getRevisionDate(org.eclipse.core.runtime.IProgressMonitor)
     */
    public Date getRevisionDate(
            IProgressMonitor monitor) {
        // Returns null; no revision date is computed.
        return null;
    }

}
