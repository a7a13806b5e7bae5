/*
 * Extends a remote resource with what a remote run needs: the matching RemoteResource, whether the
 * file was copied, its change list name and the local file's URI.
 */
package jetbrains.teamcity.vcs;

import java.net.URI;

import jetbrains.teamcity.core.remote.IRemoteResource;
import jetbrains.teamcity.core.remote.RemoteResource;

/**
 * Sync info of a resource as a remote run sees it.
 */
public interface ITCSyncInfo extends IRemoteResource {

    RemoteResource getRemoteResource();

    boolean isCopied();

    String getChangelist();

    URI getLocalURI();
}
