/*
 * Snapshots a set of changes into a zip at construction and records each changed file's revision
 * under its canonical path, in the order the changes arrive. The same canonical path keys
 * getVersion, names the zip entry and appears in getPaths, so lookups must use canonical paths.
 * The zip is complete once the constructor returns, and LocalPatcher reads it back, recognising
 * deletions by the entry comment.
 */
package jetbrains.teamcity.core.remote;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jetbrains.teamcity.vcs.ITCSyncInfo;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;

/**
 * Made when a remote run starts. Its file is a zip with one entry per changed file, named by its
 * canonical path and holding its content at that moment; a deleted file's entry has the comment
 * {@link #DELETED}. The file's modification time is the moment the session was made.
 */
public class RemoteRunSessionData implements IRemoteRunSessionData {

    /**
     * Package-private so LocalPatcher can recognise deleted entries by the same marker.
     */
    static final String DELETED = "deleted"; //$NON-NLS-1$

    /**
     * Maps canonical path to revision; being a LinkedHashMap, it makes getPaths and toPaths follow
     * the order of the changes.
     */
    private final Map<String, String> myVersions = new LinkedHashMap<String, String>();

    private final File myFile;

    private final String myComment;

    public RemoteRunSessionData(File file, String comment, Collection<? extends ITCSyncInfo> changes) throws IOException {
        myFile = file;
        myComment = comment;
        // try-with-resources closes the zip even when a copy fails, leaving a partly written file
        // behind.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (ITCSyncInfo change : changes) {
                // Canonicalising resolves symbolic links and relative parts, so two URIs for one
                // file give one key. A second change for the same path then makes putNextEntry
                // throw a ZipException for the duplicate entry.
                File local = new File(change.getLocalURI()).getCanonicalFile();
                myVersions.put(local.getPath(), change.getRevision());
                ZipEntry entry = new ZipEntry(local.getPath());
                // A path that is not a regular file, such as a missing file or a folder, gets an
                // empty entry marked as deleted.
                if (!local.isFile()) {
                    entry.setComment(DELETED);
                }
                zip.putNextEntry(entry);
                if (local.isFile()) {
                    // Copies the content as it is at this moment, so later edits to the file do
                    // not alter the session.
                    Files.copy(local.toPath(), zip);
                }
                zip.closeEntry();
            }
        }
    }

    public Collection<String> getPaths() {
        return myVersions.keySet();
    }

    public String[] toPaths() {
        // Returns a new array on each call, so callers may change it without touching the session.
        return myVersions.keySet().toArray(new String[myVersions.size()]);
    }

    /**
     * The workspace file at that path, or null when no project holds it.
     */
    public IResource getResource(String path) {
        // getFileForLocation maps a file-system path to the workspace file at that location.
        return ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(new Path(path));
    }

    public File getFile() {
        return myFile;
    }

    public String getVersion(String path) {
        return myVersions.get(path);
    }

    public String getComment() {
        return myComment;
    }
}
