package com.rentedor.typingtest;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's Activity keeps managed dialogs its own way: it prepares one only the first time
 * it is shown and neither saves nor restores them. This runs Android's own code, as a phone does:
 * onPrepareDialog each time a dialog is shown, the shown ones restored when the activity is
 * recreated, and none left once it is destroyed.
 */
@Implements(Activity.class)
public class PreparingShadowActivity extends ShadowActivity {

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        // @Direct calls Activity's own method, not the shadow's, so Android's managed-dialog code
        // runs.
        return reflector(ManagedDialogs.class, realActivity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(ManagedDialogs.class, realActivity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(ManagedDialogs.class, realActivity).removeDialog(id);
    }

    /**
     * Gives the shadow a handle on the real Activity's managed-dialog methods.
     */
    @ForType(Activity.class)
    interface ManagedDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
