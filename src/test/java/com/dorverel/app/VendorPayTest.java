package com.dorverel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.telephony.SmsManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

/** Vendor pay point 1 (full version): 功能 > 激活完整版, the timeline's pay state, the SMS prompt and send. */
@RunWith(GameTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class VendorPayTest {
    @Test
    public void fullVersionPromptSendsTheSmsAndStaysUnpaid() throws Exception {
        GameDriver game = PayFlow.toFunctionMenu();
        PayFlow.pick(game, 7).run(1000);
        // The timeline's PAY1 state ran and handed back to the game; the SMS prompt is up.
        assertEquals(1, PayWrapper.m_currentPayPoint);
        assertTrue(javax.microedition.canvas.Display2.getCurrent() instanceof MainGame);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals("完整版", shadowOf(prompt).getTitle().toString());
        assertTrue(shadowOf(prompt).getMessage().toString().contains("购买【完整版】，信息费【4】元"));
        // 确定: the message goes to SmsManager; nothing answers it here, so the point stays unpaid.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        game.run(500);
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("1065800810115881", sms.getDestinationAddress());
        assertEquals("040#26 0001 01", sms.getText());
        assertFalse(PayWrapper.isPayed(1));
        // The radio reports no service: the failure hint, still unpaid, nothing written as paid.
        game.activity.sendOrderedBroadcast(shadowOf(sms.getSentIntent()).getSavedIntent(), null, null, null,
                SmsManager.RESULT_ERROR_NO_SERVICE, null, null);
        game.run(500);
        assertEquals("购买失败！请重试！", PayFlow.hint());
        assertFalse(PayWrapper.isPayed(1));
        assertFalse(PayWrapper.isPaySuccess());
        // The gates stay: the in-game menu is the unpaid one (250), and a new title menu would be 230.
        game.press(TitleFlow.RIGHT_SOFT).run(300);
        assertEquals(250, PayFlow.popupMenuId());
        assertFalse(MainGame.usesShortMenu());
    }
}
