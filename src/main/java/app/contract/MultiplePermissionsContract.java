/*
 * Requests several runtime permissions through the activity result API and turns the reply into a
 * map from permission name to whether it was granted. createIntent packs the names under the
 * permission request extra, and parseResult reads the names and grant codes back from the result
 * intent and pairs them in request order.
 */
package app.contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.activity.result.contract.ActivityResultContract;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class MultiplePermissionsContract
        extends ActivityResultContract<String[], Map<String /* permission */, Boolean /* isGranted */>> {

    public static final Companion Companion = new Companion();

    @Override
    public Intent createIntent(Context context, String[] input) {
        return new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
                .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input);
    }

    /**
     * A request that was cancelled or never completed gives no intent or no arrays, so each of
     * those cases yields an empty map rather than a partial one.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Boolean> parseResult(int resultCode, final Intent intent) {
        if ((resultCode != Activity.RESULT_OK)) {
            return Collections.emptyMap();
        }

        if (intent == null) {
            return Collections.emptyMap();
        }

        final String[] stringArrayExtra = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
        final int[] intArrayExtra = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");

        if ((intArrayExtra == null) || (stringArrayExtra == null)) {
            return Collections.emptyMap();
        }

        // Raw collection holding one Boolean per grant code, where PERMISSION_GRANTED becomes true
        // and any other code becomes false.
        final Collection collection = new ArrayList(intArrayExtra.length);

        for (final int res : intArrayExtra) {
            collection.add(res == PackageManager.PERMISSION_GRANTED);
        }

        // Names and results are paired by position, so both arrays are expected to have equal
        // length; extra entries of the longer one are dropped.
        final Map<String, Boolean> result = new LinkedHashMap<>();
        final Iterator<Boolean> granted = collection.iterator();
        // For example, names [CAMERA, RECORD_AUDIO] with codes [PERMISSION_GRANTED,
        // PERMISSION_DENIED] give {CAMERA=true, RECORD_AUDIO=false} in request order; a name
        // listed twice keeps the later result, since put overwrites.
        for (int i = 0; i < stringArrayExtra.length && granted.hasNext(); i++) {
            result.put(stringArrayExtra[i], granted.next());
        }
        return result;
    }

    /**
     * Holds no members, and the private constructor leaves the static Companion field as its only
     * instance.
     */
    public static final class Companion {

        private Companion() {
        }
    }
}
