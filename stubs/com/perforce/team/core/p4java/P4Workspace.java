/* Stand-in for Perforce's Eclipse plug-in (see com.perforce.team.core.PerforceProviderPlugin). */
package com.perforce.team.core.p4java;

import java.io.File;
import java.util.concurrent.CopyOnWriteArraySet;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;

/**
 * One connection, whose server address and depot folder come from the system properties p4.port
 * and p4.depot.
 */
public class P4Workspace {

    private static final P4Workspace workspace = new P4Workspace();

    private final CopyOnWriteArraySet<IP4Listener> listeners = new CopyOnWriteArraySet<IP4Listener>();

    private P4Connection connection;

    public static P4Workspace getWorkspace() {
        return workspace;
    }

    public void addListener(IP4Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(IP4Listener listener) {
        listeners.remove(listener);
    }

    public void notifyListeners(P4Event event) {
        for (IP4Listener listener : listeners) {
            listener.resoureChanged(event);
        }
    }

    public synchronized P4Connection getConnection() {
        if (connection == null) {
            connection = new P4Connection(System.getProperty("p4.port"), new File(System.getProperty("p4.depot")));
        }
        return connection;
    }

    public IP4Connection[] getConnections() {
        // Always holds just the one connection in this stub, whereas the plug-in returns every
        // Perforce server connection that has been set up.
        return new IP4Connection[] {getConnection()};
    }

    /** The file as Perforce knows it, or null. */
    public IP4Resource getResource(IResource resource) {
        return resource instanceof IFile ? getConnection().getFile((IFile) resource) : null;
    }
}
