/*
 * Checks that the index returns the original path stored for a vault file name, null for a name
 * never stored, and null again once that row is deleted.
 */
package ph.zennolix.calculatorvault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The hidden-file index that lets a vault file go back to where it came from. */
@RunWith(RobolectricTestRunner.class)
public class VaultIndexTest {

    @Test
    public void recordsOriginalPathAndForgetsItOnDelete() {
        ImageDatabaseHelper db = new ImageDatabaseHelper(RuntimeEnvironment.getApplication());
        db.insertImage("IMG_1.jpg", "/sdcard/DCIM/IMG_1.jpg", "image/* ", "1");

        assertEquals("/sdcard/DCIM/IMG_1.jpg", db.getRealPath("IMG_1.jpg"));
        // A name that was never inserted must give null, not an empty string.
        assertNull(db.getRealPath("other.jpg"));

        db.deleteImage("IMG_1.jpg");
        assertNull(db.getRealPath("IMG_1.jpg"));
    }
}
