package com.rentedor.typingtest;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Android calls onPrepareDialog each time a managed dialog is shown; Robolectric's Activity only
 * the first time. This prepares it again, as a phone does.
 */
@Implements(Activity.class)
public class PreparingShadowActivity extends ShadowActivity {

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        Dialog shown = getDialogById(id);
        if (shown != null) {
            ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onPrepareDialog",
                    ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, shown),
                    ClassParameter.from(Bundle.class, args));
        }
        return super.showDialog(id, args);
    }
}
