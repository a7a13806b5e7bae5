/*
 * Keeps Eclipse change sets in step with Perforce pending changelists. The constructor registers
 * the manager as a Perforce workspace listener, and dispose removes it. On CHANGED and REFRESHED
 * events, it collects the local files of each changelist. It then moves them into the
 * PerforceChangeSet with the same id, creating that set if needed, or into the caller-supplied
 * default set for the default changelist. Each file is stripped from every other set, so it ends
 * up in one set. initializeSets schedules a background job that refreshes the subscriber roots
 * under the manager's scheduling rule.
 */
package jetbrains.teamcity.vcs.p4.v2008_2;

import com.perforce.team.core.p4java.IP4Changelist;
import com.perforce.team.core.p4java.IP4Connection;
import com.perforce.team.core.p4java.IP4File;
import com.perforce.team.core.p4java.IP4Listener;
import com.perforce.team.core.p4java.IP4PendingChangelist;
import com.perforce.team.core.p4java.P4Event;
import com.perforce.team.core.p4java.P4Workspace;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;

import jetbrains.teamcity.Activator;
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.vcs.ITCChangeSet;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSet;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSetManager;
import org.eclipse.team.internal.core.subscribers.ChangeSet;
import org.eclipse.team.internal.core.subscribers.SubscriberChangeSetManager;
import org.eclipse.team.ui.synchronize.ISynchronizeManager;

/**
 * Default Perforce changeset manager overload. It receives notifications on
 * changelist changes and updates the corresponding changeset.
 */
public class PerforceChangeSetManager extends SubscriberChangeSetManager implements IP4Listener {

    /**
     * An active change set tied to one Perforce changelist id, which findChangeSet uses to match
     * incoming changelists.
     */
    public class PerforceChangeSet extends ActiveChangeSet implements ITCChangeSet {

        /**
         * The changelist id copied at construction; it drives both equals and findChangeSet.
         */
        private final int myId;

        private final ActiveChangeSetManager myManager;

        /*
         * (non-Javadoc)
         * 
         * @see
         * jetbrains.teamcity.vcs.ITCChangeSet#isUserCreated()
         */
        public boolean isUserCreated() {
            // Returns false, since these sets are only built by the manager from Perforce
            // changelists.
            return false;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            // Yields the title given at construction, which createChangeSet takes from the
            // changelist name.
            return getName();
        }

        /*
         * (non-Javadoc)
         * 
         * @see jetbrains.teamcity.vcs.ITCChangeSet#getId()
         */
        public int getId() {
            return myId;
        }

