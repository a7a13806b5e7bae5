/*
 * Stand-in for the maker's server-side library type of this name: only the member the plug-in
 * calls, written from its callers.
 */
package jetbrains.buildServer.vcs.patches;

import java.io.IOException;

public interface Patcher {

    void applyPatch() throws IOException;
}
