/*
 * Runs a purchase of a numbered pay point as two confirmed SMS sends and keeps one paid flag per
 * point in a record store. Init reads the point count and store name, loads the flags and
 * registers s_smsEvent with SmsSender. StartPay, on the UI thread, checks the network, then calls
 * InitCode to build codes and price from config and SetCode to choose the destination and text by
 * s_sendCount, and finally asks SmsSender to send. The callback counts successful sends: after the
 * first it restarts StartPay for the second message, and after the second it marks success. ProPay
 * ends a purchase directly from an outside result.
 */
package com.dorverel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.telephony.SmsManager;
import android.widget.Toast;

import cn.emagsoftware.gamebilling.api.GameInterface;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.microedition.rms.RecordStore;

/**
 * SMS billing for one pay point at a time. All the state that matters is static and shared by
 * every instance; the constructors repoint self, the int constructor names the pay point Start
 * pays, and the no-arg constructor also clears the three flags.
 */
class PayWrapper extends javax.microedition.canvas.TextLabel implements Runnable {
    
    public static final String MER_ID = "5881";
    
    /**
     * After the first RESULT_OK, s_sendCount goes from 0 to 1 and the callback sends again. After
     * the second it goes from 1 to 2, which reaches this count, so the purchase succeeds.
     */
    public static final int SEND_ALL_COUNT = 2;
    
    private static final int SMS_INFO_BACK = 7;

    private static final int SMS_INFO_DESC_FIRST = 0;

    private static final int SMS_INFO_DESC_SECOND = 10;

    private static final int SMS_INFO_FAIL = 2;

    private static final int SMS_INFO_GET_FAIL = 9;

    private static final int SMS_INFO_MONEY = 8;

    private static final int SMS_INFO_NO = 6;

    private static final int SMS_INFO_NONE = -1;

    private static final int SMS_INFO_RETRY = 3;

    private static final int SMS_INFO_SENDING = 1;

    private static final int SMS_INFO_SUCCESS = 4;

    private static final int SMS_INFO_YES = 5;

    private static final int SMS_PRICE_2 = 2;

    private static final String SMS_PRICE_2_CODE_HEAD = "020#";

    private static final int SMS_PRICE_4 = 4;

    private static final String SMS_PRICE_4_CODE_HEAD = "040#";
    
    private static final int SMS_SENDING = 1;
    
    private static final int SMS_SEND_DESC = 0;

    private static final int SMS_SEND_FAIL = 2;

    private static final int SMS_SEND_INFO_NUM = 11;

    private static final int SMS_SEND_RETRY = 3;

    private static final int SMS_SEND_SUCCESS = 4;
    /**
     * One flag per pay point, where pay point p lives at index p-1. The array is null until Init
     * runs, so isPayed and saveSMS need Init first.
     */
    private static boolean[] m_isPay;
    private static String s_code;
    private static String s_desc;
    private static String s_dest;
    
    public static String s_info;
    
    private static String s_name;
    private static int s_payCount;
    
    /**
     * Holds the record store name, read from CNF/RMS in Init. Both RMS_Load and RMS_Save open this
     * store.
     */
    private static String s_rmsName;
    /**
     * A value of 2 selects the 2-price destinations and codes in SetCode. Any other value selects
     * the 4-price set.
     */
    private static int s_smsPrice;    
    public static String s_title;
    
    public static PayWrapper self = null;
    
    /**
     * s_isComplete turns true whenever a purchase ends, in the callback or in ProPay. s_isSuccess
     * turns true only after every message has been sent, or when ProPay reports success.
     */
    public static boolean s_isComplete = false;
    public static boolean s_isRunning = false;
    public static boolean s_isSuccess = false;
    
    private static int s_payPointCount = 0;
    
    private static int s_smsSendStatus = 0;

    // 短信发送的提示 :SEND_TIPS
    private static final String[] SEND_TIPS = new String[SMS_SEND_INFO_NUM];
    /**
     * 二元计费代号:2元
     */
    private static String SMS_PRICE_2_FIRST_CODE = "020#001 0001 02";
    /**
     * 二元计费目标:2元
     */
    private static String SMS_PRICE_2_FIRST_DEST = "1065800810115881";
    /**
     * 二元计费代号：2元
     */
    private static String SMS_PRICE_2_SECOND_CODE = "020#001 0001 02";

    /**
     * Each code default here is overwritten by InitCode on every StartPay. A destination default
     * is overwritten only when CNF/MSGT1 or CNF/MSGT2 exists.
     */
    private static String SMS_PRICE_2_SECOND_DEST = "1065800810125881";
    /**
     * 四元计费代号：4元
     */
    private static String SMS_PRICE_4_FIRST_CODE = "040#001 0001 01";

    private static String SMS_PRICE_4_FIRST_DEST = "1065800810115881";

