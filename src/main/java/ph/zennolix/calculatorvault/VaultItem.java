/*
 * Holds one vault entry's title, path string and Uri, each null until its setter is called.
 * Nothing keeps the path and the Uri in step with each other.
 */
package ph.zennolix.calculatorvault;

import android.net.Uri;

public class VaultItem {

    private String title;
    private String path;
    private Uri uri;

    public VaultItem() {
    }

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }

    public Uri getUri() {
        return uri;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

}
