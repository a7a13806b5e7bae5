/*
 * JUnit tests, run inside the headless Eclipse, of the Perforce subscriber's delayed commit of a
 * recorded session. Each test builds a project with a unique name through Depot, opens files for
 * edit, snapshots them into a session and commits it. The checks cover depot revisions, the
 * submitted changes and which files stay open. Refusal cases check the exact failure type, and
 * check that the tested file keeps its changelist, head revision 1 and content "a2".
 */
package jetbrains.teamcity.vcs.p4.v2008_2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.perforce.team.core.p4java.IP4File;
import com.perforce.team.core.p4java.IP4PendingChangelist;

import jetbrains.teamcity.core.remote.RemoteRunSessionData;
import jetbrains.teamcity.headless.Depot;
import jetbrains.teamcity.headless.EclipseRunner;
import jetbrains.teamcity.vcs.ITCCommitter.ValidationException;
import jetbrains.teamcity.vcs.ITCSyncInfo;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.core.synchronize.SyncInfoSet;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EclipseRunner.class)
public class DelayedCommitTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own provider and subscriber,
     * disposed after it.
     */
    private final P4RemoterunProvider provider = new P4RemoterunProvider();

    private final PerforceWorkspaceSubscriber subscriber = provider.getSubscriber();

    @After
    public void dispose() {
        provider.dispose();
    }

    /** A session of the project's outgoing changes and the extra ones. */
    private RemoteRunSessionData session(IProject project, ITCSyncInfo... extra) throws Exception {
        SyncInfoSet set = new SyncInfoSet();
        subscriber.collectOutOfSync(new IResource[] {project}, IResource.DEPTH_INFINITE, set, new NullProgressMonitor());
        // The extra changes come first, followed by the subscriber's out-of-sync infos.
        List<ITCSyncInfo> changes = new ArrayList<ITCSyncInfo>(Arrays.asList(extra));
        for (SyncInfo info : set.getSyncInfos()) {
            changes.add((ITCSyncInfo) info);
        }
        // The comment becomes the description of the submitted changes, which the first test looks
        // for in the depot.
        return new RemoteRunSessionData(File.createTempFile("session", ".zip"), "Tested change", changes);
    }

    /** A change of another version control's file. */
    private static ITCSyncInfo change(URI local) {
        // The dynamic proxy returns the URI from getLocalURI and "1" from every other method, so
        // only methods returning String or Object may be called on it.
        return (ITCSyncInfo) Proxy.newProxyInstance(ITCSyncInfo.class.getClassLoader(), new Class<?>[] {ITCSyncInfo.class},
                (proxy, method, args) -> method.getName().equals("getLocalURI") ? local : "1");
    }

    private static String read(IP4File file) throws Exception {
        return Files.readString(new File(file.getLocalPath()).toPath());
    }

    /** Commits the session, expecting the failure; then the file is still open in its changelist, unchanged. */
    private void assertRefused(RemoteRunSessionData session, Class<? extends TeamException> failure, IP4File untouched) throws Exception {
        // Read before the commit so that the same changelist object can be compared afterwards.
        IP4PendingChangelist changelist = (IP4PendingChangelist) untouched.getChangelist();
        try {
            subscriber.doDelayedCommit(session, new NullProgressMonitor());
            // Reached only when the commit did not throw.
            fail();
        } catch (TeamException e) {
            // Comparing classes requires the exact type, so a ValidationException fails a check
            // that expects a plain TeamException, and the other way round.
            assertSame(failure, e.getClass());
        }
        assertSame(changelist, untouched.getChangelist());
        // Head revision 1 means nothing of the tested file was submitted.
        assertEquals(1, untouched.getHeadRevision());
        assertEquals("a2", read(untouched));
    }

    @Test
    public void commitSubmitsEachChangelistWithTheSessionContentAndKeepsNewerEdits() throws Exception {
        // Three files at revision 1, edited into two changelists: a in First, b and c in Second.
        IProject project = Depot.project("commit", "a.txt", "a", "b.txt", "b", "c.txt", "c");
        IP4File a = Depot.edit(project.getFile("a.txt"), Depot.connection().createChangelist("First"), "a2");
        IP4PendingChangelist second = Depot.connection().createChangelist("Second");
        IP4File b = Depot.edit(project.getFile("b.txt"), second, "b2");
        IP4File c = Depot.edit(project.getFile("c.txt"), second, "c2");
        // The snapshot holds a2, b2 and c2.
        RemoteRunSessionData session = session(project);
        // Waits over a second so that the later write of c.txt falls after the moment the session
        // was made, even where file times have one-second resolution.
        Thread.sleep(1100);
        // c changes after the snapshot; the commit must submit c2 and leave c3 on disk.
        Depot.write(project.getFile("c.txt"), "c3");

        subscriber.doDelayedCommit(session, new NullProgressMonitor());

        // Revision 2 of each file holds the session content; c.txt#2 is "c2", not "c3".
        for (IP4File file : new IP4File[] {a, b, c}) {
            assertEquals(2, file.getHaveRevision());
            assertEquals(file.getLocalFileForLocation().getName().charAt(0) + "2", new String(file.getRemoteContents(2).readAllBytes()));
        }
        Set<Set<String>> changes = new HashSet<Set<String>>();
        // Each file under .changes holds one change as lines: the description, then the file
        // revisions. Filtering by description and by this project's depot path excludes changes
        // made by other tests.
        for (File change : new File(System.getProperty("p4.depot"), ".changes").listFiles()) {
            String text = Files.readString(change.toPath());
            if (text.startsWith("Tested change") && text.contains("//depot/commit/")) {
                changes.add(Set.of(text.split("\n")));
            }
        }
        // One submitted change per original changelist: a on its own, and b with c.
        assertEquals(Set.of(Set.of("Tested change", "//depot/commit/a.txt#2"),
                Set.of("Tested change", "//depot/commit/b.txt#2", "//depot/commit/c.txt#2")), changes);
        // a and b are no longer open; c stays open because of the edit made after the session.
        assertFalse(a.isOpened() || b.isOpened());
        assertTrue(c.isOpened());
        assertEquals("c3", read(c));
    }

    @Test
    public void commitIsRefusedWhenTheHaveRevisionMovedOn() throws Exception {
        IProject project = Depot.project("conflict", "a.txt", "a", "b.txt", "b");
        // Only a is in the tested changelist; b's edit goes into a separate one.
        IP4File a = Depot.edit(project.getFile("a.txt"), Depot.connection().createChangelist("Tested"), "a2");
        IP4PendingChangelist meanwhile = Depot.connection().createChangelist("Meanwhile");
        IP4File b = Depot.edit(project.getFile("b.txt"), meanwhile, "b2");
        RemoteRunSessionData session = session(project);
        // Submitting b after the snapshot moves its have revision to 2, while the session recorded
        // 1.
        meanwhile.submit("Meanwhile", new IP4File[] {b});
        assertRefused(session, ValidationException.class, a);
    }

    @Test
    public void commitIsRefusedForPathsThatAreNoWorkspaceFile() throws Exception {
        IProject project = Depot.project("nofile", "a.txt", "a");
        IP4File a = Depot.edit(project.getFile("a.txt"), Depot.connection().createChangelist("Tested"), "a2");
        // A temp file outside every project has no workspace file at its path.
        File outside = File.createTempFile("outside", ".txt");
        // The proxy gives this extra change revision "1".
        assertRefused(session(project, change(outside.toURI())), ValidationException.class, a);
    }

    @Test
    public void commitIsRefusedForFilesPerforceDoesNotSupervise() throws Exception {
        IProject project = Depot.project("tosupervise", "a.txt", "a");
        IP4File a = Depot.edit(project.getFile("a.txt"), Depot.connection().createChangelist("Tested"), "a2");
        IProject other = ResourcesPlugin.getWorkspace().getRoot().getProject("unsupervised");
        IProjectDescription description = ResourcesPlugin.getWorkspace().newProjectDescription("unsupervised");
        // The project lives in a temp folder of its own rather than under the client root, so
        // Perforce does not manage its files.
        description.setLocation(new Path(Files.createTempDirectory("unsupervised").toString()));
        other.create(description, null);
        other.open(null);
        Depot.write(other.getFile("o.txt"), "o");
        // Here the failure is a plain TeamException rather than a ValidationException.
        assertRefused(session(project, change(other.getFile("o.txt").getLocationURI())), TeamException.class, a);
    }
}
