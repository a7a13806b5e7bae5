/*
 * Adapts the Perforce team provider's native subscriber to the TeamCity plugin's commit and revert
 * operations. It delegates most queries to the native subscriber, but wraps its sync infos and
 * narrows which resources count as supervised. Outgoing deletions seen by getSyncInfo are cached
 * per parent folder in a static map, merged back into collectOutOfSync results, and dropped again
 * when native change events show the file is in sync or has no sync info; all three paths lock
 * that map. The native subscriber is fetched lazily, and on that first fetch this instance
 * registers as its listener and then forwards its change events. A delayed commit refreshes the
 * session's files, checks their have revisions against the session, opens them for edit, applies
 * the session patch, submits per pending changelist and finally undoes the patch.
 */
package jetbrains.teamcity.vcs.p4.v2008_2;

import com.perforce.team.core.PerforceProviderPlugin;
import com.perforce.team.core.p4java.IP4Changelist;
import com.perforce.team.core.p4java.IP4File;
import com.perforce.team.core.p4java.IP4PendingChangelist;
import com.perforce.team.core.p4java.IP4Resource;
import com.perforce.team.core.p4java.P4Workspace;
import com.perforce.team.core.p4java.synchronize.PerforceSubscriber;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import jetbrains.buildServer.util.FileUtil;
import jetbrains.buildServer.vcs.patches.Patcher;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.core.remote.IRemoteRunSessionData;
import jetbrains.teamcity.core.remote.ITCRemoterunContext;
import jetbrains.teamcity.core.remote.LocalPatcher;
import jetbrains.teamcity.core.remote.PatcherHelper;
import jetbrains.teamcity.vcs.ITCCommitter;
import jetbrains.teamcity.vcs.ITCSyncInfo;
import jetbrains.teamcity.vcs.p4.P4SyncInfo;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.core.subscribers.ISubscriberChangeEvent;
import org.eclipse.team.core.subscribers.ISubscriberChangeListener;
import org.eclipse.team.core.subscribers.Subscriber;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.core.synchronize.SyncInfoSet;
import org.eclipse.team.core.synchronize.SyncInfoTree;
import org.eclipse.team.core.variants.IResourceVariantComparator;
import org.jetbrains.annotations.NotNull;

/**
 * PerforceWorkspaceSubscriber wraps native Subscriber instance to extend it's
 * functionality. It also let's us to write less code later and have a common
 * functionality between LO and RO forcess where needed. e.g. for Revert
 * operation see {@link #revert(Collection, IProgressMonitor)}
 */
@SuppressWarnings({"UseOfObsoleteCollectionType"})
public class PerforceWorkspaceSubscriber extends Subscriber implements ITCCommitter, ISubscriberChangeListener {
  // Holds the instance that last fetched the native subscriber; dispose unregisters each instance
  // itself, since every instance that fetched it is a listener.
  private static PerforceWorkspaceSubscriber ourInstance;

  // Unregisters only when getNativeSubscriber has already run for this instance; before that no
  // listener was added.
  public void dispose() {
    if (myNativeSubscriber != null) {
      myNativeSubscriber.removeListener(this);
    }
  }

  // Null until the first getNativeSubscriber call, which sets it and registers this instance as a
  // listener.
  private PerforceSubscriber myNativeSubscriber;

  public String getName() {
    return Messages.getString("PerforceWorkspaceSubscriber.provider.name"); //$NON-NLS-1$
  }

  // Like every delegating method, this goes through getNativeSubscriber, so it may be the call
  // that triggers the lazy lookup and listener registration.
  public IResourceVariantComparator getResourceComparator() {
    return getNativeSubscriber().getResourceComparator();
  }

