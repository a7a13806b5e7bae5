/*
 * Checks PerforceWorkspaceSubscriber against the working depot. It covers what PerforceSyncInfo
 * reports for opened files, and which files collectOutOfSync counts as outgoing before and after a
 * submit or a restored deletion. It also covers which resources are supervised, the URI given for
 * a resource, and that revert brings back the have revision's content. Each test gets a fresh
 * provider and subscriber from field initializers, which @After disposes. The outgoing helper
 * reduces the out-of-sync set to sorted file names so that results compare as plain sets.
 */
package jetbrains.teamcity.vcs.p4.v2008_2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import com.perforce.team.core.p4java.IP4File;
import com.perforce.team.core.p4java.IP4PendingChangelist;

import jetbrains.teamcity.headless.Depot;
import jetbrains.teamcity.headless.EclipseRunner;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.team.core.synchronize.SyncInfoSet;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EclipseRunner.class)
public class PerforceWorkspaceSubscriberTest {

    private final P4RemoterunProvider provider = new P4RemoterunProvider();

    private final PerforceWorkspaceSubscriber subscriber = provider.getSubscriber();

    @After
    public void dispose() {
        provider.dispose();
    }

    /**
     * Collects at infinite depth under the project; a TreeSet keeps names sorted and drops
     * duplicates.
     */
    private Set<String> outgoing(IProject project) {
        SyncInfoSet set = new SyncInfoSet();
        subscriber.collectOutOfSync(new IResource[] {project}, IResource.DEPTH_INFINITE, set, new NullProgressMonitor());
        Set<String> names = new TreeSet<String>();
        for (IResource resource : set.getResources()) {
            names.add(resource.getName());
        }
        return names;
    }

    @Test
    public void syncInfoNamesRemoteIdHaveRevisionAndChangelist() throws Exception {
        IProject project = Depot.project("syncinfo", "a.txt", "a", "b.txt", "b", "c.txt", "c");
        // The description has blanks around it and two lines. The expected label below is "Fix the
        // parser\nfor good": trimmed at both ends, with the line break kept.
        Depot.edit(project.getFile("a.txt"), Depot.connection().createChangelist("  Fix the parser\nfor good "), "a2");
        Depot.edit(project.getFile("b.txt"), null, "b2");
        IP4PendingChangelist undescribed = Depot.connection().createChangelist("");
        Depot.edit(project.getFile("c.txt"), undescribed, "c2");

        PerforceSyncInfo a = (PerforceSyncInfo) subscriber.getSyncInfo(project.getFile("a.txt"));
        // The remote id is the connection address put in front of the depot path: "localhost:1666"
        // plus "//depot/syncinfo/a.txt".
        assertEquals("localhost:1666//depot/syncinfo/a.txt", a.getRemoteID());
        // "1" is the have revision the edited file was synced to when the project was created.
        assertEquals("1", a.getRevision());
        assertEquals("Fix the parser\nfor good", a.getChangelist());
        // A file in the default changelist is labelled "<Default>", and one in a numbered
        // changelist with an empty description is labelled "Change " plus its id.
        assertEquals("<Default>", ((PerforceSyncInfo) subscriber.getSyncInfo(project.getFile("b.txt"))).getChangelist());
        assertEquals("Change " + undescribed.getId(), ((PerforceSyncInfo) subscriber.getSyncInfo(project.getFile("c.txt"))).getChangelist());
    }

    @Test
    public void outOfSyncHoldsOutgoingChangesAndForgetsSubmittedOrRestoredDeletions() throws Exception {
        IProject project = Depot.project("outgoing", "edited.txt", "e", "deleted.txt", "d", "restored.txt", "r", "incoming.txt", "i");
        Depot.edit(project.getFile("edited.txt"), Depot.connection().createChangelist("edit"), "e2");
        IP4File deleted = Depot.connection().delete(project.getFile("deleted.txt"));
        Depot.connection().delete(project.getFile("restored.txt"));
        IFile incoming = project.getFile("incoming.txt");
        // Writes revision 2 straight into the depot folder, a change the client has not synced.
        // incoming.txt is therefore incoming and must not count as outgoing.
        Files.writeString(new File(Depot.connection().getDepotFolder(incoming), "2").toPath(), "i2");
        subscriber.refresh(new IResource[] {project}, IResource.DEPTH_INFINITE, new NullProgressMonitor());
        assertEquals(Set.of("edited.txt", "deleted.txt", "restored.txt"), outgoing(project));

        // Index 0 is the default changelist, where both deletions were opened; only deleted.txt is
        // submitted.
        Depot.connection().getCachedPendingChangelists()[0].submit("delete", new IP4File[] {deleted});
        // restored.txt gets its old content back on disk while still open for delete. After the
        // refresh it is expected to leave the outgoing set, just as the submitted deletion does.
        Depot.write(project.getFile("restored.txt"), "r");
        subscriber.refresh(new IResource[] {project}, IResource.DEPTH_INFINITE, new NullProgressMonitor());
        assertEquals(Set.of("edited.txt"), outgoing(project));
    }

    @Test
    public void derivedAndIgnoredResourcesAreNotSupervised() throws Exception {
        // .p4ignore names ignored.txt, while kept.txt, derived.txt and ignored.txt itself are
        // created empty.
        IProject project = Depot.project("supervised", ".p4ignore", "ignored.txt", "ignored.txt", "", "kept.txt", "", "derived.txt", "");
        project.getFile("derived.txt").setDerived(true, null);
        assertTrue(subscriber.isSupervised(project.getFile("kept.txt")));
        assertFalse(subscriber.isSupervised(project.getFile("ignored.txt")));
        assertFalse(subscriber.isSupervised(project.getFile("derived.txt")));
    }

    @Test
    public void resourceUriIsTheRemoteIdOfFilesPerforceKnows() throws Exception {
        IProject project = Depot.project("uri", "known.txt", "k");
        // unknown.txt exists only on disk with no depot revision, so Perforce does not know it and
        // its URI is expected to be null.
        Depot.write(project.getFile("unknown.txt"), "u");
        assertEquals("localhost:1666//depot/uri/known.txt", subscriber.getResourceURI(project.getFile("known.txt"), new NullProgressMonitor()));
        assertNull(subscriber.getResourceURI(project.getFile("unknown.txt"), new NullProgressMonitor()));
    }

    @Test
    public void revertPutsTheHaveRevisionBack() throws Exception {
        IFile file = Depot.project("revert", "a.txt", "first").getFile("a.txt");
        // The edit goes to the default changelist. Revert must restore "first", the content of
        // have revision 1.
        Depot.edit(file, null, "second");
        subscriber.revert(List.of(file), new NullProgressMonitor());
        assertEquals("first", new String(file.getContents().readAllBytes()));
    }
}
