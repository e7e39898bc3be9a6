/*
 * Overrides showDialog in Robolectric's activity shadow. When a dialog with the id was already
 * created, the activity's onPrepareDialog is called on it before the usual show, so every later
 * show prepares it again. StartScreen registers this shadow through its @Config.
 */
package com.mivorio.dev413647.app993834;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's behaviour for managed dialogs, for the start: Android prepares a managed dialog
 * (onPrepareDialog) on every showDialog, Robolectric only when it first creates it.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        // Null on the first show. super then creates the dialog and prepares it itself, so the
        // dialog is not prepared twice.
        Dialog dialog = getDialogById(id);
        if (dialog != null) {
            // Reflection is used because onPrepareDialog is protected on the real activity.
            ReflectionHelpers.callInstanceMethod(activity, "onPrepareDialog", ClassParameter.from(int.class, id),
                    ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
        }
        return super.showDialog(id, args);
    }
}