  // Prefers the remote ID carried by a TeamCity sync info. Otherwise it builds the ID from the
  // Perforce server address and depot path of the workspace resource. It returns null when the
  // workspace does not know the resource or either part is missing; the missing-part case is
  // logged.
  @SuppressWarnings({"ConstantConditions"})
  public String getResourceURI(@NotNull IResource local, @NotNull IProgressMonitor monitor) throws TeamException {
    // This syncInfo may be instance of PerforceSyncInfo (see below) in order
    // to support 'deleted' resources (under VCS)
    final SyncInfo syncInfo = getSyncInfo(local);

    if (syncInfo instanceof ITCSyncInfo) {
      return ((ITCSyncInfo) syncInfo).getRemoteID();
    }

    // Reached when getSyncInfo returned null or a sync info that is not an ITCSyncInfo, for
    // example for an unsupervised resource or one without native sync info.
    final IP4Resource p4Resource = P4Workspace.getWorkspace().getResource(local);
    if (p4Resource != null) {
      final String depotPath = p4Resource.getRemotePath();
      final String address = p4Resource.getConnection().getAddress();
      if (address != null && depotPath != null) {
        return P4SyncInfo.getId(address, depotPath);
      } else {
        Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs/detail", String.format("P4Resource(%s) is not initialized properly: address=%s depotPath=%s", local, address, depotPath));
      }
    }
    return null;
  }

  // Returns null for unsupervised resources and for resources without native sync info. Otherwise
  // it returns a new wrapper even if updating the deletion cache throws, because the result is
  // assigned in the finally block.
  public SyncInfo getSyncInfo(final IResource resource) throws TeamException {
    if (isSupervised(resource)) {
      // Ok, it's in VCS, it's under TC ?
      final SyncInfo syncInfo = getNativeSubscriber().getSyncInfo(resource);
      PerforceSyncInfo result = null;

      if (syncInfo != null) {
        // The cache is keyed by the resource's parent container, so collectOutOfSync can later
        // match whole folders by location.
        final IContainer parent = syncInfo.getLocal().getParent();
        final PerforceSyncInfo newSyncInfo = new PerforceSyncInfo(this, (com.perforce.team.core.p4java.synchronize.PerforceSyncInfo) syncInfo);
        try {
          synchronized (ourDeletedFiles) { //also used in #collectOutOfSync
            // Only outgoing deletions are cached. Any other kind reported for the resource, such
            // as in-sync after a revert, removes a matching wrapper from its parent's set, as
            // decided by the wrapper's equality.
            if ((syncInfo.getKind() & SyncInfo.DIRECTION_MASK) == SyncInfo.OUTGOING &&
                (syncInfo.getKind() & SyncInfo.CHANGE_MASK) == SyncInfo.DELETION) {
              HashSet<com.perforce.team.core.p4java.synchronize.PerforceSyncInfo> deletedFiles = ourDeletedFiles.get(parent);
              if (deletedFiles == null) {
                deletedFiles = new HashSet<com.perforce.team.core.p4java.synchronize.PerforceSyncInfo>();
                ourDeletedFiles.put(parent, deletedFiles);
              }
              deletedFiles.add(newSyncInfo);
            } else {
              final HashSet<com.perforce.team.core.p4java.synchronize.PerforceSyncInfo> deletedFiles = ourDeletedFiles.get(parent);
              if (deletedFiles != null) {
                deletedFiles.remove(newSyncInfo);
              }
            }
          }
        } catch (Throwable e) {
          Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs", e);
        } finally {
          result = newSyncInfo;
        }
      }
      return result;
    } else {
      return null;
    }
  }

  // Rejects null, derived, linked, team-private and Perforce-ignored resources before asking the
  // native subscriber, so getSyncInfo and members never pass these to native lookups.
  public boolean isSupervised(final IResource resource) throws TeamException {
    if (resource == null) {
      return false;
    }

    if (resource.isDerived() || resource.isLinked() || resource.isTeamPrivateMember()) {
      return false;
    }

    if(PerforceProviderPlugin.isIgnoredHint(resource)) {
      return false;
    }

    return getNativeSubscriber().isSupervised(resource);
  }

