package com.galnotra.sdk.uni.inde.common;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.Button;

import com.galnotra.sdk.uni.inde.R;

/**
 * Base of the SDK's dialogs: shows the dialog built by {@link #mOnCallDialog} and sends a tap on
 * its confirm button to {@link #onBtnConfirmClick()}.
 */
public class CommonDialogFragment extends DialogFragment {

    /**
     * Builds the dialog to show.
     */
    public interface OnCallDialog {
        Dialog getDialog(Context context);
    }

    /**
     * Handed to each dialog's newInstance, which does not keep it.
     */
    public interface OnDialogCancelListener {
    }

    /**
     * Set by each dialog's newInstance; the dialog it builds is the one shown.
     */
    protected static OnCallDialog mOnCallDialog;

    protected Button mConfirmBtn;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without a builder the base DialogFragment's own dialog is shown.
        if (mOnCallDialog == null) {
            return super.onCreateDialog(savedInstanceState);
        }
        return mOnCallDialog.getDialog(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Looked up in onStart, once the dialog's content exists; a layout without this id
            // gets no confirm handling.
            mConfirmBtn = dialog.findViewById(R.id.btn_dialog_confirm);
            if (mConfirmBtn != null) {
                mConfirmBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBtnConfirmClick();
                    }
                });
            }
        }
    }

    /**
     * The button takes no further tap until a subclass makes it clickable again.
     */
    public void onBtnConfirmClick() {
        // mConfirmBtn is set in onStart, so call this only after onStart has found the button.
        mConfirmBtn.setClickable(false);
    }

    /**
     * Widens the area that reacts to taps on the view by the given pixels on each side.
     */
    protected void expandViewTouchDelegate(final View view, final int top, final int bottom,
                                           final int left, final int right) {
        final View parent = (View) view.getParent();
        // Posted, so the hit rect is read after layout has given the view its bounds.
        parent.post(new Runnable() {
            @Override
            public void run() {
                Rect bounds = new Rect();
                view.getHitRect(bounds);
                bounds.top -= top;
                bounds.bottom += bottom;
                bounds.left -= left;
                bounds.right += right;
                // A parent holds one delegate, so widening a second child of the same parent
                // replaces the first.
                parent.setTouchDelegate(new TouchDelegate(bounds, view));
            }
        });
    }
}