    private static String SMS_PRICE_4_SECOND_CODE = "040#001 0001 01";
    
    private static String SMS_PRICE_4_SECOND_DEST = "1065800810125881";
    /**
     * These defaults last only until InitCode reloads them from CNF and the pay point's entry.
     */
    private static String s_qdID = "26";
    private static String s_gameID = "0001";
    
    private static String s_feeType = "06";
    
    private static String s_price = "2";
    
    
    /**
     * Delivery result handler that SmsSender calls after each send. Setting s_isComplete first
     * means every path ends the purchase, except the first OK, which clears it again.
     */
    public static SmsCompletedEvent s_smsEvent = new SmsCompletedEvent() {
        @Override
        protected void smsSendCompleted(int errorCode) {
            s_isComplete = true;
            String info = null;
            switch (errorCode) {
            // The failure info strings are non-null, even the empty one for a generic failure, so
            // each of these cases shows the failure message below.
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                System.out.println("RESULT_ERROR_GENERIC_FAILURE!~~~~~~~~~~");
                info = "";
                break;
            case SmsManager.RESULT_ERROR_NO_SERVICE:
                System.out.println("RESULT_ERROR_NO_SERVICE!~~~~~~~~~~");
                info = "服务当前不可用！";
                break;
            case SmsManager.RESULT_ERROR_NULL_PDU:
                System.out.println("RESULT_ERROR_NULL_PDU!~~~~~~~~~~");
                info = "没有提供pdu";
                break;
            case SmsManager.RESULT_ERROR_RADIO_OFF:
                System.out.println("RESULT_ERROR_RADIO_OFF!~~~~~~~~~~");
                info = "无线广播被明确地关闭";
                break;
            case Activity.RESULT_OK:
                System.out.println("OK!~~~~~~~~~~~~~~");
                s_sendCount++;
                if (s_sendCount >= SEND_ALL_COUNT) {
                    s_isSuccess = true;
                    // A BUYONCE of "0" writes the paid flag through saveSMS. A missing key breaks
                    // out without saving. Either way the block below still runs, because
                    // s_isComplete stays true.
                    String once = JYWrapper.config.get("PAY" + m_currentPayPoint, "BUYONCE");
                    if (once == null) {
                        break;
                    }
                    if (once.equals("0")) {
                        saveSMS();
                    }
                    break;
                }
                // first message sent, send the second one
                s_isComplete = false;
                StartPay(m_currentPayPoint);
                break;
            // Any other code leaves info null. The purchase still ends, with the count reset and
            // records saved, but no message is shown.
            default:
                break;
            }
            // Example: the first send returns RADIO_OFF. info is non-null and s_sendCount is 0, so
            // records are saved and the retry hint is shown centred, at half the screen width and
            // height.
            if (s_isComplete) {
                s_sendCount = 0;
                SaveData.saveRecords();
                if (info != null) {
                    MainGame.showMessage("购买失败！请重试！", 3000);
                    MainGame.showCenterHint(MainGame.getScreenWidth() >> 1, MainGame.getScreenHeight() >> 1);
                }
            }
        }
        
    };
    
    /**
     * Counts successful sends in the current purchase. When it is 0, SetCode uses MONINFO and the
     * first destination; otherwise it uses MONINFO2 and the second.
     */
    public static int s_sendCount = 0;

    /** The 1-based pay point being paid; StartPay sets it. */
    public static int m_currentPayPoint;

    public PayWrapper() {
        super(null);
        self = this;
        s_isComplete = false;
        s_isRunning = false;
        s_isSuccess = false;
    }
    
    /**
     * Sets only the pay point. The flags from an earlier purchase remain until StartPay clears
     * s_isSuccess.
     */
    public PayWrapper(int currentPayPoint) {
        super(null);
        self = this;
        m_currentPayPoint = currentPayPoint;
    }
    
    public static String GetRMSName() {
        return s_rmsName;
    }
    
    /**
     * The steps must stay in this order: the count sizes the array, and the store name must be set
     * before RMS_Load. A missing or non-numeric POINTCOUNT makes Integer.parseInt throw.
     */
    public static void Init() {
        s_payPointCount = Integer.parseInt(JYWrapper.config.get("CNF", "POINTCOUNT"));
        m_isPay = new boolean[s_payPointCount];
        s_rmsName = JYWrapper.config.get("CNF", "RMS");
        RMS_Load();
        SmsSender.init(zGlobal.instance, s_smsEvent);
    }
    
