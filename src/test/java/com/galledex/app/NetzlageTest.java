/*
 * Checks under Robolectric that Netzlage.sparmodus follows the data saver state of the system
 * ConnectivityManager. The same Netzlage instance is asked again after the shadow's status
 * changes, so the state must be read at each call rather than fixed when the object is built.
 */
package com.galledex.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetzlageTest {

    @Test public void sparmodusNurWennEingeschaltet() {
        ConnectivityManager netz =
                RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        Netzlage lage = new Netzlage(RuntimeEnvironment.getApplication());
        // WHITELISTED means data saver is on but this app is exempt, so sparmodus is expected to
        // be false; only ENABLED counts.
        shadowOf(netz).setRestrictBackgroundStatus(
                ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED);
        assertFalse(lage.sparmodus());
        shadowOf(netz).setRestrictBackgroundStatus(
                ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
        assertTrue(lage.sparmodus());
    }
}
