/*
 * Identity of a file under version control: its remote id, its revision and that revision's date,
 * which may need a monitor to fetch and may be unknown.
 */
package jetbrains.teamcity.core.remote;

import java.util.Date;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A local resource as the version control knows it.
 */
public interface IRemoteResource {

    String getRemoteID();

    String getRevision();

    Date getRevisionDate(IProgressMonitor monitor);
}
