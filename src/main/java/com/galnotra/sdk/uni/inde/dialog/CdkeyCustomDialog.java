/*
 * Dialog fragment where the user enters a redemption code, submits it through WrapHttpsHelper and
 * gets a toast describing the outcome. onStart wires the code field once the dialog exists: a long
 * press replaces its text with the clipboard contents, and a text watcher strips line breaks.
 * onBtnConfirmClick sends non-empty input. A plain success passes the server's content to a
 * listener and closes the dialog, a discounted success keeps it open, and a failure maps errCode
 * to a message and makes the confirm button clickable again.
 */
package com.galnotra.sdk.uni.inde.dialog;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.galnotra.sdk.uni.inde.R;
import com.galnotra.sdk.uni.inde.common.CDkeyDialogResultListener;
import com.galnotra.sdk.uni.inde.common.CommonDialogFragment;
import com.galnotra.sdk.uni.inde.common.IDialogResultListener;
import com.galnotra.sdk.uni.inde.common.ToastUtil;
import com.galnotra.sdk.uni.inde.network.WrapHttpsHelper;

public class CdkeyCustomDialog extends CommonDialogFragment {
    private TextView mCodeTextView;// cdkey输入框
    /**
     * Set by every newInstance call, so it refers to the latest dialog; the success path reads the
     * listener through it rather than through this fragment.
     */
    private static CdkeyCustomDialog mInstance;
    private IDialogResultListener<String> mIDialogResultListener;
    private TextView mErroeMsg;

    private String TAG = "cdkeyCustomdialog";

    public static CdkeyCustomDialog newInstance(OnCallDialog call, IDialogResultListener<String> iDialogResultListener, boolean cancelable,
                                                OnDialogCancelListener cancelListener) {

        mInstance = new CdkeyCustomDialog();
        mInstance.setCancelable(cancelable);
        // mOnCallDialog is assigned from a static method, so it is a static field shared by every
        // dialog of the superclass type; each newInstance replaces it.
        mOnCallDialog = call;
        mInstance.mIDialogResultListener = iDialogResultListener;
        return mInstance;
    }

    @Override
    public void onStart() {
        super.onStart();


        Dialog dialog = getDialog();
        if (null != dialog) {
            setRetainInstance(false);

            mCodeTextView = dialog.findViewById(R.id.et_userCode);
            mCodeTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    CdkeyCustomDialog.this.onEditTextClick();
                }
            });

            // A long press replaces, rather than inserts into, the field's text with every
            // clipboard item coerced to text; returning true consumes the press, so default
            // long-press handling does not run.
            mCodeTextView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

                    if (null != clipboard) {
                        if (clipboard.hasPrimaryClip()) {
                            String resultString = "";
                            ClipData clipData = clipboard.getPrimaryClip();
                            // Items are joined without separators: clips "AB" and "CD" give
                            // "ABCD".
                            for (int i = 0; i < clipData.getItemCount(); i++) {
                                ClipData.Item item = clipData.getItemAt(i);
                                CharSequence str = item.coerceToText(getActivity());
                                resultString += str;
                            }

                            mCodeTextView.setText(resultString);

                        }
                    }
                    return true;
                }
            });

            mCodeTextView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                // 去掉输入中的换行符
                @Override
                public void afterTextChanged(Editable s) {
                    String str = s.toString();
                    // setText re-enters this watcher; the second pass finds no CR or LF, so it
                    // stops. Example: a pasted "AB12\nCD34" becomes "AB12CD34".
                    if (str.indexOf("\r") >= 0 || str.indexOf("\n") >= 0) {
                        mCodeTextView.setText(str.replace("\r", "").replace("\n", ""));
                    }
                }
            });
        }

    }

    private void onEditTextClick() {
    }

    @Override
    public void onBtnConfirmClick() {
        super.onBtnConfirmClick();
        String userCode = mCodeTextView.getText().toString();
        // Empty input sends nothing and only makes the confirm button clickable again, in the else
        // branch.
        if (!userCode.equals("")) {


            // Each UI step below checks getActivity(), which is null once the fragment is
            // detached, and posts its work through runOnUiThread so it runs on the UI thread.
            WrapHttpsHelper.getInstance().postCDKeyCodeRequest(userCode, new CDkeyDialogResultListener() {
                @Override
                public void onCdkeyResult(boolean success, boolean discounted, int errCode, String content) {
                    if (success) {

                        // A discounted success only shows the discount toast and leaves the dialog
                        // open. A plain success passes content to mInstance's listener (the latest
                        // dialog's, not necessarily this one's) and dismisses the dialog. Both
                        // cases then show the success toast below, so a discounted success shows
                        // two toasts.
                        if (discounted) {
                            //discount is here
                            Log.i(TAG, "==== discount is here");
                            if (null != getActivity()) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtil.getInstance().initToastUtil(getActivity(),
                                                R.string.lilith_uni_inde_sdk_input_cdkey_discount);
                                        ToastUtil.getInstance().show();
                                    }
                                });
                            }


                        } else {
                            //cdkey is ok
                            mInstance.mIDialogResultListener.onDataResult(content);
                            // null once the user has closed the dialog
                            Dialog dialog = getDialog();
                            if (null != dialog) {
                                dialog.dismiss();
                            }

                        }
                        if (null != getActivity()) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtil.getInstance().initToastUtil(getActivity(),
                                            R.string.lilith_uni_inde_sdk_cdkey_success);
                                    ToastUtil.getInstance().show();
                                }
                            });
                        }


                    } else {
                        if (null != getActivity()) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                }
                            });
                        }

                        // The default message covers any code not listed, including 0 with success
                        // false. Example: errCode 152 selects the already-used message, while 154
                        // and 156 share the channel message.
                        int msg = R.string.lilith_uni_inde_sdk_input_cdkey_code_error;
                        switch (errCode) {
                            case 101:
                                msg = R.string.lilith_uni_inde_sdk_input_cdkey_code_error_not_found;
                                break;
                            case 152:
                                msg = R.string.lilith_uni_inde_sdk_input_cdkey_code_error_has_use;
                                break;
                            case 153:
                                msg = R.string.lilith_uni_inde_sdk_input_cdkey_code_error_expired;
                                break;
                            case 154:
                            case 156:
                                msg = R.string.lilith_uni_inde_sdk_input_cdkey_code_error_channel;
                                break;
                            case 155:
                                msg = R.string.lilith_uni_inde_sdk_input_cdkey_code_error_batch;
                                break;

                            default:
                        }
                        final int finalMsg = msg;
                        if (null != getActivity()) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtil.getInstance().initToastUtil(getActivity(),
                                            finalMsg);
                                    ToastUtil.getInstance().show();

                                    // mConfirmBtn comes from the superclass; making it clickable
                                    // again lets the user retry after a failure.
                                    mConfirmBtn.setClickable(true);
                                }
                            });
                        }


                    }
                }
            });
        } else {
            if (null != getActivity()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Empty input gets the same re-enable, so the button is usable again
                        // without any request being sent.
                        mConfirmBtn.setClickable(true);
                    }
                });
            }
        }
    }
}