        public PerforceChangeSet(final ActiveChangeSetManager manager,
                final int id,
                final String title,
                final String comment) {
            // The comment is set after super because the title alone goes to the ActiveChangeSet
            // constructor; getChangeSet later overwrites it with the current description.
            super(
                    manager,
                    title);
            setComment(comment);
            this.myManager = manager;
            this.myId = id;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(final Object obj) {
            // Two PerforceChangeSets with the same id are equal whatever their names or contents;
            // any other pair falls back to the inherited equality.
            if ((obj instanceof PerforceChangeSet)) {
                if (((PerforceChangeSet) obj).getId() == getId()) {
                    return true;
                }
            }
            return super.equals(obj);
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * jetbrains.teamcity.vcs.ITCChangeSet#getDate()
         */
        public Date getDate() {
            // TODO Add support
            return null;
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * jetbrains.teamcity.vcs.ITCChangeSet#getManager()
         */
        public ActiveChangeSetManager getManager() {
            // The manager passed at construction, which createChangeSet always sets to the
            // enclosing manager.
            return myManager;
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * jetbrains.teamcity.vcs.ITCChangeSet#getChangeSet()
         */
        public ActiveChangeSet getChangeSet() {
            // The object is itself the ActiveChangeSet, so it returns this.
            return this;
        }

    }

    /**
     * Receives files of the Perforce default changelist; it is supplied by the caller rather than
     * looked up among getSets.
     */
    private final ActiveChangeSet myDefaultSet;

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.perforce.team.core.p4java.IP4Listener#resoureChanged(com.perforce
     * .team.core.p4java.P4Event)
     */
    public synchronized void resoureChanged(P4Event event) {
        if (event != null) {
            Debug.getInstance().createMarker(
                    "jetbrains.teamcity.core/debug/vcs/detail",
                    String.format(
                            "%s.resourceChanged(): handle \"%s\" event",
                            getClass().getSimpleName(),
                            event.getType()));
            try {
                // Only CHANGED and REFRESHED events alter the sets; create and delete events are
                // just logged, so a deleted changelist's set is left in place.
                if ((P4Event.EventType.CHANGED == event.getType()) ||
                        (P4Event.EventType.REFRESHED == event.getType())) {
                    Debug.TimestampMarker listenerMarker = Debug.getInstance().createMarker(
                            "jetbrains.teamcity.core/perfomance/vcs",
                            String.format(
                                    "%s.resourceChanged(%s)",
                                    getClass().getSimpleName(),
                                    event.getType()));
                    IP4Changelist[] p4changes = event.getChangelists();
                    for (IP4Changelist p4change : p4changes) {
                        updateChangeSet(p4change);
                    }
                    // The timing marker is reported only when the event carried at least one
                    // changelist.
                    if (event.getChangelists().length > 0) {
                        listenerMarker.report(MessageFormat.format(
                                "{0} IP4Changelist(s) processed",
                                event.getChangelists().length));
                    }
                } else if (P4Event.EventType.CREATE_CHANGELIST == event.getType()) {
                    Debug.getInstance().log(
                            "jetbrains.teamcity.core/debug/vcs/detail",
                            MessageFormat.format(
                                    "{0} IP4Changelist(s) created",
                                    Arrays.toString(event.getChangelists())));
                } else if (P4Event.EventType.DELETE_CHANGELIST == event.getType()) {
                    Debug.getInstance().log(
                            "jetbrains.teamcity.core/debug/vcs/detail",
                            MessageFormat.format(
                                    "{0} IP4Changelist(s) removed",
                                    Arrays.toString(event.getChangelists())));
                }
            } catch (CoreException e) {
                // Because the try wraps the whole loop, a CoreException on one changelist skips
                // the remaining changelists of the same event after being logged.
                Activator.getDefault().getLog().log(e.getStatus());
            }
        }
    }

    /**
     * Collects the changelist's files that map to a workspace IFile; files without a local
     * workspace file are dropped, and the HashSet removes duplicates. For example, a changelist
     * with three files, one of them outside the workspace, yields a buffer of two. An empty buffer
     * returns early, so a changelist whose files all left leaves its set untouched.
     */
    private void updateChangeSet(IP4Changelist p4change) throws CoreException {
        HashSet<IResource> buffer = new HashSet<IResource>();
        for (IP4File p4file : getPerforceFiles(p4change)) {
            IFile ifile = p4file.getLocalFileForLocation();
            if (ifile != null) {
                buffer.add(ifile);
            }
        }

        if (!buffer.isEmpty()) {
            ActiveChangeSet targetChange;
            // The default changelist maps to the supplied default set instead of a
            // PerforceChangeSet.
            if (!p4change.isDefault()) {
                targetChange = getChangeSet(p4change);
            } else {
                targetChange = getDefaultSet();
            }
            fillChangeSet(targetChange, buffer);
            // Fires a name-changed event for the target after its contents, and possibly its
            // comment, were updated.
            fireNameChangedEvent(targetChange);
        }
    }

    /**
     * Runs in a fixed order: it strips the buffered files from every other set, then from the
     * default set, and then drops stale files from the target. Only after that does it add the
     * buffer to the target and re-add the target to the manager.
     */
    private void fillChangeSet(ActiveChangeSet targetChange, Collection<IResource> buffer) throws CoreException {
        // Remove files from the other sets making sure
        // every file is added to a single set only.
        // Target set and default ones should be ignored.
        for (ChangeSet set : getSets()) {
            // Uses PerforceChangeSet.equals, so any registered set with the target's id is also
            // skipped.
            if (!set.equals(targetChange)) {
                for (IResource resource : set.getResources()) {
                    if (buffer.contains(resource)) {
                        set.remove(resource);
                    }
                }
            }
        }
        // The default set is cleaned separately, so it is covered whether or not it is registered
        // among getSets. It is skipped when it is the target itself.
        ActiveChangeSet defaultSet = getDefaultSet();
        if (!targetChange.equals(defaultSet)) {
            for (IResource resource : defaultSet.getResources()) {
                if (buffer.contains(resource)) {
                    // Take the files out of the default changeset
                    defaultSet.remove(resource);
                }
            }
        }

        // Remove files not participating in changeset
        for (IResource resource : targetChange.getResources()) {
            // Only resources the subscriber supervises are removed, so unsupervised members stay.
            // For example, if the target holds a and b and the buffer is {b, c}, then a is removed
            // if supervised, b stays, and c is added next.
            if (getSubscriber().isSupervised(resource) && !buffer.contains(resource)) {
                targetChange.remove(resource);
            }
        }
        // Replace source with the actual collection
        targetChange.add(buffer.toArray(new IResource[buffer.size()]));

        // Re-add changeset to ensure notifications fire
        add(targetChange);
    }

    /**
     * Returns the set supplied at construction; it never changes.
     */
    public ActiveChangeSet getDefaultSet() {
        return myDefaultSet;
    }

    /**
     * An existing set gets its comment refreshed from the changelist description, but its name is
     * not updated. A missing one is created and registered.
     */
    private ActiveChangeSet getChangeSet(IP4Changelist p4change) {
        ActiveChangeSet targetChange = findChangeSet(p4change);
        if (targetChange != null) {
            targetChange.setComment(p4change.getDescription());
            return targetChange;
        } else {
            return createChangeSet(p4change);
        }
    }

    /**
     * Scans the registered sets linearly and returns the first PerforceChangeSet whose id matches;
     * other kinds of sets are skipped, and null means no match.
     */
    private ActiveChangeSet findChangeSet(IP4Changelist p4change) {
        for (ChangeSet change : getSets()) {
            // Perforce changelist found
            if (change instanceof PerforceChangeSet) {
                if (p4change.getId() == ((PerforceChangeSet) change).getId()) {
                    return (PerforceChangeSet) change;
                }
            }
        }

        return null;
    }

    /**
     * Uses the changelist name as title and the description as comment. It is registered with add
     * before being returned, so findChangeSet finds it on later events.
     */
    private PerforceChangeSet createChangeSet(IP4Changelist p4change) {
        PerforceChangeSet set = new PerforceChangeSet(
                this,
                p4change.getId(),
                p4change.getName(),
                p4change.getDescription());
        add(set);

        return set;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.team.internal.core.subscribers.SubscriberChangeSetManager#dispose()
     */
    @Override
    public void dispose() {
        // The listener is removed before the inherited disposal, so no more Perforce events reach
        // this manager afterwards.
        P4Workspace.getWorkspace().removeListener(this);
        super.dispose();
    }

    /**
     * Registers the listener during construction, so events can arrive as soon as the constructor
     * returns.
     */
    public PerforceChangeSetManager(
            PerforceWorkspaceSubscriber subscriber,
            ActiveChangeSet defaultChangeset) {
        super(
                subscriber);
        this.myDefaultSet = defaultChangeset;
        // Register Perforce change event listener
        P4Workspace.getWorkspace().addListener(this);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.team.internal.core.subscribers.SubscriberChangeSetManager
     * #initializeSets()
     */
    @Override
    protected void initializeSets() {
        // Does not fill sets directly. It schedules a job whose warmup refresh is expected to
        // bring Perforce events that populate them. SafeRunnable handles any exception thrown
        // while creating or scheduling the job.
        SafeRunnable.run(new SafeRunnable() {

            public void run() throws Exception {
                // Create a job to refresh the subscriber
                Job refresh = new Job(
                        Messages.getString("PerforceChangeSetManager.refreshing_job_name")) { //$NON-NLS-1$

                    protected IStatus run(IProgressMonitor monitor) {
                        Debug.TimestampMarker initMarker = Debug.getInstance().createMarker(
                                "jetbrains.teamcity.core/perfomance/vcs",
                                getClass().getSimpleName() +
                                        ".initializeSets()");
                        try {
                            // Runs warmup as one workspace operation under the manager's rule,
                            // with AVOID_UPDATE asking the workspace to defer resource
                            // notifications.
                            ResourcesPlugin.getWorkspace().run(new IWorkspaceRunnable() {

                                public void run(IProgressMonitor monitor) throws CoreException {
                                    warmup(monitor);
                                }
                            }, getRule(),
                                    IWorkspace.AVOID_UPDATE,
                                    monitor);
                        } catch (CoreException e) {
                            // A CoreException becomes the job's result status; the finally block
                            // still reports the timing marker.
                            return e.getStatus();
                        } finally {
                            initMarker.report(MessageFormat.format(
                                    "Summary",
                                    ""));
                        }
                        return Status.OK_STATUS;
                    }

                    /*
                     * (non-Javadoc)
                     * 
                     * @see org.eclipse.core.runtime.jobs.Job#belongsTo(
                     * java.lang.Object)
                     */
                    @Override
                    public boolean belongsTo(
                            Object family) {
                        // Places the job in the synchronize operation family, so family-based job
                        // queries treat it as a synchronize operation.
                        if (ISynchronizeManager.FAMILY_SYNCHRONIZE_OPERATION.equals(family)) {
                            return true;
                        }
                        return super.belongsTo(family);
                    }
                };
                refresh.schedule();
            }
        });
    }

    /**
     * Look for a Perforce pending changelist with the specified id.
     * 
     * @param id
     * 
     * @return an instance.
     */
    protected IP4PendingChangelist findPendingChangelist(long id) {
        IP4Connection[] connections = P4Workspace.getWorkspace().getConnections();
        for (IP4Connection connection : connections) {
            IP4PendingChangelist[] changelists = connection.getCachedPendingChangelists();
            for (IP4Changelist p4list : changelists) {
                if ((p4list instanceof IP4PendingChangelist)) {
                    if (id == p4list.getId()) {
                        return (IP4PendingChangelist) p4list;
                    }
                }
            }
        }

        // Nothing found
        return null;
    }

    /**
     * Refreshes the subscriber roots.
     * 
     * @param monitor an instance.
     * @throws CoreException
     */
    protected void warmup(IProgressMonitor monitor) throws CoreException {
        // Refreshes every subscriber root to infinite depth, reporting progress on the given
        // monitor.
        IResource[] roots = getSubscriber().roots();
        Debug.getInstance().log(
                "jetbrains.teamcity.core/debug/vcs/detail",
                String.format(
                        "%s: Refreshing \"%s\"",
                        getSubscriber().getName(),
                        Arrays.toString(roots)));
        getSubscriber().refresh(
                roots,
                IResource.DEPTH_INFINITE,
                monitor);
    }

    /**
     * Supplies the files that updateChangeSet maps to workspace resources; being protected, a
     * subclass can change that source.
     */
    protected IP4File[] getPerforceFiles(IP4Changelist p4change) {
        return p4change.getFiles();
    }
}
