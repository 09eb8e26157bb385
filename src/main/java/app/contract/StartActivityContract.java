/*
 * Launches an intent the caller built, passing it through unchanged, and returns the result code
 * and data intent wrapped in an ActivityResult, so no parsing happens here.
 */
package app.contract;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.contract.ActivityResultContract;

public final class StartActivityContract
        extends ActivityResultContract<Intent, ActivityResult> {

    public static final Companion Companion = new Companion();

    @Override
    public Intent createIntent(Context context, Intent input) {
        return input;
    }

    @Override
    public ActivityResult parseResult(int resultCode, final Intent intent) {
        return new ActivityResult(resultCode, intent);
    }

    public static final class Companion {

        private Companion() {
        }
    }
}