  // A null resources array means all native roots. After the standard collection, incoming nodes
  // are stripped, leaving outgoing and conflicting ones. Cached deletions are then added for every
  // cached folder located at or below one of the requested resources.
  @Override
  public void collectOutOfSync(IResource[] resources, int depth, SyncInfoSet set, IProgressMonitor monitor) {
    if (resources == null) { // We should care about root nodes only
      resources = roots();
    }
    super.collectOutOfSync(resources, depth, set, monitor);

    set.removeIncomingNodes();

    // beginInput and endInput batch the additions so the set's listeners see one combined change;
    // endInput sits in finally so the batch is closed even if merging throws.
    set.beginInput();
    try {
      // This code could be executed in an Eclipse UI thread,
      // we cannot call `update handler` here directly
      // also, we have to process all the 'deleted' nodes, otherwise subscriber
      // won't contain the deleted information and we won't be notified
      synchronized (ourDeletedFiles) { //also used in #getSyncInfo
        for (IResource resource : resources) {
          for (Map.Entry<IContainer, HashSet<com.perforce.team.core.p4java.synchronize.PerforceSyncInfo>> entry : ourDeletedFiles.entrySet()) {
            final IContainer container = entry.getKey();
            // Matches by file-system location prefix: a requested project at /ws/proj picks up
            // cached deletions from folders /ws/proj and /ws/proj/src, but not from /ws/other.
            if (resource.getLocation().isPrefixOf(container.getLocation())) {
              final HashSet<com.perforce.team.core.p4java.synchronize.PerforceSyncInfo> cachedSyncInfo = entry.getValue();
              final SyncInfoSet deletedSyncInfo = new SyncInfoSet(cachedSyncInfo.toArray(new SyncInfo[cachedSyncInfo.size()]));
              set.addAll(deletedSyncInfo);
            }
          }
        }
      }
    } catch (Throwable throwable) {
      Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs", throwable);
    } finally {
      set.endInput(monitor);
    }
  }

  // Returns an empty array for unsupervised resources. The set collapses duplicate native members,
  // so the order of the returned members is unspecified.
  @SuppressWarnings({"ConstantConditions"})
  public IResource[] members(@NotNull final IResource resource) throws TeamException {
    final HashSet<IResource> members = new HashSet<IResource>();

    if (isSupervised(resource)) {
      final IResource[] rawMembers = getNativeSubscriber().members(resource);
      members.addAll(Arrays.asList(rawMembers));
    }

    return members.toArray(new IResource[members.size()]);
  }

  // Delegates to the native subscriber and times the call; the report reads resources.length, so
  // the array must not be null here.
  public void refresh(final IResource[] resources, final int depth, final IProgressMonitor monitor) throws TeamException {
    final Debug.TimestampMarker fullMarker = Debug.getInstance().createMarker("jetbrains.teamcity.core/perfomance/vcs", getName() + ".refresh"); //NON-NLS
    getNativeSubscriber().refresh(resources, depth, monitor);
    fullMarker.report(MessageFormat.format("Summary for {0} resource(s)", resources.length)); //NON-NLS
  }

  // Static, so every instance shares one deletion cache; each access synchronizes on the map
  // itself. Keys are parent folders, and values are the wrappers of outgoing deletions inside
  // them.
  protected static final HashMap<IContainer, HashSet<com.perforce.team.core.p4java.synchronize.PerforceSyncInfo>> ourDeletedFiles = new HashMap<IContainer, HashSet<com.perforce.team.core.p4java.synchronize.PerforceSyncInfo>>();

  public IResource[] roots() {
    // We are not interested here in the 'deleted' (which are under VCS) files
    return getNativeSubscriber().roots();
  }

  // Fetches the native subscriber at most once per instance and registers this instance as its
  // listener at that point.
  protected PerforceSubscriber getNativeSubscriber() {
    if (myNativeSubscriber == null) {
      myNativeSubscriber = PerforceSubscriber.getSubscriber();
      myNativeSubscriber.addListener(this);
      ourInstance = this;
    }
    return myNativeSubscriber;
  }

