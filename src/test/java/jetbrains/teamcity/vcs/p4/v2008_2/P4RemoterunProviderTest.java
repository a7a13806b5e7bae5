/*
 * Checks the life cycle of P4RemoterunProvider in a headless Eclipse. An active provider must hand
 * out one cached subscriber and one change-set manager, and the manager keeps the first default
 * set it was given. After dispose, that subscriber stops forwarding change events and that manager
 * stops following new changelists, while a second provider keeps working. A provider built with
 * the flag set to true reports itself inactive and returns null for both. EclipseRunner and Depot
 * supply the workspace and a working depot.
 */
package jetbrains.teamcity.vcs.p4.v2008_2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.perforce.team.core.p4java.IP4PendingChangelist;
import com.perforce.team.core.p4java.synchronize.PerforceSubscriber;

import jetbrains.teamcity.headless.Depot;
import jetbrains.teamcity.headless.EclipseRunner;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.team.core.diff.IDiff;
import org.eclipse.team.core.subscribers.ISubscriberChangeEvent;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSet;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSetManager;
import org.eclipse.team.internal.core.subscribers.ChangeSet;
import org.eclipse.team.internal.core.subscribers.SubscriberChangeSetManager;
import org.eclipse.team.ui.synchronize.ISynchronizeManager;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EclipseRunner.class)
public class P4RemoterunProviderTest {

    @Test
    public void activeProviderHandsOutOneSubscriberAndManagerAndDisposesThem() throws Exception {
        P4RemoterunProvider provider = new P4RemoterunProvider();
        assertTrue(provider.isActive());
        PerforceWorkspaceSubscriber subscriber = provider.getSubscriber();
        assertSame(subscriber, provider.getSubscriber());
        // A real SubscriberChangeSetManager over the same subscriber is used only to create the
        // ActiveChangeSet instances passed to the provider. It is disposed at the end.
        SubscriberChangeSetManager caller = new SubscriberChangeSetManager(subscriber);
        ActiveChangeSet defaultSet = caller.createSet("Default", new IDiff[0]);
        ActiveChangeSetManager manager = provider.createChangeSetManager(defaultSet);
        assertTrue(manager instanceof PerforceChangeSetManager);
        // A second call with a different set still returns the first manager, and the next
        // assertion shows that the first default set is kept.
        assertSame(manager, provider.createChangeSetManager(caller.createSet("Other", new IDiff[0])));
        assertSame(defaultSet, manager.getDefaultSet());
        // Calling getSets and then joining the synchronize job family lets any job of that family
        // finish before events and sets are checked.
        manager.getSets();
        Job.getJobManager().join(ISynchronizeManager.FAMILY_SYNCHRONIZE_OPERATION, null);

        List<ISubscriberChangeEvent> passedOn = new ArrayList<ISubscriberChangeEvent>();
        // Records every delta the subscriber forwards, so the assertions can tell whether it is
        // still listening.
        subscriber.addListener(deltas -> passedOn.addAll(Arrays.asList(deltas)));
        // Depot.project takes the project name and then file name and content pairs. Creating it
        // must already reach the listener while the provider is live.
        IFile file = Depot.project("provider", "a.txt", "one").getFile("a.txt");
        assertFalse(passedOn.isEmpty());
        // The second provider is the control: its listener must keep hearing events after the
        // first provider is disposed, so dispose must not stop other instances.
        P4RemoterunProvider other = new P4RemoterunProvider();
        List<ISubscriberChangeEvent> otherHeard = new ArrayList<ISubscriberChangeEvent>();
        other.getSubscriber().addListener(deltas -> otherHeard.addAll(Arrays.asList(deltas)));
        other.getSubscriber().roots();
        provider.dispose();
        // Clearing right after dispose means any event counted later arrived after dispose.
        passedOn.clear();

        // The file is reopened into a fresh numbered changelist, rewritten and refreshed, which
        // produces both a subscriber change and a new changelist the old manager could pick up.
        IP4PendingChangelist changelist = Depot.connection().createChangelist("after dispose");
        Depot.connection().reopen(Depot.connection().add(file), changelist);
        Depot.write(file, "two");
        PerforceSubscriber.getSubscriber().refresh(new IResource[] {file}, IResource.DEPTH_ZERO, new NullProgressMonitor());
        // No set of the disposed manager may stand for the changelist created after dispose; sets
        // are matched by changelist id.
        for (ChangeSet set : manager.getSets()) {
            assertFalse(set instanceof PerforceChangeSetManager.PerforceChangeSet
                    && ((PerforceChangeSetManager.PerforceChangeSet) set).getId() == changelist.getId());
        }
        assertEquals(0, passedOn.size());
        assertFalse(otherHeard.isEmpty());
        other.dispose();
        caller.dispose();
    }

    @Test
    public void dummyProviderIsInactiveAndServesNothing() {
        // The anonymous subclass passes true to the flag constructor, which gives the inactive
        // dummy provider checked below.
        P4RemoterunProvider provider = new P4RemoterunProvider(true) {
        };
        assertFalse(provider.isActive());
        assertNull(provider.getSubscriber());
        assertNull(provider.createChangeSetManager(null));
    }
}
