package app.contract;

import android.content.Intent;

import p0.e_2;

/**
 * Passes the raw result code and returned intent through unchanged, with no check on either.
 */
public final class StartActivityContract
        extends b.a_2<Intent, androidx.activity.result.a_2> {

    public static final Companion Companion = new Companion(null);

    @Override
    public androidx.activity.result.a_2 a(int resultCode, final Intent intent) {
        return new androidx.activity.result.a_2(resultCode, intent);
    }

    public static final class Companion {

        private Companion() {
        }

        public Companion(final e_2 marker) {
            this();
        }
    }
}
