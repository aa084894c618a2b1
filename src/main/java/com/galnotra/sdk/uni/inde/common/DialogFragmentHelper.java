/*
 * Shows the SDK's three dialogs, each a fragment built from its own layout and added under a fixed
 * tag. The tag lets the fragment manager find a dialog again after the activity is recreated, as
 * the illegal-user test does.
 */
package com.galnotra.sdk.uni.inde.common;

import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.view.Window;

import com.galnotra.sdk.uni.inde.R;
import com.galnotra.sdk.uni.inde.dialog.CdkeyCustomDialog;
import com.galnotra.sdk.uni.inde.dialog.LinkPhoneCustomDialog;
import com.galnotra.sdk.uni.inde.dialog.UserillegalDialog;

/**
 * Creates the SDK's dialogs with their layouts and shows them.
 */
public class DialogFragmentHelper {
    private static final String TAG_CDKEY = "lilith_uni_inde_cdkey_dialog";
    private static final String TAG_LINK_PHONE = "lilith_uni_inde_link_phone_dialog";
    private static final String TAG_ILLEGAL_USER = "lilith_uni_inde_illegal_user_dialog";

    /**
     * Each call returns a builder of a fresh title-less Dialog whose content is the given layout.
     * CommonDialogFragment.onCreateDialog runs this builder, and its onStart looks up
     * btn_dialog_confirm in that layout.
     */
    private static CommonDialogFragment.OnCallDialog layoutDialog(final int layoutRes) {
        return new CommonDialogFragment.OnCallDialog() {
            @Override
            public Dialog getDialog(Context context) {
                Dialog dialog = new Dialog(context);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(layoutRes);
                return dialog;
            }
        };
    }

    public static void showCdkeyDialog(FragmentManager fragmentManager,
                                       IDialogResultListener<String> resultListener, boolean cancelable) {
        CdkeyCustomDialog.newInstance(layoutDialog(R.layout.lilith_uni_inde_dialog_cdkey),
                resultListener, cancelable, null).show(fragmentManager, TAG_CDKEY);
    }

    public static void showLinkPhoneDialog(FragmentManager fragmentManager,
                                           IDialogResultListener<String> resultListener, boolean cancelable) {
        LinkPhoneCustomDialog.newInstance(layoutDialog(R.layout.lilith_uni_inde_dialog_link_phone),
                resultListener, cancelable, null).show(fragmentManager, TAG_LINK_PHONE);
    }

    public static void showIllegalUser(FragmentManager fragmentManager,
                                       IDialogResultListener<String> resultListener) {
        // Always passes false for cancelable, where the other two dialogs take it from the caller.
        UserillegalDialog.newInstance(layoutDialog(R.layout.lilith_uni_inde_dialog_illegal_user),
                resultListener, false, null).show(fragmentManager, TAG_ILLEGAL_USER);
    }
}
