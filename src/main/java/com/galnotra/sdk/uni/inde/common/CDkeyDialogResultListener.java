package com.galnotra.sdk.uni.inde.common;

/**
 * Callback for a CD-key redemption request; errCode is one of the codes below when success is
 * false.
 */
public interface CDkeyDialogResultListener {
    /**
     * errCode:0 正常
     * 101      兑换码不存在
     * 152      兑换码已被使用
     * 153      兑换码已过期
     * 154      渠道不符合
     * 155      兑换码对应的批次已过期
     * 156      渠道不符合
     */
    void onCdkeyResult(boolean success, boolean discounted,
                       int errCode, String content);
}
