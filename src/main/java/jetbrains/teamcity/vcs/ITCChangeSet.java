/*
 * Binds an Eclipse active change set to a version control's numbered change list, with its date,
 * the manager that owns it, and whether the user created it.
 */
package jetbrains.teamcity.vcs;

import java.util.Date;

import org.eclipse.team.internal.core.subscribers.ActiveChangeSet;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSetManager;

/**
 * A change set bound to a version control's own change list.
 */
public interface ITCChangeSet {

    boolean isUserCreated();

    int getId();

    Date getDate();

    ActiveChangeSetManager getManager();

    ActiveChangeSet getChangeSet();
}