  // For each changed resource whose native sync info is now null or in sync, removes at most one
  // cached deletion: the first wrapper whose local resource equals it, found in a cached folder
  // that contains it. A non-empty delta array is then forwarded to this subscriber's own
  // listeners, even if cache cleanup threw.
  public void subscriberResourceChanged(final ISubscriberChangeEvent[] deltas) {
    try {
      synchronized (ourDeletedFiles) { //also used in #getSyncInfo
        // Something has been changes in the native subscriber
        for (ISubscriberChangeEvent delta : deltas) {
          // We only care about removed files
          final IResource resource = delta.getResource();
          final SyncInfo nativeSyncInfo = getNativeSubscriber().getSyncInfo(resource);
          // If the file is removed from default changelist and from depot, remove it then from cache
          if (nativeSyncInfo == null || SyncInfo.isInSync(nativeSyncInfo.getKind())) {
            // The labelled break leaves the map iteration once the resource's entry is removed;
            // processing continues with the next delta.
            entries:
            for (Map.Entry<IContainer, HashSet<com.perforce.team.core.p4java.synchronize.PerforceSyncInfo>> entry : ourDeletedFiles.entrySet()) {
              if (entry.getKey().getLocation().isPrefixOf(resource.getLocation())) {
                for (Iterator<com.perforce.team.core.p4java.synchronize.PerforceSyncInfo> iterator = entry.getValue().iterator(); iterator.hasNext();) {
                  final com.perforce.team.core.p4java.synchronize.PerforceSyncInfo syncInfo = iterator.next();
                  if (syncInfo.getLocal().equals(resource)) {
                    iterator.remove();
                    break entries; //out of parent loop
                  }
                }
              }
            }
          }
        }
      }
    } catch (Throwable e) {
      Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs", e);
    }

    // Pass the deltas on to our own listeners
    if (deltas.length > 0) {
      fireTeamResourceChange(deltas);
    }
  }

  @Override
  public String toString() {
    return getName();
  }

  // ITCCommitter impl
  public void prepare(final ITCRemoterunContext context, final SyncInfoTree changes, final IProgressMonitor monitor) throws TeamException {
    // Nothing to be done here so far
  }

  // Progress units sum to 100: 40 for refresh, 10 for validation, 5 for patching, 40 for submit
  // and 5 for rollback. Cancellation is checked only between steps. A ValidationException from
  // refresh or validation propagates before any file is opened or patched.
  public void doDelayedCommit(final IRemoteRunSessionData sessionData, final IProgressMonitor monitor) throws ValidationException, TeamException {
    // 1. Refresh
    // 2. Validate: have revision must match the session's revision
    // 3. Apply patch
    // 4. Submit

    final Debug.TimestampMarker fullMarker = Debug.getInstance().createMarker("jetbrains.teamcity.core/perfomance/vcs", "PerforceWorkspaceSubscriber.doDelayedCommit"); //NON-NLS
    monitor.beginTask(null, 100);
    try {
      monitor.subTask(Messages.getString("PerforceWorkspaceSubscriber.synchronize.step.name"));
      // Maps every session path to a workspace file and refreshes those files, so the have
      // revisions read during validation reflect the current workspace state.
      final Collection<IFile> resources = doRefresh(sessionData, monitor);
      monitor.worked(40);
      if (monitor.isCanceled()) {
        return;
      }

      // Throws a TeamException if a session file is no longer under Perforce. Files whose sync
      // info has no IP4File are logged and left out of the commit.
      final IP4File[] perforceFiles = getPerforceFiles(resources);

      // Additional monitor.canceled checkpoint
      if (monitor.isCanceled()) {
        return;
      }

      final Debug.TimestampMarker validationMarker = fullMarker.createChild();
      monitor.subTask(Messages.getString("PerforceWorkspaceSubscriber.validating.step.name"));
      final IStatus validationStatus = validate(sessionData, perforceFiles, monitor);
      monitor.worked(10);
      validationMarker.report(MessageFormat.format("{0} validated for commit", resources.size()));
      // Any file with no session revision, a revision mismatch or a failed check aborts the commit
      // with the combined status.
      if (!validationStatus.isOK()) {
        throw new ValidationException(validationStatus);
      }

      LocalPatcher patcher = null;
      // Find files currently modified locally so that their content could be preserved after
      // perforce roll back
      final IP4File[] modified = getModified(sessionData, perforceFiles, monitor);
      try {
        if (monitor.isCanceled()) {
          return;
        }

        patcher = PatcherHelper.createPatcher(new File(""), sessionData); //NON-NLS

        // Open the repo files for modification
        monitor.subTask(Messages.getString("PerforceWorkspaceSubscriber.applypatch.step.name"));
        // Files not yet opened are opened for edit, which makes them writable before the patch
        // writes to them.
        doReopen(perforceFiles, monitor);
        patcher.applyPatch();
        monitor.worked(5);

        final Debug.TimestampMarker commitMarker = fullMarker.createChild();
        monitor.subTask(Messages.getString("PerforceWorkspaceSubscriber.submit.step.name"));
        doSubmit(sessionData, perforceFiles, monitor);
        monitor.worked(40);
        commitMarker.report(MessageFormat.format("{0} submitted", perforceFiles.length));
      } catch (Exception e) {
        // Errors from patching or submitting are wrapped in an ERROR TeamException; the finally
        // block below runs before it propagates.
        throw new TeamException(new Status(IStatus.ERROR, "jetbrains.teamcity.core", IStatus.ERROR, e.getMessage(), e));
      } finally {
        monitor.subTask(Messages.getString("PerforceWorkspaceSubscriber.rollbackpatch.step.name"));
        // Runs after success, failure or cancellation inside the inner block. It reopens the
        // locally modified files, then closes the patcher and applies its undo patch so the
        // workspace content returns to its pre-patch state. If cancellation happened before the
        // patcher was created, only the reopen runs.
        doReopen(modified, monitor);
        if (patcher != null) {
          patcher.close();
          try {
            final Patcher undoPatcher = patcher.createUndoPatcher();
            if (undoPatcher != null) {
              undoPatcher.applyPatch();
            }
          } catch (IOException e) {
            throw new TeamException(Util.createStatus(e));
          }
        }
        monitor.worked(5);
      }
    } finally {
      monitor.done();
      fullMarker.report(MessageFormat.format("Summary for {0}", sessionData.getPaths().size()));
    }
  }

