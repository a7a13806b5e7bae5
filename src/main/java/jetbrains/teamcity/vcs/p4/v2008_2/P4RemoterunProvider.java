/*
 * Decides at construction whether the installed Perforce plugin's bundle version lies strictly
 * between 2008.1.0 and 2009.2.0, and records the outcome in the active flag. Any failure during
 * that check is logged and leaves the provider inactive. While active, the subscriber and the
 * change set manager are created lazily on first request and then reused. The manager is built on
 * the same subscriber that getSubscriber hands out. dispose releases whichever of the two was
 * created.
 */
package jetbrains.teamcity.vcs.p4.v2008_2;

import com.perforce.team.core.PerforceProviderPlugin;

import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.core.remote.IRemoteRunProvider;

import org.eclipse.team.internal.core.subscribers.ActiveChangeSet;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSetManager;
import org.jetbrains.annotations.NotNull;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

/**
 * Provide TeamCity oriented versions of P4 subscriber services.
 */
public class P4RemoterunProvider implements IRemoteRunProvider {

    protected PerforceWorkspaceSubscriber mySubscriber;

    protected PerforceChangeSetManager myChangesetManager;

    private boolean active;

    /**
     * Performs no version check, so active stays false; the parameter is never read.
     */
    protected P4RemoterunProvider(final boolean dummy){    }
    
    public P4RemoterunProvider() {
        // Exit silently if the current Perforce version cannot be served
        try {
            Bundle bundle = PerforceProviderPlugin.getPlugin().getBundle();
            Version version = Util.getBundleVersion(bundle);
            Version lowest = new Version(2008, 1, 0);
            Version highest = new Version(2009, 2, 0);
            // Both bounds are exclusive: 2008.2.0 passes, while 2008.1.0 and 2009.2.0 are both
            // rejected and only logged.
            if (
                    version.compareTo(lowest) > 0 && 
                    version.compareTo(highest) < 0) {
                active = true;
                Debug.getInstance().log(
                        "jetbrains.teamcity.core/debug/vcs/detail", 
                        String.format(
                                "Use %s for Perforce serving", 
                                getClass().getSimpleName()));
            } else {
                Debug.getInstance().log(
                        "jetbrains.teamcity.core/debug/vcs/detail", 
                        String.format(
                                "Perforce %s cannot be served by %s", 
                                bundle.toString(), 
                                getClass().getSimpleName()));
            }
        } catch (Throwable t) {
            // Catching Throwable also covers errors raised while reaching the Perforce plugin,
            // such as it being absent; the provider then stays inactive.
            Debug.getInstance().log(
                    "jetbrains.teamcity.core/debug/vcs/detail", 
                    t.getMessage());
        }
    }

    public boolean isActive() {
        return active;
    }

    public ActiveChangeSetManager createChangeSetManager(final ActiveChangeSet defaultChangeset) {
        // The manager is built once, so a defaultChangeset passed on any later call is ignored.
        // When inactive, nothing is built and the field, null or not, is returned.
        if (myChangesetManager == null && isActive()) {
            myChangesetManager = new PerforceChangeSetManager(
                    getSubscriber(),
                    defaultChangeset);
        }
        return myChangesetManager;
    }

    /**
     * The fields are not cleared, so after dispose both getters return the same disposed
     * instances.
     */
    public void dispose() {
        if (myChangesetManager != null) {
            myChangesetManager.dispose();
        }
        if (mySubscriber != null) {
            mySubscriber.dispose();
        }
    }

    @NotNull
    public PerforceWorkspaceSubscriber getSubscriber() {
        // Creates the subscriber only while active and shares it with the change set manager.
        if (mySubscriber == null && isActive()) {
            mySubscriber = new PerforceWorkspaceSubscriber();
        }
        
        return mySubscriber;
    }

}
