/*
 * Holds one media entry's local path and remote URL, plus a flag for whether the local copy is
 * used.
 */
package ph.zennolix.calculatorvault.adapter;

public class MediaItem {
    public String localPath;
    public String remoteUrl;
    public boolean local;

    /**
     * Leaves local false, so MediaAdapter loads remoteUrl and shows the download frame.
     */
    public MediaItem(String localPath, String remoteUrl) {
        this.localPath = localPath;
        this.remoteUrl = remoteUrl;
    }

    public MediaItem(String localPath, String remoteUrl, boolean local) {
        this.localPath = localPath;
        this.remoteUrl = remoteUrl;
        this.local = local;
    }
}
