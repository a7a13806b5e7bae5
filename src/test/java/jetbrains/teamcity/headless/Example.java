/*
 * Demonstration run inside the headless Eclipse. It builds and submits a project from a folder,
 * edits every file into a new pending changelist, then drives the remote-run provider from
 * subscriber to commit. The printed lines show whether the provider is active, the change sets its
 * manager builds, each outgoing file's remote id, revision and changelist, and each file's have
 * revision after the commit.
 */
package jetbrains.teamcity.headless;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import com.perforce.team.core.p4java.IP4File;
import com.perforce.team.core.p4java.IP4PendingChangelist;
import com.perforce.team.core.p4java.P4Workspace;

import jetbrains.teamcity.core.remote.RemoteRunSessionData;
import jetbrains.teamcity.vcs.ITCSyncInfo;
import jetbrains.teamcity.vcs.p4.v2008_2.P4RemoterunProvider;
import jetbrains.teamcity.vcs.p4.v2008_2.PerforceWorkspaceSubscriber;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.team.core.diff.IDiff;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.core.synchronize.SyncInfoSet;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSet;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSetManager;
import org.eclipse.team.internal.core.subscribers.ChangeSet;
import org.eclipse.team.internal.core.subscribers.SubscriberChangeSetManager;
import org.eclipse.team.ui.synchronize.ISynchronizeManager;

/**
 * The start: puts a folder's files into a fresh depot and an Eclipse project, opens them for edit
 * in a new pending changelist described by the text and appends a line to each; then, as the
 * TeamCity plug-in does through P4RemoterunProvider, prints the change sets and the sync info,
 * commits a remote-run session of the outgoing changes and prints the new revisions.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // Takes exactly two arguments: the folder, and the text used both as the changelist
        // description and as the line appended to each file.
        if (args.length != 2) {
            System.out.println("usage: ./start <folder> <text>");
            return;
        }
        // Canonicalising gives "." a real last segment, so the project is named after the folder
        // itself.
        Path folder = new File(args[0]).getCanonicalFile().toPath();
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(folder.getFileName().toString());
        // create fails when a project of that name exists; the fresh workspace of each run avoids
        // this.
        project.create(null);
        project.open(null);
        List<IFile> files = new ArrayList<IFile>();
        try (Stream<Path> paths = Files.walk(folder)) {
            // Sorting gives a stable copy and print order, and try-with-resources closes the walk
            // stream.
            for (Path path : (Iterable<Path>) paths.filter(Files::isRegularFile).sorted()::iterator) {
                String name = folder.relativize(path).toString();
                // The copy goes into the project's folder on disk with intermediate folders
                // created; Files.copy throws if the target already exists.
                Path copy = project.getLocation().toFile().toPath().resolve(name);
                Files.createDirectories(copy.getParent());
                Files.copy(path, copy);
                files.add(project.getFile(name));
            }
        }
        // The files were written outside Eclipse, so a refresh turns them into workspace resources
        // before they are shared.
        project.refreshLocal(IResource.DEPTH_INFINITE, null);
        Depot.share(project);
        IP4PendingChangelist changelist = Depot.connection().createChangelist(args[1]);
        for (IFile file : files) {
            // A file holding "x\n" edited with the text "fix" becomes "x\nfix\n".
            Depot.edit(file, changelist, new String(file.getContents().readAllBytes()) + args[1] + "\n");
        }

        P4RemoterunProvider provider = new P4RemoterunProvider();
        System.out.println("Provider active: " + provider.isActive());
        PerforceWorkspaceSubscriber subscriber = provider.getSubscriber();
        SubscriberChangeSetManager caller = new SubscriberChangeSetManager(subscriber);
        // The Eclipse SubscriberChangeSetManager serves only to create the default set the
        // provider's manager is seeded with.
        ActiveChangeSetManager manager = provider.createChangeSetManager(caller.createSet("Default", new IDiff[0]));
        // The result is discarded. The sets are read again after the synchronize job family has
        // finished.
        manager.getSets();
        Job.getJobManager().join(ISynchronizeManager.FAMILY_SYNCHRONIZE_OPERATION, null);
        for (ChangeSet set : manager.getSets()) {
            // Each set is cast to ActiveChangeSet to print its comment.
            System.out.println("Change set \"" + set.getName() + "\" (" + ((ActiveChangeSet) set).getComment() + "): "
                    + Arrays.toString(set.getResources()));
        }

        SyncInfoSet outgoing = new SyncInfoSet();
        // Collects every out-of-sync resource under the project, at any depth.
        subscriber.collectOutOfSync(new IResource[] {project}, IResource.DEPTH_INFINITE, outgoing, new NullProgressMonitor());
        List<ITCSyncInfo> changes = new ArrayList<ITCSyncInfo>();
        for (SyncInfo info : outgoing.getSyncInfos()) {
            // Each sync info is used as an ITCSyncInfo, both to print its details and to build the
            // session.
            ITCSyncInfo change = (ITCSyncInfo) info;
            System.out.println(info.getLocal().getFullPath() + ": " + change.getRemoteID() + " revision " + change.getRevision()
                    + ", changelist \"" + change.getChangelist() + "\"");
            changes.add(change);
        }
        // The session zips the current contents and records the text as its comment;
        // doDelayedCommit then commits that session.
        subscriber.doDelayedCommit(new RemoteRunSessionData(File.createTempFile("session", ".zip"), args[1], changes), new NullProgressMonitor());
        for (IFile file : files) {
            IP4File p4file = (IP4File) P4Workspace.getWorkspace().getResource(file);
            // The have revisions, read after the commit, show what was submitted.
            System.out.println("Committed " + p4file.getRemotePath() + " revision " + p4file.getHaveRevision());
        }
        // The provider is disposed first, then the manager that was created before it.
        provider.dispose();
        caller.dispose();
    }
}
