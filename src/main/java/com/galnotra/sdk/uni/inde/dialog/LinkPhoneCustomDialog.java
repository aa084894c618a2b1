/*
 * Dialog fragment that links a phone number through a two-step server exchange. The code button
 * checks the number locally and asks WrapHttpsHelper to send a verification code; on success it
 * starts a 60-second countdown on the button. The confirm button then submits the saved number
 * with the entered code. On success the number goes to the latest dialog's listener and the dialog
 * closes, while errors become toasts. The static time field, written by CustomCountDownTimer
 * ticks, lets a newly shown dialog resume an unfinished countdown.
 */
package com.galnotra.sdk.uni.inde.dialog;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galnotra.sdk.uni.inde.R;
import com.galnotra.sdk.uni.inde.common.CommonDialogFragment;
import com.galnotra.sdk.uni.inde.common.IDialogResultListener;
import com.galnotra.sdk.uni.inde.common.ToastUtil;
import com.galnotra.sdk.uni.inde.network.WrapHttpsHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkPhoneCustomDialog extends CommonDialogFragment {


    /**
     * Replaced by each newInstance; result callbacks deliver through its listener, meaning the
     * latest dialog's.
     */
    private static LinkPhoneCustomDialog mInstance;
    private IDialogResultListener<String> mIDialogResultListener;
    private EditText phoneNumInput;
    private EditText verificationCodeInput;
    private Button verificationCodeBtn;
    /**
     * The number captured when a code was requested. Confirm sends this, not the field's current
     * text, so editing the field afterwards does not change what is submitted.
     */
    private String mPhoneNum;
    private TextView phoneNumIllegal;
    private String TAG = "LinkPhoneCustom";
    private CustomCountDownTimer mCountDownTimer;
    private Button confirmBtn;

    public static LinkPhoneCustomDialog newInstance(OnCallDialog call, IDialogResultListener<String> resultListener, boolean cancelable, OnDialogCancelListener cancelListener) {
        mInstance = new LinkPhoneCustomDialog();
        mInstance.setCancelable(cancelable);
        // mOnCallDialog is static in the superclass, so each newInstance replaces it for all
        // dialogs of that type.
        mOnCallDialog = call;
        mInstance.mIDialogResultListener = resultListener;
        return mInstance;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    /**
     * Milliseconds left at the last countdown tick, shared across instances; it stays 0 until any
     * countdown has ticked.
     */
    public static long time = 0;
    /**
     * Timer that resumes a countdown left over from an earlier dialog; it is separate from
     * mCountDownTimer, which always starts at a full 60 seconds.
     */
    public CustomCountDownTimer myCountDownTimer;

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (null != dialog) {
            setRetainInstance(false);

            confirmBtn = dialog.findViewById(R.id.btn_dialog_confirm);
            phoneNumInput = dialog.findViewById(R.id.et_userName);
            verificationCodeInput = dialog.findViewById(R.id.et_userCode);
            verificationCodeBtn = dialog.findViewById(R.id.btn_dialog_verification_code);
            expandViewTouchDelegate(verificationCodeBtn, 10, 10, 0, 0);
            phoneNumIllegal = dialog.findViewById(R.id.tv_phone_num_illegal);
            // The error label starts hidden each time the dialog starts; only a failed number
            // check shows it, and a tap on the number field hides it again.
            phoneNumIllegal.setVisibility(View.INVISIBLE);
            expandViewTouchDelegate(phoneNumInput, 10, 10, 0, 0);

            // Resumes only when more than a second is left and the value is not exactly the full
            // 60000. Example: a dialog closed with 42,000 ms left restarts here at 42 s, while at
            // 800 ms nothing resumes.
            if (time>1000&&time!=60000){
                myCountDownTimer = new CustomCountDownTimer(time,1000,verificationCodeBtn);
                myCountDownTimer.start();
            }
            // 获取验证码倒计时实例
            mCountDownTimer = new CustomCountDownTimer(60000, 1000, verificationCodeBtn);

            verificationCodeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getVerificationCode();

                }
            });

            // A long press replaces the number field's text with all clipboard items joined as
            // text, returning true to consume the press; the text watcher then strips any line
            // breaks.
            phoneNumInput.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

                    if (null != clipboard) {
                        if (clipboard.hasPrimaryClip()) {
                            String resultString = "";
                            ClipData clipData = clipboard.getPrimaryClip();
                            for (int i = 0; i < clipData.getItemCount(); i++) {
                                ClipData.Item item = clipData.getItemAt(i);
                                CharSequence str = item.coerceToText(getActivity());
                                resultString += str;
                            }

                            phoneNumInput.setText(resultString);

                        }
                    }
                    return true;
                }
            });

            // Same clipboard paste for the code field, which has no line-break filter.
            verificationCodeInput.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

                    if (null != clipboard) {
                        if (clipboard.hasPrimaryClip()) {
                            String resultString = "";
                            ClipData clipData = clipboard.getPrimaryClip();
                            for (int i = 0; i < clipData.getItemCount(); i++) {
                                ClipData.Item item = clipData.getItemAt(i);
                                CharSequence str = item.coerceToText(getActivity());
                                resultString += str;
                            }

                            verificationCodeInput.setText(resultString);
                        }
                    }
                    return true;
                }
            });

            phoneNumInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    phoneNumIllegal.setVisibility(View.INVISIBLE);

                }
            });

            phoneNumInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    String str = editable.toString();
                    if (str.indexOf("\r") >= 0 || str.indexOf("\n") >= 0) {
                        // Stripping a line break also moves focus to the code field, so a pasted
                        // "12345678901\n" leaves "12345678901" with the cursor in the code input.
                        // setText re-enters the watcher, which stops once no CR or LF remains.
                        phoneNumInput.setText(str.replace("\r", "").replace("\n", ""));
                        verificationCodeInput.requestFocus();
                    }
                }
            });
        }
    }


    // 检测电话号码是否合法
    public static boolean checkPhoneNumber(String number) {
        //限定为以1开头的11位数字
        final Pattern patterns = Pattern.compile("^1[0-9]{10}$");
        // Whole-string match with no trimming: "12345678901" passes, while "1234567890" (10
        // digits), " 12345678901" and "+8612345678901" all fail.
        final Matcher matcher = patterns.matcher(number);
        return matcher.matches();
    }

    @Override
    public void onBtnConfirmClick() {
        if (verificationCodeInput.getText() != null) {

            // Submits mPhoneNum, which only a passing number check in getVerificationCode sets,
            // together with the code field's current text.
            WrapHttpsHelper.getInstance().postVerficationCodeRequest(mPhoneNum, verificationCodeInput.getText().toString(), new IDialogResultListener<String>() {
                @Override
                public void onDataResult(final String result) {

                    // "success" hands the saved number to the latest dialog's listener and
                    // dismisses the dialog; getDialog() is null if the dialog is already gone.
                    if (result.equals("success")) {

                        mInstance.mIDialogResultListener.onDataResult(mPhoneNum);
                        Dialog dialog = getDialog();
                        if (null != dialog) {
                            dialog.dismiss();
                        }

                    } else if (null != getActivity()) {

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // 1102 selects the already-bound message via ToastUtil; any other
                                // value gets a long system Toast with the generic error text.
                                if (result.equals("1102")) {
                                    ToastUtil.getInstance().initToastUtil(getActivity(),
                                            R.string.dialog_verification_code_phone_has_bound);
                                    ToastUtil.getInstance().show();

                                } else {
                                    Toast.makeText(getActivity(),
                                            R.string.dialog_verification_code_error,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    private void getVerificationCode() {

        // A number failing checkPhoneNumber sends nothing and only shows the error label.
        if (checkPhoneNumber(phoneNumInput.getText().toString())) {
            mPhoneNum = phoneNumInput.getText().toString();

            WrapHttpsHelper.getInstance().postPhoneNumRequest(mPhoneNum, new IDialogResultListener<String>() {
                @Override
                public void onDataResult(String result) {
                    if ("success".equals(result)) {
                        if (null != getActivity()) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    Toast.makeText(getActivity(), R.string.lilith_uni_inde_sdk_code_sending, Toast.LENGTH_LONG).show();
                                }
                            });

                            // The 60-second countdown starts only after the server accepts, and
                            // only if the fragment still has an activity; its ticks keep the
                            // button disabled until it finishes.
                            mCountDownTimer.start();
                        }

                    } else {
                        // 1002 gets its own message; any other non-success result gets the
                        // code_sending_error message.
                        if ("1002".equals(result)) {
                            if (null != getActivity()) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtil.getInstance().initToastUtil(getActivity(),
                                                R.string.lilith_uni_inde_sdk_get_verification_code_limite);
                                        ToastUtil.getInstance().show();
                                    }
                                });
                            }
                        } else {
                            if (null != getActivity()) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtil.getInstance().initToastUtil(getActivity(),
                                                R.string.lilith_uni_inde_sdk_code_sending_error);
                                        ToastUtil.getInstance().show();
                                    }
                                });

                            }
                        }
                    }
                }
            });
        } else {
            phoneNumIllegal.setVisibility(View.VISIBLE);
        }
    }
}
