/*
 * Exercises the SDK's dialogs and permission flow on a started game: phone linking, gift-code
 * redemption, the illegal-user dialog and checkPermissions. Each test fills in fields and clicks
 * buttons, then checks what came out. The checks cover backend requests and recorded codes, toasts
 * by their resource text, dialog visibility, and the native callbacks ShadowUniIndeJni recorded,
 * in order. Two tests close the game or the dialog while a backend answer is pending, and use
 * noCrash to fail on any uncaught exception on another thread.
 */
package com.galnotra.sdk.uni.inde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galnotra.sdk.uni.inde.model.PayRequest;
import com.galnotra.sdk.uni.inde.stubs.BackendServer;
import com.galnotra.sdk.uni.inde.stubs.ShadowUniIndeJni;
import com.galnotra.uni.inde.google.util.IabHelper;
import com.galnotra.uni.inde.google.util.SkuDetails;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DialogsTest extends GameTestBase {
    /**
     * A number the dialog accepts; linkPhoneRefusals contrasts it with a ten-digit number starting
     * with 2, which the dialog rejects.
     */
    private static final String PHONE = "13800000000";

    private Dialog showLinkPhone() {
        UniIndeSDK.getInstance().linkPhone(activity);
        // idle lets the dialog fragment be shown before the latest dialog is read.
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    /** Runs the steps and fails if any thread, as on a device, was ended by an exception. */
    private static void noCrash(Runnable steps) throws InterruptedException {
        // Crashes go into a thread-safe list because the handler runs on whichever thread failed.
        final List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            steps.run();
            // The pause gives background work started by the steps time to fail before the handler
            // is put back.
            Thread.sleep(300);
        } finally {
            // Restored in finally, so a failing step cannot leave the handler in place for later
            // tests.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // Comparing with an empty list makes a failure print the collected exceptions.
        assertEquals(new ArrayList<Throwable>(), crashes);
    }

    private static void toastShown(int res) {
        String text = org.robolectric.RuntimeEnvironment.getApplication().getString(res);
        // Resolves the text from the resource, then waits until a toast with exactly that text has
        // been shown.
        idleUntil(() -> ShadowToast.showedToast(text));
    }

    /**
     * Happy path: request a code for PHONE, read the code the backend sent, type it and confirm.
     * The game then gets the number through onPhoneLinkCallback, and the dialog closes.
     */
    @Test
    public void linkPhoneSendsACodeAndLinksTheNumber() {
        startGame();
        final Dialog dialog = showLinkPhone();
        assertTrue(dialog.isShowing());
        type(dialog, R.id.et_userName, PHONE);
        final Button codeButton = dialog.findViewById(R.id.btn_dialog_verification_code);
        codeButton.performClick();
        // The code is read only after the backend has recorded one for this number.
        idleUntil(() -> backend.smsCode(PHONE) != null);
        toastShown(R.string.lilith_uni_inde_sdk_code_sending);
        // Waits until the code button's label starts with the prefix it takes once a code has been
        // sent.
        idleUntil(() -> codeButton.getText().toString().startsWith("重新发送("));

        type(dialog, R.id.et_userCode, backend.smsCode(PHONE));
        dialog.findViewById(R.id.btn_dialog_confirm).performClick();
        assertEquals(PHONE, ShadowUniIndeJni.awaitCalls("onPhoneLinkCallback", 1, 5000).get(0)[0]);
        idleUntil(() -> !dialog.isShowing());
    }

    @Test
    public void linkPhoneRefusals() throws Exception {
        startGame();
        Dialog dialog = showLinkPhone();
        View hint = dialog.findViewById(R.id.tv_phone_num_illegal);
        // The invalid-number hint starts hidden and becomes visible on a refused number, and no
        // send_code post is made.
        assertEquals(View.INVISIBLE, hint.getVisibility());
        type(dialog, R.id.et_userName, "2380000000");
        dialog.findViewById(R.id.btn_dialog_verification_code).performClick();
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertFalse(backend.requests().contains("POST /bind/send_code"));

        type(dialog, R.id.et_userName, PHONE);
        dialog.findViewById(R.id.btn_dialog_verification_code).performClick();
        idleUntil(() -> backend.smsCode(PHONE) != null);
        // A second request right after the first is refused with the limit toast.
        dialog.findViewById(R.id.btn_dialog_verification_code).performClick();
        toastShown(R.string.lilith_uni_inde_sdk_get_verification_code_limite);

        type(dialog, R.id.et_userCode, "not-the-code");
        dialog.findViewById(R.id.btn_dialog_confirm).performClick();
        toastShown(R.string.dialog_verification_code_error);

        // linked on another device, the number can't be linked here
        type(dialog, R.id.et_userCode, backend.smsCode(PHONE));
        // Confirming the right code under device-2 links the number there. Back under DEVICE, the
        // second dialog's attempt is reported as a number already bound.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-2");
        dialog.findViewById(R.id.btn_dialog_confirm).performClick();
        ShadowUniIndeJni.awaitCalls("onPhoneLinkCallback", 1, 5000);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        Dialog second = showLinkPhone();
        type(second, R.id.et_userName, PHONE);
        second.findViewById(R.id.btn_dialog_verification_code).performClick();
        type(second, R.id.et_userCode, "123456");
        second.findViewById(R.id.btn_dialog_confirm).performClick();
        toastShown(R.string.dialog_verification_code_phone_has_bound);

        // the game closed while the code is checked, and the check fails
        noCrash(() -> {
            // The backend's lock is held while confirm is clicked and the game destroyed. The wait
            // then expects a fourth verify_code post, after the wrong code, the device-2 link and
            // the already-bound attempt.
            synchronized (backend) {
                second.findViewById(R.id.btn_dialog_confirm).performClick();
                game.pause().stop().destroy();
            }
            idleUntil(() -> java.util.Collections.frequency(backend.requests(), "POST /bind/verify_code") == 4);
        });
    }

    private Dialog showGiftCode() {
        // The backend takes the token from the app's own meta-data, so both sides use the same
        // value.
        backend.setCdkeyToken(Utils.getStringMetaValue(app, "lilith_uni_inde_sdk_cdkey_token"));
        UniIndeSDK.getInstance().redeemGiftCode(activity);
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void redeem(Dialog dialog, String code) {
        type(dialog, R.id.et_userCode, code);
        dialog.findViewById(R.id.btn_dialog_confirm).performClick();
    }

    /**
     * Redeems GOLD100 and expects its reward text as the first onRedeemCallback argument, a
     * success toast and a closed dialog.
     */
    @Test
    public void aGiftCodeGivesItsReward() throws Exception {
        startGame();
        // GiftCode takes the reward first, then the fields that giftCodeRefusals pairs with the
        // channel, expired and batch toasts. null, false and false means none of these applies.
        backend.addGiftCode("GOLD100", new BackendServer.GiftCode("gold:100", null, false, false));
        final Dialog dialog = showGiftCode();
        redeem(dialog, "GOLD100");
        assertEquals("gold:100", ShadowUniIndeJni.awaitCalls("onRedeemCallback", 1, 5000).get(0)[0]);
        toastShown(R.string.lilith_uni_inde_sdk_cdkey_success);
        idleUntil(() -> !dialog.isShowing());

        // closed before the answer comes: the reward still reaches the game
        backend.addGiftCode("GOLD200", new BackendServer.GiftCode("gold:200", null, false, false));
        final Dialog second = showGiftCode();
        noCrash(() -> {
            synchronized (backend) {
                redeem(second, "GOLD200");
                // Redeem and cancel both happen while the backend's lock is held.
                second.cancel();
                idle();
            }
            // get(1) is the second callback, the first being GOLD100's.
            assertEquals("gold:200", ShadowUniIndeJni.awaitCalls("onRedeemCallback", 2, 5000).get(1)[0]);
        });
    }

    @Test
    public void aDiscountCodeMakesTheNextPayOfItsItemCheaper() throws Exception {
        IabHelper.addProduct(new SkuDetails("gem_60", "inapp", "60 Gems", "gems", "$0.99"));
        startGame();
        // This reward is a discount, not an item: a toast is shown and no redeem callback is made.
        backend.addGiftCode("HALF", new BackendServer.GiftCode("discount:50;in_gem_60:1", null, false, false));
        redeem(showGiftCode(), "HALF");
        toastShown(R.string.lilith_uni_inde_sdk_input_cdkey_discount);
        assertTrue(ShadowUniIndeJni.callsOf("onRedeemCallback").isEmpty());

        IabHelper.setNextPurchasePaid(true);
        // The pay asks 200 for in_gem_60, the item named in the code, and the pay callback then
        // reports a price of 100.
        UniIndeSDK.getInstance().startPayWithApplyingOrderId(activity, new PayRequest.Builder()
                .setItemId("gem_60").setInternalItemId("in_gem_60").setPrice(200).build(), null);
        idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // -1 is Activity.RESULT_OK.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, -1, null);
        Object[] pay = ShadowUniIndeJni.awaitCalls("onPayCallback", 1, 5000).get(0);
        assertEquals(100, new JSONObject((String) pay[1]).getInt("price"));
    }

    @Test
    public void giftCodeRefusalsShowTheirMessages() {
        startGame();
        backend.addGiftCode("USED", new BackendServer.GiftCode("gold:1", null, false, false));
        backend.addGiftCode("OLD", new BackendServer.GiftCode("gold:1", null, true, false));
        backend.addGiftCode("ELSEWHERE", new BackendServer.GiftCode("gold:1", "other", false, false));
        backend.addGiftCode("BATCH", new BackendServer.GiftCode("gold:1", null, false, true));
        Dialog dialog = showGiftCode();
        Button confirm = dialog.findViewById(R.id.btn_dialog_confirm);

        // An empty code makes no consume post and leaves the confirm button clickable.
        redeem(dialog, "");
        idle();
        assertTrue(confirm.isClickable());
        assertFalse(backend.requests().contains("POST /cdkey/cp/consume"));

        redeem(dialog, "NOPE");
        toastShown(R.string.lilith_uni_inde_sdk_input_cdkey_code_error_not_found);
        // USED is first redeemed for real. Success closes the dialog, so a new one is opened to
        // try the code again.
        redeem(dialog, "USED");
        ShadowUniIndeJni.awaitCalls("onRedeemCallback", 1, 5000);
        dialog = showGiftCode();
        redeem(dialog, "USED");
        toastShown(R.string.lilith_uni_inde_sdk_input_cdkey_code_error_has_use);
        redeem(dialog, "OLD");
        toastShown(R.string.lilith_uni_inde_sdk_input_cdkey_code_error_expired);
        redeem(dialog, "ELSEWHERE");
        toastShown(R.string.lilith_uni_inde_sdk_input_cdkey_code_error_channel);
        redeem(dialog, "BATCH");
        toastShown(R.string.lilith_uni_inde_sdk_input_cdkey_code_error_batch);
        idle();
        // Each tap makes the confirm button unclickable; after the refusals it must be clickable
        // again.
        assertTrue(((Button) dialog.findViewById(R.id.btn_dialog_confirm)).isClickable());
    }

    @Test
    public void theIllegalUserDialogClosesTheGame() {
        startGame();
        BaseUniIndeProxy proxy = proxy();
        proxy.userIllegalAndCloseGame(activity);
        idle();
        // turned: the system makes the game activity and the dialog again
        game.recreate();
        idle();
        // The new fragment is found by the tag DialogFragmentHelper gives it.
        Dialog dialog = ((android.app.DialogFragment) game.get().getFragmentManager()
                .findFragmentByTag("lilith_uni_inde_illegal_user_dialog")).getDialog();
        Button confirm = dialog.findViewById(R.id.btn_dialog_confirm);
        assertEquals(app.getString(R.string.lilith_uni_inde_sdk_close_game), confirm.getText().toString());
        final int[] exitStatus = {-1};
        // The security manager turns System.exit into a recorded status plus an exception, so the
        // test JVM keeps running. checkPermission is left empty so that installing and removing
        // the manager is allowed.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                throw new SecurityException("exit stopped by the test");
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            confirm.performClick();
        } catch (SecurityException expected) {
            // the game would have ended here
        } finally {
            System.setSecurityManager(before);
        }
        // The confirm tap ends the game with status 0.
        assertEquals(0, exitStatus[0]);
    }

    private void askFor(String permission) {
        // Replaces the installed package's requested permissions with INTERNET plus the one under
        // test, so checkPermissions finds exactly one sensitive permission.
        installedPackage().requestedPermissions = new String[]{Manifest.permission.INTERNET, permission};
    }

    @Test
    public void checkPermissionsWithNothingSensitiveSucceeds() {
        startGame();
        // Without askFor nothing sensitive is declared, so the callback reports true.
        UniIndeSDK.getInstance().checkPermissions(activity);
        assertEquals(true, ShadowUniIndeJni.awaitCalls("onPermissionCallback", 1, 5000).get(0)[0]);
    }

    @Test
    public void aDeniedPermissionIsRequestedAndItsResultPassedOn() {
        askFor(Manifest.permission.CAMERA);
        startGame();
        UniIndeSDK.getInstance().checkPermissions(activity);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request =
                shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // Both results go through GameActivity and come out as callbacks false then true, in that
        // order.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        java.util.List<Object[]> results = ShadowUniIndeJni.awaitCalls("onPermissionCallback", 2, 5000);
        assertEquals(false, results.get(0)[0]);
        assertEquals(true, results.get(1)[0]);
    }

    @Test
    public void aPermissionNeedingARationaleShowsTheDialog() {
        askFor(Manifest.permission.CAMERA);
        startGame();
        // With a rationale due, a dialog is shown instead of the system request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        UniIndeSDK.getInstance().checkPermissions(activity);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The negative button reports false; the positive button, used further on, opens the app's
        // details settings screen.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(false, ShadowUniIndeJni.awaitCalls("onPermissionCallback", 1, 5000).get(0)[0]);

        UniIndeSDK.getInstance().checkPermissions(activity);
        idle();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancelling the dialog also ends the check, as the second callback.
        dialog.cancel();
        assertEquals(2, ShadowUniIndeJni.awaitCalls("onPermissionCallback", 2, 5000).size());

        UniIndeSDK.getInstance().checkPermissions(activity);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        // allowed in the settings
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Although the settings screen returns RESULT_CANCELED, the third callback is true because
        // the permission was granted there.
        shadowOf(activity).receiveResult(settings.intent, android.app.Activity.RESULT_CANCELED, null);
        assertEquals(true, ShadowUniIndeJni.awaitCalls("onPermissionCallback", 3, 5000).get(2)[0]);
    }
}
