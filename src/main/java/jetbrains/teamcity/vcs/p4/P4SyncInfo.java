/*
 * Builds a Perforce remote id by plain concatenation; "localhost:1666" and "//depot/a.txt" give
 * "localhost:1666//depot/a.txt".
 */
package jetbrains.teamcity.vcs.p4;

public class P4SyncInfo {

    /**
     * The remote id of a Perforce file: the server address followed by the depot path.
     */
    public static String getId(String address, String depotPath) {
        return address + depotPath;
    }
}
