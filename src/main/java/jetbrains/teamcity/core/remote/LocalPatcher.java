/*
 * Applies a zip patch to files under a base folder and keeps each overwritten file's previous
 * bytes. An entry whose comment marks a deletion deletes its target; any other entry overwrites
 * the target with the entry's content. applyPatch must run before the undo patcher does, because
 * the undo restores exactly the files recorded during that run. close releases the zip.
 */
package jetbrains.teamcity.core.remote;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import jetbrains.buildServer.util.FileUtil;
import jetbrains.buildServer.vcs.patches.Patcher;

/**
 * Applies a session's patch to the local files and remembers what it replaced, so that the undo
 * patcher can put it back.
 */
public class LocalPatcher implements Patcher {

    private final File myBase;

    private final ZipFile myPatch;

    /** Content replaced by applyPatch, by file; null when the file did not exist. */
    private final Map<File, byte[]> myReplaced = new LinkedHashMap<File, byte[]>();

    public LocalPatcher(File base, File patch) throws IOException {
        myBase = base;
        myPatch = new ZipFile(patch);
    }

    public void applyPatch() throws IOException {
        for (ZipEntry entry : Collections.list(myPatch.entries())) {
            File target = new File(myBase, entry.getName());
            // An entry marked as deleted yields null content, which write turns into deleting the
            // target.
            byte[] content = RemoteRunSessionData.DELETED.equals(entry.getComment()) ? null : myPatch.getInputStream(entry).readAllBytes();
            byte[] old = target.isFile() ? Files.readAllBytes(target.toPath()) : null;
            // A file whose content would not change is neither written nor recorded, so undo
            // leaves it alone. Arrays.equals treats two nulls as equal, so a file that is already
            // absent and marked deleted is skipped.
            if (!Arrays.equals(old, content)) {
                // The value stored is the old content, or null when the file did not exist before.
                myReplaced.put(target, old);
                write(target, content);
            }
        }
    }

    public void close() {
        FileUtil.close(myPatch);
    }

    /**
     * Puts back what applyPatch replaced, for the files whose content it changed.
     */
    public Patcher createUndoPatcher() {
        return new Patcher() {
            public void applyPatch() throws IOException {
                for (Map.Entry<File, byte[]> entry : myReplaced.entrySet()) {
                    // A null value deletes the file, taking it back to not existing; any other
                    // value rewrites the earlier bytes.
                    write(entry.getKey(), entry.getValue());
                }
            }
        };
    }

    private static void write(File target, byte[] content) throws IOException {
        if (content == null) {
            // deleteIfExists makes deleting a file that is already missing a no-op.
            Files.deleteIfExists(target.toPath());
        } else {
            // Files.write creates or truncates the file, but its parent folders must already
            // exist.
            Files.write(target.toPath(), content);
        }
    }
}
