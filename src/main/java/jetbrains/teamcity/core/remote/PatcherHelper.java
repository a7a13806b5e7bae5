/*
 * Builds a LocalPatcher over a session's zip file, resolving entry names against a base folder;
 * the caller owns the patcher and must close it.
 */
package jetbrains.teamcity.core.remote;

import java.io.File;
import java.io.IOException;

public class PatcherHelper {

    /**
     * A patcher for the session's patch; its paths are taken relative to base.
     */
    public static LocalPatcher createPatcher(File base, IRemoteRunSessionData session) throws IOException {
        return new LocalPatcher(base, session.getFile());
    }
}
