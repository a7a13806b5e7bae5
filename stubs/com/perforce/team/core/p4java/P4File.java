/* Stand-in for Perforce's Eclipse plug-in (see com.perforce.team.core.PerforceProviderPlugin). */
package com.perforce.team.core.p4java;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.eclipse.core.resources.IFile;

public class P4File implements IP4File {

    private final P4Connection connection;

    final IFile local;

    volatile int have;

    volatile P4PendingChangelist changelist;

    P4File(P4Connection connection, IFile local) {
        this.connection = connection;
        this.local = local;
    }

    public IP4Connection getConnection() {
        return connection;
    }

    public String getRemotePath() {
        return connection.getDepotPath(local);
    }

    public String getLocalPath() {
        return local.getLocation().toOSString();
    }

    public IFile getLocalFileForLocation() {
        return local;
    }

    public int getHaveRevision() {
        return have;
    }

    /**
     * Head is the highest revision file in a local depot folder, deletions included, or 0 when
     * none; Perforce's plug-in asks the server.
     */
    public int getHeadRevision() {
        int head = 0;
        String[] revisions = connection.getDepotFolder(local).list();
        for (String revision : revisions == null ? new String[0] : revisions) {
            head = Math.max(head, Integer.parseInt(revision.replace(P4Connection.DELETED, "")));
        }
        return head;
    }

    /** Whether that revision is a deletion. */
    public boolean isDeleted(int revision) {
        return new File(connection.getDepotFolder(local), revision + P4Connection.DELETED).exists();
    }

    public IP4Changelist getChangelist() {
        return changelist;
    }

    public boolean isOpened() {
        return changelist != null;
    }

    public void edit() {
        connection.open(this);
    }

    /**
     * Also read from that folder; a missing revision gives null.
     */
    public InputStream getRemoteContents(int revision) {
        try {
            return new FileInputStream(new File(connection.getDepotFolder(local), String.valueOf(revision)));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return getRemotePath();
    }
}
