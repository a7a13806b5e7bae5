/* Stand-in for Perforce's Eclipse plug-in (see com.perforce.team.core.PerforceProviderPlugin). */
package com.perforce.team.core.p4java;

import java.io.InputStream;

import org.eclipse.core.resources.IFile;

public interface IP4File extends IP4Resource {

    int getHaveRevision();

    int getHeadRevision();

    /** The pending changelist the file is open in, or null. */
    IP4Changelist getChangelist();

    String getLocalPath();

    IFile getLocalFileForLocation();

    boolean isOpened();

    /** Opens the file for edit in the default changelist. */
    void edit();

    /** The content of a depot revision, or null when there is none. */
    InputStream getRemoteContents(int revision);
}
