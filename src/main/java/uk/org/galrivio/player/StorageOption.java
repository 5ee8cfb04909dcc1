package uk.org.galrivio.player;

/**
 * A place the library can be kept: the label shown in the settings and the folder's path.
 */
public class StorageOption {
    public String label;
    public String path;
}
