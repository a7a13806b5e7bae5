/*
 * Version-control side of a remote run. prepare receives the outgoing changes before the run,
 * doDelayedCommit commits a recorded session after it, and revert undoes local changes to the
 * given resources. ValidationException is a subtype of TeamException, so callers can tell an
 * outdated session apart from other team failures by its type.
 */
package jetbrains.teamcity.vcs;

import java.util.Collection;

import jetbrains.teamcity.core.remote.IRemoteRunSessionData;
import jetbrains.teamcity.core.remote.ITCRemoterunContext;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.core.synchronize.SyncInfoTree;

/**
 * Commits the changes of a remote run once it passed, or reverts local changes.
 */
public interface ITCCommitter {

    /**
     * Thrown when the local state no longer matches what the remote run tested.
     */
    class ValidationException extends TeamException {

        private static final long serialVersionUID = 1L;

        public ValidationException(IStatus status) {
            super(status);
        }
    }

    void prepare(ITCRemoterunContext context, SyncInfoTree changes, IProgressMonitor monitor) throws TeamException;

    /**
     * The tests expect a ValidationException when a have revision has moved on or a path is not a
     * workspace file, and a plain TeamException when Perforce does not manage a file.
     */
    void doDelayedCommit(IRemoteRunSessionData sessionData, IProgressMonitor monitor) throws ValidationException, TeamException;

    void revert(Collection<IResource> resources, IProgressMonitor monitor) throws TeamException;
}
