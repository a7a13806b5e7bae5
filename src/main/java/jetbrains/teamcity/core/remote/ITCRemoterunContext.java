package jetbrains.teamcity.core.remote;

/**
 * The context a remote run is prepared in.
 */
public interface ITCRemoterunContext {
}
