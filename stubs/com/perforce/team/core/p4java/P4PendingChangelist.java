/* Stand-in for Perforce's Eclipse plug-in (see com.perforce.team.core.PerforceProviderPlugin). */
package com.perforce.team.core.p4java;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.CoreException;

public class P4PendingChangelist implements IP4PendingChangelist {

    private final P4Connection connection;

    private final int id;

    private final String description;

    final List<P4File> files = new CopyOnWriteArrayList<P4File>();

    P4PendingChangelist(P4Connection connection, int id, String description) {
        this.connection = connection;
        this.id = id;
        this.description = description;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return isDefault() ? "default" : String.valueOf(id);
    }

    public String getDescription() {
        return description;
    }

    public String getShortDescription() {
        return description.isBlank() ? null : description.trim().lines().findFirst().get();
    }

    public boolean isDefault() {
        return id == 0;
    }

    public IP4File[] getFiles() {
        return files.toArray(new IP4File[0]);
    }

    public void submit(String description, IP4File[] toSubmit) throws CoreException {
        connection.submit(this, description, toSubmit);
    }

    @Override
    public String toString() {
        return getName();
    }
}
