/*
 * Checks that PerforceChangeSetManager mirrors Perforce's numbered pending changelists as change
 * sets. Each changelist with files becomes a set titled with the changelist name and commented
 * with its description. Files opened in the default changelist go to the caller's default set.
 * Sets follow reopen and description-change events. The provider, the caller and its "Default" set
 * are fields that JUnit builds anew for each test method and that @After disposes.
 * initializedManager waits for the synchronize job family, so the sets also cover files opened
 * before the manager existed.
 */
package jetbrains.teamcity.vcs.p4.v2008_2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.perforce.team.core.p4java.IP4Changelist;
import com.perforce.team.core.p4java.IP4File;
import com.perforce.team.core.p4java.IP4PendingChangelist;
import com.perforce.team.core.p4java.P4Event;
import com.perforce.team.core.p4java.P4Workspace;
import com.perforce.team.core.p4java.synchronize.PerforceSubscriber;

import jetbrains.teamcity.headless.Depot;
import jetbrains.teamcity.headless.EclipseRunner;
import jetbrains.teamcity.vcs.p4.v2008_2.PerforceChangeSetManager.PerforceChangeSet;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.team.core.diff.IDiff;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSet;
import org.eclipse.team.internal.core.subscribers.ChangeSet;
import org.eclipse.team.internal.core.subscribers.SubscriberChangeSetManager;
import org.eclipse.team.ui.synchronize.ISynchronizeManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EclipseRunner.class)
public class PerforceChangeSetManagerTest {

    /**
     * Field initializers run in order, so the caller is built on this provider's subscriber and
     * the default set comes from that caller.
     */
    private final P4RemoterunProvider provider = new P4RemoterunProvider();

    private final SubscriberChangeSetManager caller = new SubscriberChangeSetManager(provider.getSubscriber());

    private final ActiveChangeSet defaultSet = caller.createSet("Default", new IDiff[0]);

    @After
    public void dispose() {
        provider.dispose();
        caller.dispose();
    }

    /**
     * The cast is needed because createChangeSetManager returns an ActiveChangeSetManager. getSets
     * followed by the join lets running synchronize jobs finish before the caller inspects the
     * sets.
     */
    private PerforceChangeSetManager initializedManager() throws InterruptedException {
        PerforceChangeSetManager manager = (PerforceChangeSetManager) provider.createChangeSetManager(defaultSet);
        manager.getSets();
        Job.getJobManager().join(ISynchronizeManager.FAMILY_SYNCHRONIZE_OPERATION, null);
        return manager;
    }

    /**
     * Matches sets by changelist number and returns null when no PerforceChangeSet stands for the
     * changelist, for example an empty one.
     */
    private static PerforceChangeSet find(PerforceChangeSetManager manager, IP4Changelist changelist) {
        for (ChangeSet set : manager.getSets()) {
            if (set instanceof PerforceChangeSet && ((PerforceChangeSet) set).getId() == changelist.getId()) {
                return (PerforceChangeSet) set;
            }
        }
        return null;
    }

    @Test
    public void changeSetsFollowPendingChangelists() throws Exception {
        PerforceChangeSetManager manager = initializedManager();
        // Arguments after the project name are file name and content pairs: three files holding
        // "a", "b" and "c".
        IProject project = Depot.project("changesets", "a.txt", "a", "b.txt", "b", "c.txt", "c");
        IP4PendingChangelist first = Depot.connection().createChangelist("First\nin detail");
        IP4PendingChangelist second = Depot.connection().createChangelist("Second");
        IP4PendingChangelist empty = Depot.connection().createChangelist("Empty");
        IP4File a = Depot.edit(project.getFile("a.txt"), first, "a2");
        Depot.edit(project.getFile("b.txt"), second, "b2");
        // A null changelist edits the file in the default changelist, so c.txt is expected in the
        // caller's default set rather than in a set of its own.
        Depot.edit(project.getFile("c.txt"), null, "c2");
        // Refreshes the Perforce subscriber over the whole project before the sets are read.
        PerforceSubscriber.getSubscriber().refresh(new IResource[] {project}, IResource.DEPTH_INFINITE, null);

        PerforceChangeSet firstSet = find(manager, first);
        // The title is the changelist name, while the comment keeps the full two-line description.
        assertEquals(first.getName(), firstSet.getTitle());
        assertEquals("First\nin detail", firstSet.getComment());
        assertArrayEquals(new IResource[] {project.getFile("a.txt")}, firstSet.getResources());
        assertArrayEquals(new IResource[] {project.getFile("b.txt")}, find(manager, second).getResources());
        assertTrue(defaultSet.contains(project.getFile("c.txt")));
        // The changelist without files gets no set, and the lookup of id -1 below finds no pending
        // changelist.
        assertNull(find(manager, empty));
        assertSame(second, manager.findPendingChangelist(second.getId()));
        assertNull(manager.findPendingChangelist(-1));

        // After a.txt moves into second, second must hold both files. first may either be dropped
        // or merely lose a.txt; both are accepted.
        Depot.connection().reopen(a, second);
        assertEquals(2, find(manager, second).getResources().length);
        assertTrue(find(manager, first) == null || !find(manager, first).contains(project.getFile("a.txt")));
        // The CHANGED event carries a Redescribed wrapper with second's id but new text, so the
        // set found by that id must take its comment from the changelist in the event.
        P4Workspace.getWorkspace().notifyListeners(new P4Event(P4Event.EventType.CHANGED, new Redescribed(second, "Second, reworded")));
        assertEquals("Second, reworded", find(manager, second).getComment());
    }

    @Test
    public void initializationFillsSetsWithFilesOpenedBefore() throws Exception {
        IProject project = Depot.project("initial", "a.txt", "a");
        IP4PendingChangelist changelist = Depot.connection().createChangelist("Opened before");
        Depot.edit(project.getFile("a.txt"), changelist, "a2");
        // The file is opened before the manager exists, so only the initial fill in
        // initializedManager can place it in the set.
        assertTrue(find(initializedManager(), changelist).contains(project.getFile("a.txt")));
    }

    /** The same changelist after its description was edited. */
    private static class Redescribed implements IP4Changelist {

        private final IP4Changelist myChangelist;

        private final String myDescription;

        Redescribed(IP4Changelist changelist, String description) {
            myChangelist = changelist;
            myDescription = description;
        }

        public int getId() {
            return myChangelist.getId();
        }

        public String getName() {
            return myChangelist.getName();
        }

        public String getDescription() {
            return myDescription;
        }

        /**
         * Returns the whole description; the one used here is a single line, so it equals the
         * first line.
         */
        public String getShortDescription() {
            return myDescription;
        }

        /**
         * Always false, since the wrapped changelists here are numbered ones.
         */
        public boolean isDefault() {
            return false;
        }

        public IP4File[] getFiles() {
            return myChangelist.getFiles();
        }
    }
}