    /**
     * FEETYPE is read with payPoint, but PRI is read with m_currentPayPoint. StartPay sets the two
     * equal before calling this. With qdID "26", gameID "0001" and feeType "06", code becomes "26
     * 0001 06", and the 2-price codes become "020#26 0001 06".
     */
    public static void InitCode(int payPoint) {
        s_qdID = JYWrapper.config.get("CNF", "QDID");
        s_gameID = JYWrapper.config.get("CNF", "GAMEID");
        s_feeType = JYWrapper.config.get("PAY" + payPoint, "FEETYPE");
        s_smsPrice = JYWrapper.config.getInt("PAY" + m_currentPayPoint, "PRI");
        String code = new StringBuilder(String.valueOf(s_qdID)).append(" ").append(s_gameID).append(" ").append(s_feeType).toString();
        // The first and second codes are always identical, so only the two destinations can
        // differ.
        SMS_PRICE_2_FIRST_CODE = (SMS_PRICE_2_SECOND_CODE = "020#" + code);
        SMS_PRICE_4_FIRST_CODE = (SMS_PRICE_4_SECOND_CODE = "040#" + code);
        String dest = JYWrapper.config.get("CNF", "MSGT1");
        if (dest != null) {
            SMS_PRICE_4_FIRST_DEST = (SMS_PRICE_2_FIRST_DEST = dest);
        }
        dest = JYWrapper.config.get("CNF", "MSGT2");
        if (dest != null) {
            SMS_PRICE_4_SECOND_DEST = (SMS_PRICE_2_SECOND_DEST = dest);
        }

    }
    
    /**
     * Resetting to 0 makes the next SetCode use the first destination and MONINFO again.
     */
    public static void InitPayCount() {
        s_sendCount = 0;
    }
    
    /**
     * Ends a purchase from an outside result. Here the flag is saved only when BUYONCE is "1". The
     * count is reset and records are saved whether or not the purchase succeeded.
     */
    public static void ProPay(boolean success) {
        s_isComplete = true;
        if (success) {
        	System.out.println("OK!~~~~~~~~~~~~~~");
            s_isSuccess = true;
            String once = JYWrapper.config.get("PAY" + m_currentPayPoint, "BUYONCE");
            if (once != null && once.equals("1")) {
                saveSMS();
            }
        }
        s_sendCount = 0;
        SaveData.saveRecords();
    }
    
