/*
 * Robolectric tests of two activity-result contracts: MultiplePermissionsContract must turn a
 * result intent into a map from each requested permission to whether it was granted, and
 * StartActivityContract must hand its input intent and the result code straight back.
 */
package app.contract;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContractsTest {
    /**
     * Extra key under which the grant codes are expected, parallel by index to the permission
     * names.
     */
    private static final String GRANTS = "androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS";

    private final MultiplePermissionsContract permissions = new MultiplePermissionsContract();

    @Test
    public void permissionResultsArePairedByPositionInOrder() {
        String[] asked = {"a.CAMERA", "a.RECORD_AUDIO", "a.STORAGE"};
        // The contract's own request intent is reused as the result, so it already carries the
        // asked names; only the grant codes are added.
        Intent result = permissions.createIntent(RuntimeEnvironment.getApplication(), asked)
                .putExtra(GRANTS, new int[]{PackageManager.PERMISSION_GRANTED,
                        PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});

        Map<String, Boolean> granted = permissions.parseResult(Activity.RESULT_OK, result);

        // Keys come back in request order, so the map keeps insertion order; grants pair by index,
        // so GRANTED, DENIED, GRANTED becomes true, false, true.
        assertArrayEquals(asked, granted.keySet().toArray());
        assertEquals(Arrays.asList(true, false, true), new ArrayList<>(granted.values()));
    }

    @Test
    public void failedOrIncompletePermissionResultsGiveAnEmptyMap() {
        Intent complete = new Intent()
                .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", new String[]{"a.CAMERA"})
                .putExtra(GRANTS, new int[]{PackageManager.PERMISSION_GRANTED});

        // Even a complete intent yields an empty map unless the code is RESULT_OK.
        assertTrue(permissions.parseResult(Activity.RESULT_CANCELED, complete).isEmpty());
        assertTrue(permissions.parseResult(Activity.RESULT_OK, null).isEmpty());
        // Grant codes without a names array also yield an empty map.
        assertTrue(permissions.parseResult(Activity.RESULT_OK, new Intent().putExtra(GRANTS, new int[]{0})).isEmpty());
    }

    @Test
    public void startActivityResultKeepsCodeAndIntent() {
        StartActivityContract contract = new StartActivityContract();
        Intent intent = new Intent("some.action");

        ActivityResult result = contract.parseResult(Activity.RESULT_CANCELED, intent);

        // createIntent returns the very same intent object it was given.
        assertSame(intent, contract.createIntent(RuntimeEnvironment.getApplication(), intent));
        assertEquals(Activity.RESULT_CANCELED, result.getResultCode());
        assertSame(intent, result.getData());
    }
}
