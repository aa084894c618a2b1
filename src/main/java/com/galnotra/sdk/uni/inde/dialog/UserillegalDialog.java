package com.galnotra.sdk.uni.inde.dialog;

import android.app.Dialog;
import android.widget.Button;

import com.galnotra.sdk.uni.inde.R;
import com.galnotra.sdk.uni.inde.common.CommonDialogFragment;
import com.galnotra.sdk.uni.inde.common.IDialogResultListener;

/**
 * Blocking dialog whose only action is to report "closeGame" to its listener.
 */
public class UserillegalDialog extends CommonDialogFragment {

    private static UserillegalDialog mInstance;
    private IDialogResultListener<String> mIDialogResultListener;
    private Button mConfirmBtnText;

    public static UserillegalDialog newInstance(OnCallDialog call, IDialogResultListener<String> iDialogResultListener, boolean cancelable, OnDialogCancelListener cancelListener) {

        mInstance = new UserillegalDialog();
        mInstance.setCancelable(cancelable);
        mOnCallDialog = call;
        mInstance.mIDialogResultListener = iDialogResultListener;
        return mInstance;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (null != dialog) {
            mConfirmBtnText = dialog.findViewById(R.id.btn_dialog_confirm);
            // The confirm button is relabelled to the close-game text each time the dialog starts.
            mConfirmBtnText.setText(R.string.lilith_uni_inde_sdk_close_game);
        }
    }

    @Override
    public void onBtnConfirmClick() {
        super.onBtnConfirmClick();
        // Reads the listener from this instance, not the static one, so it works even if a newer
        // dialog was created; a dialog the system recreated has none and takes the shown one's.
        (mIDialogResultListener != null ? mIDialogResultListener : mInstance.mIDialogResultListener).onDataResult("closeGame");
    }

}
