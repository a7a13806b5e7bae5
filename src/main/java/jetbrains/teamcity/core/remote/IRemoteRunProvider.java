/*
 * Contract for a version control plug-in that takes part in remote runs. It tells whether the
 * plug-in is active, gives its team subscriber, builds a change-set manager seeded with a default
 * set, and releases its resources on dispose.
 */
package jetbrains.teamcity.core.remote;

import org.eclipse.team.core.subscribers.Subscriber;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSet;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSetManager;

/**
 * Serves one version control's subscriber and change sets for remote runs.
 */
public interface IRemoteRunProvider {

    boolean isActive();

    Subscriber getSubscriber();

    ActiveChangeSetManager createChangeSetManager(ActiveChangeSet defaultChangeset);

    void dispose();
}