    /**
     * Record 1 is sized at three bytes per point, but only the first s_payPointCount bytes are
     * read, and a byte of 1 means paid. With 5 points, a 15-byte record is read from bytes 0 to 4.
     * A record of any other length, an empty store or an exception leaves every flag false.
     */
    private static void RMS_Load() {
        byte buffer[] = (byte[])null;
        try {
            RecordStore rs = RecordStore.openRecordStore(s_rmsName, true);
            if (rs.getNumRecords() > 0) {
                buffer = rs.getRecord(1);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (buffer != null && buffer.length == s_payPointCount * 3) {
            for (int i = 0; i < s_payPointCount; i++) {
                m_isPay[i] = buffer[i] == 1;
            }
        }
    }
    
    /**
     * Writes the layout RMS_Load expects, with the last 2*n bytes left zero. In an empty store,
     * addRecord creates the first record, and a record store numbers its first record 1, so later
     * saves overwrite that same record 1.
     */
    private static void RMS_Save() {
        if (m_isPay == null) {
            return;
        }
        byte[] buffer = new byte[m_isPay.length * 3];
        for (int i = 0; i < m_isPay.length; i++) {
            buffer[i] = m_isPay[i] ? (byte) 1 : (byte) 0;
        }
        try {
            RecordStore rs = RecordStore.openRecordStore(s_rmsName, true);
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, buffer, 0, buffer.length);
            }
            else {
                rs.addRecord(buffer, 0, buffer.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Title and description come from the current point's NAME and DESC. The first send appends
     * the filled template to DESC; a later send replaces the description with the template alone.
     */
    public static void SetCode() {
        s_title = JYWrapper.config.get("PAY" + m_currentPayPoint, "NAME");
        s_desc = JYWrapper.config.get("PAY" + m_currentPayPoint, "DESC");
        String info;
        if (s_sendCount == 0) {
            info = JYWrapper.config.get("CNF", "MONINFO");
            if (s_smsPrice == 2) {
                s_dest = SMS_PRICE_2_FIRST_DEST;
                s_code = SMS_PRICE_2_FIRST_CODE;
            }
            else {
                s_dest = SMS_PRICE_4_FIRST_DEST;
                s_code = SMS_PRICE_4_FIRST_CODE;
            }
        }
        else {
            info = JYWrapper.config.get("CNF", "MONINFO2");
            if (s_smsPrice == 2) {
                s_dest = SMS_PRICE_2_SECOND_DEST;
                s_code = SMS_PRICE_2_SECOND_CODE;
            }
            else {
                s_dest = SMS_PRICE_4_SECOND_DEST;
                s_code = SMS_PRICE_4_SECOND_CODE;
            }
        }
        // '@', '$' and '%' mark where destination, title and price are inserted
        int startIndex = info.indexOf('@');
        int middleIndex = info.indexOf('$');
        int endIndex = info.indexOf('%');
        int stringLength = info.length();
        // The markers must all occur, in the order '@', '$', '%'. Otherwise an index is -1 or out
        // of order and substring throws. Example: "A@B$C%D" with destination X, title T and price
        // 2 becomes "AXB【T】C【2】D".
        String tmp = new StringBuilder(String.valueOf(info.substring(0, startIndex))).append(s_dest)
            .append(info.substring(startIndex + 1, middleIndex)).append("【")
            .append(s_title).append("】").append(info.substring(middleIndex + 1, endIndex))
            .append("【").append(s_smsPrice).append("】").append(info.substring(endIndex + 1, stringLength)).toString();
        if (s_sendCount == 0) {
            s_desc += tmp;
        }
        else {
            s_desc = tmp;
        }
    }
    
    /**
     * Builds the message for the pay point and hands it to SmsSender, which asks the player and
     * sends it. Runs on the UI thread, since the toast and the dialog need it.
     */
    public static void StartPay(final int payPoint) {
        // Success is cleared at once, on the calling thread, before the queued UI work runs.
        s_isSuccess = false;
        zGlobal.instance.runOnUiThread(new Runnable() {
        public void run() {
        // With no network, the code shows a toast and saves records but sends nothing.
        // s_isComplete is left as it was.
        if (!zGlobal.instance.isConnectInternet()){
	    Toast.makeText(zGlobal.instance, "没有可用的网络！请开启GPRS或WIFI网络连接！", Toast.LENGTH_LONG).show();
	    SaveData.saveRecords();
	} else {  
	    // The pay point must be set before InitCode, because InitCode reads PRI through
	    // m_currentPayPoint. SetCode then needs the price and codes that InitCode has just built.
	    m_currentPayPoint = payPoint;
	    InitCode(payPoint);
	    if (s_smsPrice == 2) {
	    } else {
	    }
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
	    String currenttime = sdf.format(new Date());
	    SetCode();
	    SmsSender.askToSend(s_dest, s_code, s_desc, s_title);
	}
        }
        });
    }
    
    /**
     * Zero-pads idx-1 up to three digits: idx 3 gives "002" and idx 12 gives "011". From idx 101
     * onward the result has four digits, for example "0100".
     */
    public static boolean checkPayed(int idx) {
    	
    	String payValue = "00";
    	if ( idx - 1 >= 10) {
    		payValue = "0";
    	}
    	
    	return GameInterface.getActivateFlag(payValue + (idx - 1));
    }
    
    public static void doAction(int[] action) {
    }
    
    public static boolean isPaySuccess() {
        return s_isSuccess;
    }

    /**
     * Whether pay point payPoint (1-based) is recorded as paid; a point beyond POINTCOUNT is not.
     */
    public static boolean isPayed(int payPoint) {
        // The length check short-circuits. With 5 points, payPoint 6 returns false without
        // indexing, while 0 or less still indexes out of range.
        return payPoint <= m_isPay.length && m_isPay[payPoint - 1];
    }
    
    /**
     * True only when BUYONCE is exactly "0". A missing key gives false.
     */
    public static boolean isRepeated(int payPoint){
    	String flag = JYWrapper.config.get("PAY" + payPoint, "BUYONCE");
    	return ("0".equals(flag));	
    }
    
    private void resetKeyCode() {
        GameScreen.setStateArg(0);
    }
    
    /**
     * Stores the current s_isSuccess. Both callers set it true before calling, so the flag is
     * written as paid.
     */
    public static void saveSMS(){
        m_isPay[m_currentPayPoint - 1] = s_isSuccess;
        RMS_Save();
    }
    
    /**
     * notify needs this object's monitor, so the call sits inside synchronized(this). It wakes one
     * thread waiting on this instance.
     */
    public void NotifyKey() {
        synchronized (this) {
            try {
                notify();
            } catch (Exception ie) {
            }
        }
    }

    /**
     * Pays whichever point m_currentPayPoint holds: the one set by the int constructor or by the
     * last StartPay.
     */
    public void Start() {
        StartPay(m_currentPayPoint);
    }
    
    boolean isComplete () {
        return s_isComplete;
    }
    
    boolean isRunning() {
        return s_isRunning;
    }
    
    /**
     * bHandlerMessage is always false, so the dialog always shows. Its OK button has a null
     * listener, which only dismisses the dialog. The method returns false.
     */
    public boolean onError(int errorCode, String message) {
    	
    	boolean bHandlerMessage = false;
    	
    	if (!bHandlerMessage) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(zGlobal.instance); 
    		builder.setTitle("提示").setMessage(message)
    			.setPositiveButton("确定",null);
    			AlertDialog alertDialog = builder.create();
    			alertDialog.show();
    	}
    	
        return bHandlerMessage;
    }

    @Override
    public void run() {
    }
}
