/*
 * Read-only view of a recorded session. Each path is the key for getVersion and getResource, and
 * toPaths gives the same paths as an array.
 */
package jetbrains.teamcity.core.remote;

import java.io.File;
import java.util.Collection;

import org.eclipse.core.resources.IResource;

/**
 * What a remote run recorded: the changed files by canonical local path, their revisions, the
 * comment and the session file holding the patch.
 */
public interface IRemoteRunSessionData {

    Collection<String> getPaths();

    String[] toPaths();

    IResource getResource(String path);

    File getFile();

    String getVersion(String path);

    String getComment();
}