  // Groups the files by pending changelist and submits each group with the session comment. The
  // grouping is a HashMap, so changelists are submitted in no fixed order, and a failing submit
  // stops the loop after earlier groups were already submitted.
  protected void doSubmit(final IRemoteRunSessionData sessionData, final IP4File[] p4files, final IProgressMonitor monitor) throws CoreException {
    final Map<IP4PendingChangelist, Collection<IP4File>> map = getChangeListMap(p4files);

    for (Map.Entry<IP4PendingChangelist, Collection<IP4File>> entry : map.entrySet()) {
      final IP4PendingChangelist changeList = entry.getKey();
      final Collection<IP4File> files = entry.getValue();
      final IP4File[] changeFiles = files.toArray(new IP4File[files.size()]);
      changeList.submit(sessionData.getComment(), changeFiles);
    }
  }

  // Opens every not-yet-opened file for edit, then refreshes just those files in the native
  // subscriber at depth zero so its state updates at once. An empty input opens nothing and
  // refreshes an empty array.
  protected void doReopen(final IP4File[] p4files, final IProgressMonitor monitor) {
    try {
      final ArrayList<IResource> resources = new ArrayList<IResource>(p4files.length);
      for (IP4File p4file : p4files) {
        if (!(p4file.isOpened())) {
          p4file.edit();
          resources.add(p4file.getLocalFileForLocation());
        }
      }
      // native subscriber might have issues if we do this from another thread
      SafeRunner.run(new SafeRunnable() {
        public void run() throws Exception {
          // Exceptions from this refresh are handled by SafeRunner and never reach the catch
          // below.
          getNativeSubscriber().refresh(resources.toArray(new IResource[resources.size()]), IResource.DEPTH_ZERO, monitor); //force immediate update
        }
      });
    } catch (Throwable e) {
      // in case we cannot set the files writable the usual way lets do it in a conventional way
      Activator.getDefault().getLog().log(Util.createStatus(e));
      // Fallback when opening for edit throws: every given file, including already opened ones, is
      // made writable directly.
      final ArrayList<IResource> resources = new ArrayList<IResource>(p4files.length);
      for (IP4File p4file : p4files) {
        resources.add(p4file.getLocalFileForLocation());
      }
      Util.setReadonly(resources, false, monitor);
    }
  }

