/*
 * Countdown for the verification-code button. Each tick disables the button, shows whole seconds
 * left and records the remaining milliseconds in LinkPhoneCustomDialog.time; finishing restores
 * the label and re-enables the button.
 */
package com.galnotra.sdk.uni.inde.dialog;

import android.annotation.SuppressLint;
import android.os.CountDownTimer;
import android.widget.Button;

// 自定义倒计时类，要重写onTick和onFinish方法
class CustomCountDownTimer extends CountDownTimer {

    public Button button;
    /**
     *
     * @param millisInFuture 总时长
     * @param countDownInterval 间隔时间
     */
    public CustomCountDownTimer(long millisInFuture, long countDownInterval,Button button) {
        super(millisInFuture, countDownInterval);
        this.button = button;
    }

    // 在onTick方法中，会传入当前剩余的时间
    @SuppressLint("ResourceAsColor")
    @Override
    public void onTick(long millisUntilFinished) {

        button.setClickable(false);
        // Integer division drops the fraction: 59,400 ms left shows 59.
        button.setText("重新发送(" + millisUntilFinished/1000 + ")");
        // A shared static, read by LinkPhoneCustomDialog.onStart to resume the countdown in a
        // newly shown dialog.
        LinkPhoneCustomDialog.time = millisUntilFinished;

    }

    // onFinish方法会在倒计时结束后被调用
    @Override
    public void onFinish() {
        button.setText("重新获取");
        button.setClickable(true);

    }
}