  // Selects files whose on-disk modification time is later than the session file's. For example,
  // with the session file at 1000 ms, a file at 1500 ms is selected and one at exactly 1000 ms is
  // not. If the session file does not exist, lastModified returns 0, so any existing file counts
  // as modified.
  private IP4File[] getModified(final IRemoteRunSessionData sessionData, final IP4File[] perforceFiles, final IProgressMonitor monitor) {
    final ArrayList<IP4File> modified = new ArrayList<IP4File>();
    final long snapshotTimeStamp = sessionData.getFile().lastModified();
    for (IP4File p4file : perforceFiles) {
      final long currentTimeStamp = p4file.getLocalFileForLocation().getLocation().toFile().lastModified();
      if (currentTimeStamp > snapshotTimeStamp) {
        modified.add(p4file);
      }
    }

    return modified.toArray(new IP4File[modified.size()]);
  }

  // Groups files by their pending changelist, keeping input order within each group; a single file
  // outside a pending changelist fails the whole mapping.
  protected Map<IP4PendingChangelist, Collection<IP4File>> getChangeListMap(final IP4File[] perforceFiles) throws CoreException {
    final HashMap<IP4PendingChangelist, Collection<IP4File>> map = new HashMap<IP4PendingChangelist, Collection<IP4File>>();
    for (IP4File file : perforceFiles) {
      final IP4Changelist changeList = file.getChangelist();

      // A file with no changelist is reported under the name "<empty>".
      if (!(changeList instanceof IP4PendingChangelist)) {
        final String name = (changeList == null) ? "<empty>" : changeList.getName(); //NON-NLS
        throw new CoreException(Util.createStatus(IStatus.ERROR, MessageFormat.format(Messages.getString("PerforceWorkspaceSubscriber.wrong.changelist.exception"), name))); //NON-NLS
      }

      final IP4PendingChangelist pendingChangeList = (IP4PendingChangelist) changeList;
      Collection<IP4File> files = map.get(pendingChangeList);
      if (files == null) {
        files = new ArrayList<IP4File>();
        map.put(pendingChangeList, files);
      }
      files.add(file);
    }
    return map;
  }

  // A file's have revision must equal the revision recorded in the session for its canonical path.
  // A missing record, a mismatch or a check that throws adds a CANCEL child, which makes the result
  // not OK.
  protected IStatus validate(final IRemoteRunSessionData sessionData, final IP4File[] perforceFiles, final IProgressMonitor monitor) {
    // The MultiStatus starts as OK. Example: have revision 7 with session version "7" adds
    // nothing; session version "6" adds a conflict child naming both values; a file with no
    // session version adds the no-session-data child.
    final MultiStatus status = new MultiStatus("jetbrains.teamcity.core", IStatus.OK, Messages.getString("PerforceWorkspaceSubscriber.validation.failed.status.message"), null); //NON-NLS
    for (IP4File perforceFile : perforceFiles) {
      try {
        final int currentRevision = perforceFile.getHaveRevision();
        // session paths are canonical, so resolve the local path the same way
        final String perforceLocalPath = perforceFile.getLocalPath();
        final String sessionLocalPath = new File(perforceLocalPath).getCanonicalPath();
        final String ranRevision = sessionData.getVersion(sessionLocalPath);
        if (ranRevision == null) {
          final String errorMessage = MessageFormat.format(Messages.getString("PerforceWorkspaceSubscriber.no.sessiondata.error.message"), perforceFile.getLocalPath()); //NON-NLS
          status.add(Util.createStatus(IStatus.CANCEL, errorMessage));
        } else if (!String.valueOf(currentRevision).equals(ranRevision)) {
          final String error = MessageFormat.format(Messages.getString("PerforceWorkspaceSubscriber.validation.conflict.pattern"), perforceFile.getLocalPath(), ranRevision, currentRevision);
          status.add(Util.createStatus(IStatus.CANCEL, error));
        }
      } catch (Throwable e) {
        Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs", e);
        status.add(Util.createStatus(IStatus.CANCEL, e));
      }
    }
    return status;
  }

  /**
   * Since VCS operations (one side of the SyncInfo) can be applied only to the resources
   * under the VCS control, we have to fork here and take only "supervised" resources
   * into consideration.
   * @param resources IResources selected for operation
   * @return IP4Files/IP4Resource objects which correspond to the selected resources
   * @throws TeamException In case of VCS errors
   */
  protected IP4File[] getPerforceFiles(final Collection<? extends IResource> resources) throws TeamException {
    // The result may be shorter than the input, since sync infos without an IP4File are only
    // logged. A resource that is neither wrapped nor natively supervised aborts the whole call
    // with a TeamException naming it.
    final ArrayList<IP4File> files = new ArrayList<IP4File>(resources.size());
    for (IResource resource : resources) {
      final SyncInfo syncInfo = getSyncInfo(resource);
      if (syncInfo instanceof PerforceSyncInfo) {
        final PerforceSyncInfo perforceSyncInfo = (PerforceSyncInfo) syncInfo;
        final IP4File perforceFile = perforceSyncInfo.getP4File();
        if (perforceFile == null) { //Might happen for folders
          Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs", MessageFormat.format("Could not get IP4File for \"{0}\"", syncInfo)); //NON-NLS
        } else {
          files.add(perforceFile);
        }
      } else if (getNativeSubscriber().isSupervised(resource)) {
        // IN_SYNC resources resolve here
        final IP4Resource p4resource = P4Workspace.getWorkspace().getResource(resource);
        // Reached when the wrapper is absent, for example when getSyncInfo returned null because
        // the native subscriber has no info, but the native subscriber still supervises the
        // resource.
        if (p4resource != null) {
          Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs", MessageFormat.format("Found IN_SYNC resource \"{0}\"", resource)); //NON-NLS
          // The cast expects the workspace resource to be a file.
          files.add((IP4File) p4resource);
        } else {
          throw new TeamException(Util.createStatus(IStatus.ERROR, MessageFormat.format(Messages.getString("PerforceWorkspaceSubscriber.lost.perforce.resource.exception"), resource))); //NON-NLS
        }
      } else {
        throw new TeamException(Util.createStatus(IStatus.ERROR, MessageFormat.format(Messages.getString("PerforceWorkspaceSubscriber.gone.under.vcs.exception"), resource))); //NON-NLS
      }
    }
    return files.toArray(new IP4File[files.size()]);
  }

  // Resolves each session path to a workspace file and returns them in session path order. The
  // first path that does not map to an IFile, null included, fails with an ERROR
  // ValidationException; refresh failures become CANCEL ValidationExceptions.
  private Collection<IFile> doRefresh(final IRemoteRunSessionData sessionData, final IProgressMonitor monitor) throws ValidationException {
    final ArrayList<IFile> buffer = new ArrayList<IFile>();

    try {
      for (String path : sessionData.toPaths()) {
        final IResource resource = sessionData.getResource(path);
        if (!(resource instanceof IFile)) {
          throw new ValidationException(Util.createStatus(IStatus.ERROR, String.format(Messages.getString("PerforceWorkspaceSubscriber.could_not_find_resource_for_delayed_commit_error_message"), path)));
        }
        buffer.add((IFile) resource);
      }

      final IFile[] filesToRefresh = buffer.toArray(new IFile[buffer.size()]);
      // refresh local files upfront
      refresh(filesToRefresh, IResource.DEPTH_ZERO, monitor);
    } catch (CoreException e) {
      throw new ValidationException(Util.createStatus(IStatus.CANCEL, e));
    }

    return buffer;
  }

  // All resources are resolved up front, so one that cannot be resolved fails before any file is
  // touched. Each local file is then overwritten with the depot contents at its have revision,
  // with force and keep-history both set.
  @SuppressWarnings({"RedundantThrows"})
  public void revert(Collection<IResource> resources, IProgressMonitor monitor) throws TeamException {
    Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs/detail", String.format("%s: Reverting %s", getName(), resources));
    final Debug.TimestampMarker revertMarker = Debug.getInstance().createMarker("jetbrains.teamcity.core/perfomance/vcs", String.format("%s: Revert", getName()));

    final IP4File[] perforceFiles = getPerforceFiles(resources);
    for (IP4File p4file : perforceFiles) {
      final InputStream content = p4file.getRemoteContents(p4file.getHaveRevision());
      try {
        p4file.getLocalFileForLocation().setContents(content, true, true, monitor);
      } catch (CoreException e) {
        throw new TeamException(e.getStatus());
      } finally {
        // Closes the depot stream whether or not writing the local contents succeeded.
        FileUtil.close(content);
      }
    }

    revertMarker.report(String.format("%s reverted", resources.size()));
  }
}
