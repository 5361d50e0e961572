/*
 * Decodes hex frames carried in SMS text into HTML summaries, records them in History, and reacts
 * with notifications, sounds, popups or screen changes; it also builds the outgoing configuration
 * frame. A frame starts at the first "##" and holds a length byte, a run of tickers (command byte,
 * length byte, data bytes) and a checksum byte. parseHexToHtml checks that checksum with the same
 * complement-sum rule that computeChecksum applies to frames built by prepareConfigurationCode.
 * Working state lives in static fields: valueQueue is filled from the hex text and consumed from
 * its front by each ticker handler and by parsePhoneConfig, while htmlOutput, htmlHistory, the
 * phone lists and configCode collect results. Every parse clears that state first, so a later
 * parse overwrites earlier results and two parses running at once would share the same fields;
 * parseHexForDisplay only returns HTML, while parseHexSms also writes history and drives the UI.
 */
package com.obtera.ds.tytan;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.obtera.ds.tytangps.za.R;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Holds no instance state: every field and method is static, so decoded results sit in one shared
 * place for the whole process.
 */
public class Parser {

    /**
     * Byte values (0 to 255) of the frame being decoded, in frame order after the length byte,
     * with the checksum byte last. Handlers remove from index 0, so the head of the vector is the
     * next unread byte.
     */
    static Vector<Integer> valueQueue 		= new Vector<>();
    /**
     * Phone numbers decoded by parsePhoneConfig, index-aligned with phoneFlags: entry i of each
     * list belongs to the same phone. Both lists are cleared at the start of every parse and again
     * inside parsePhoneConfig.
     */
    static Vector<String> 	phoneNumbers 		= new Vector<>();
    /**
     * Bit flags per phone: bit values 4, 2 and 1 select the TEL, SMS and AP labels in the
     * configuration text. Example: 6 shows TEL and SMS.
     */
    static Vector<Integer> 	phoneFlags 			= new Vector<>();
    /**
     * Decimal digit string rebuilt from the configuration-code bytes. It is compared against and
     * stored as the car's PIN (carBrand) after a write.
     */
    static String 			configCode 			= "";
    /**
     * Text built for SMS mode and returned there; the phone lists of tickers 8 and 10 are added
     * only to this string.
     */
    static String 			htmlOutput 			= "";
    /**
     * Text returned in display mode after being wrapped in an HTML head and body; ticker 10
     * contributes only its heading to it and ticker 8 nothing.
     */
    static String 			htmlHistory 		= "";
    /**
     * Number of phones announced by the last configuration ticker; the loops that print or pair
     * phoneNumbers and phoneFlags use it or the list size as their bound.
     */
    static int	 			phoneCount 			= 0;
    /**
     * Last decoded position in degrees, written by ticker 3 or 6; the reset at the start of a
     * parse does not touch it, so it keeps its value until a later position ticker.
     */
    static float	 		latitude   			= (float)0.0;
    static float	 		longitude   		= (float)0.0;
    static int	 		    statusFlag   	    = 0;

    /**
     * Sums the bytes encoded as hex pairs and returns the complement of the low byte as two hex
     * digits. The input is hex text without the "##" marker; a non-hex pair makes Integer.parseInt
     * throw NumberFormatException, which reaches the caller.
     */
    public static String computeChecksum(String hex) {
        if (hex.length()%2 != 0) // hex string of odd length is invalid
            return "00";

        int	sum = 0;
        // Steps two characters at a time; since odd lengths were rejected above, i+2 never passes
        // the end. Example: "0a0b" adds 10 and 11 for a sum of 21.
        for (int i=0; i<hex.length()-1; i=i+2) {
            int value = Integer.parseInt(hex.substring(i, i+2), 16);
            sum += value;
        }
        // Keeping only the low byte makes the result independent of how many bytes were summed; a
        // sum of 0x1F3 becomes 0xF3 before the complement.
        sum = sum & 255;
        // This makes the one's complement of the low byte, so the byte sum of the data plus this
        // checksum is 0xFF. Example: a sum of 0x05 gives ~5+256 = 250 = 0xFA, and 0x05+0xFA =
        // 0xFF.
        sum = ~sum + 256;
        sum = sum & 255;

        // The result is always two lowercase hex digits. A caller such as
        // prepareConfigurationCode upper-cases the whole frame afterwards.
        return toHexByte(sum);
    }

    /**
     * Return text describing alam source code
     * @param context context
     * @param source alarm source code
     * @return text
     */
    static String getAlarmSourceText(Context context, int source) {
        // Starts with the unknown text, so any source outside 0 to 20 falls through the switch's
        // default unchanged. Example: source 10 selects STR_SMS_RESP_ALARM_SOURCE_0A, while source
        // 21 keeps the unknown text.
        String txt=context.getResources().getString(R.string.STR_SMS_RESP_ALARM_SOURCE_UNKNOWN);

        switch (source) {
            case 0	:txt=context.getResources().getString(R.string.STR_SMS_RESP_ALARM_SOURCE_00);break;
            case 1	:txt=context.getResources().getString(R.string.STR_SMS_RESP_ALARM_SOURCE_01);break;
            case 2	:txt=context.getResources().getString(R.string.STR_SMS_RESP_ALARM_SOURCE_02);break;
            case 3	:txt=context.getResources().getString(R.string.STR_SMS_RESP_ALARM_SOURCE_03);break;
            case 4	:txt=context.getResources().getString(R.string.STR_SMS_RESP_ALARM_SOURCE_04);break;
            case 5	:txt=context.getResources().getString(R.string.STR_SMS_RESP_ALARM_SOURCE_05);break;
            case 6	:txt=context.getResources().getString(R.string.STR_SMS_RESP_ALARM_SOURCE_06);break;
            case 7	:txt=context.getResources().getString(R.string.STR_SMS_RESP_ALARM_SOURCE_07);break;
            case 8	:txt=context.getResources().getString(R.string.STR_SMS_RESP_ALARM_SOURCE_08);break;
            case 9	:txt=context.getResources().getString(R.string.STR_SMS_RESP_ALARM_SOURCE_09);break;
            case 10	:txt=context.getResources().getString(R.string.STR_SMS_RESP_ALARM_SOURCE_0A);break;
            case 11	:txt=context.getResources().getString(R.string.STR_SMS_RESP_ALARM_SOURCE_0B);break;
            case 12	:txt=context.getResources().getString(R.string.STR_SMS_RESP_ALARM_SOURCE_0C);break;
            case 13	:txt=context.getResources().getString(R.string.STR_SMS_RESP_ALARM_SOURCE_0D);break;
            case 14	:txt=context.getResources().getString(R.string.STR_SMS_RESP_ALARM_SOURCE_0E);break;
            case 15	:txt=context.getResources().getString(R.string.STR_SMS_RESP_ALARM_SOURCE_0F);break;
            case 16	:txt=context.getResources().getString(R.string.STR_SMS_RESP_ALARM_SOURCE_10);break;
            case 17	:txt=context.getResources().getString(R.string.STR_SMS_RESP_ALARM_SOURCE_11);break;
            case 18	:txt=context.getResources().getString(R.string.STR_SMS_RESP_ALARM_SOURCE_12);break;
            case 19	:txt=context.getResources().getString(R.string.STR_SMS_RESP_ALARM_SOURCE_13);break;
            case 20	:txt=context.getResources().getString(R.string.STR_SMS_RESP_ALARM_SOURCE_14);break;
            default: break;
        }
        return txt;
    }

    /**
     * Reports whether the first ticker command after "##" is 0x0A, the phone configuration read
     * ticker handled by parseHexToHtml. After cutting at the marker, characters 0-1 are "##", 2-3
     * the length byte and 4-5 the first command. Example: "xx##0F0A05..." yields "0A" and returns
     * true; text without "##" or with fewer than six characters from the marker returns false. A
     * non-hex pair makes Integer.parseInt throw NumberFormatException to the caller.
     */
    static boolean hasNotificationCode(Context context, String strSMS) {
        String notifCode = "";
        int index = strSMS.indexOf("##");
        if ( index<0 ) return false;

        strSMS = strSMS. substring(index);
        if ( strSMS.length() >= 6) {
            notifCode = strSMS.substring(4, 6 );
            int notif = Integer.parseInt(notifCode, 16);
            if ( notif == 0x0A ) {
                return true;
            }
        } return false;
    }


    /**
     * Consumes a configuration ticker's data from the head of valueQueue in this order: code
     * length, that many code bytes, phone count, then for each phone a length, that many
     * characters and one flag byte. It fills configCode, phoneCount, phoneNumbers and phoneFlags,
     * and returns false only when the code length is zero or less, which both callers treat as an
     * unrecognized frame. Reading past the end of the queue makes Vector.get throw
     * ArrayIndexOutOfBoundsException, which ends in the caller's outer catch.
     */
    static boolean parsePhoneConfig(Context context, String strSMS) {
        // Stays 0: each get is followed by remove at the same index, so the vector is used as a
        // queue.
        int parserIndex = 0;
        int smsConfigurationCodeLength = valueQueue.get(parserIndex);
        valueQueue.remove(parserIndex);
        if( smsConfigurationCodeLength <= 0 ) {
            return false;
        }

        // Each code byte is taken as an ASCII digit and its numeric value appended as decimal
        // text. Example: bytes 04 31 32 33 34 give configCode "1234".
        configCode = "";
        for (int i=0 ; i<smsConfigurationCodeLength ; i++) {
            int temp = valueQueue.get(parserIndex);
            valueQueue.remove(parserIndex);
            temp = temp - '0';
            configCode += temp;
        }

        phoneCount = valueQueue.get(parserIndex);				// number of defined phones
        valueQueue.remove(parserIndex);

        // A count below one still succeeds: both lists are emptied and the caller prints only the
        // heading.
        if( phoneCount < 1 ) {
            phoneNumbers.clear();
            phoneFlags.clear();
            return true;
        } else {
            phoneNumbers.clear();
            phoneFlags.clear();
            for(int i=0;i<phoneCount;i++) {

                int len = valueQueue.get(parserIndex);		// dlugosc numeru
                valueQueue.remove(parserIndex);

                String number="";
                // A zero length gives an empty number string, which is still added so the two
                // lists stay the same size.
                if( len >= 1 ) {
                    for(int ii=0;ii<len;ii++) {
                        int temp = valueQueue.get(parserIndex);
                        valueQueue.remove(parserIndex);

                        // Digit bytes are appended as their numeric value and any other byte as
                        // its character, so bytes 2B 31 give "+1".
                        if((temp >= '0') && (temp <= '9')) temp = temp - '0';
                        else {
                            char c = (char)temp;
                            number += new StringBuilder(1).append(c);
                            continue;
                        }
                        number += temp;
                    }
                }

                Log.i(MainActivity.logTag, "phone number:" + number);
                phoneNumbers.add(number);

                // The flag byte follows the number's characters directly and is stored as received
                // for the TEL/SMS/AP bit tests.
                int phoneFlag = valueQueue.get(parserIndex);
                valueQueue.remove(parserIndex);

                Log.i(MainActivity.logTag, "phone config:" + phoneFlag);
                phoneFlags.add(phoneFlag);
            }
        }
        return true;

    }

    /**
     * Parsing incoming AP frame
     * @param context context
     * @param smsBody sms body
     * @param indexCar sms car index - only if not display raport
     * @param isDisplay true if is results show, if false save to history
     * @return output as string
     */
    private static String parseHexToHtml(Context context, String smsBody, int indexCar, boolean isDisplay) {
        // History code for the frame, set by the first ticker that produces one because every
        // assignment below is guarded by eventID<0. Example: a frame with ticker 2 then ticker 3
        // is stored with 1000, not 1003; -1 means no history entry.
        int eventID=-1;
        // Filled only by ticker 11 and passed with the history entry; -1 when the frame carries no
        // such ticker.
        int alarmSource = -1;
        String carNameEvent;
        // Text for a non-alarm notification, set by some ticker 5 values; notifyStyle picks an
        // extra sound for it (1 or 2), and -1 means none.
        String notifyText = null;
        int notifyStyle = -1;
        // Each flag selects one reaction after decoding; they are tested there in a fixed order,
        // so at most one reaction runs per frame.
        boolean flagAlarm;
        boolean flagPosition;
        boolean flagConfig;
        boolean flagConfigWrite;

        // Any runtime exception from here on, including those from UI calls, lands in the outer
        // catch, which logs it and returns htmlOutput as built so far.
        try {
            if ( !isDisplay ) {
                Log.i(MainActivity.logTag, "parser parseHEX2HTML smsBody:" + smsBody);
            }

            // clear phone configuration popup if present (will prevent after event is shown
            if (PopupDialog.currentInstance!=null) {
                // Done first and in both modes, so an open phone configuration popup does not stay
                // over what this frame shows; a failure to dismiss is only printed and decoding
                // goes on.
                try {
                    PopupDialog.currentInstance.dismiss();
                    PopupDialog.currentInstance = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // clear cached data
            valueQueue.clear();
            // Every static result is reset here, so nothing from an earlier parse carries into
            // this one; callers must read the static results before the next parse starts.
            phoneNumbers.clear();
            phoneFlags.clear();
            configCode       = "";
            phoneCount       = 0;
            htmlOutput       = "";
            htmlHistory      = "";

            flagAlarm               = false;
            flagPosition			= false;
            flagConfig              = false;
            flagConfigWrite			= false;

            // A null body returns an empty string after the reset, with no history entry even in
            // SMS mode.
            if ( smsBody ==null )
                return "";

            Vector <Integer> valueQueueStore = new Vector<>();
            valueQueueStore.clear();

            // Anything before the first "##" is ignored; strCode keeps the marker and becomes the
            // history payload, while frame drops it for decoding.
            int index = smsBody.indexOf("##");
            if ( index<0 ) {
                // no frame marker - save as unrecognized message
                if ( !isDisplay ) {
                    String carName = "";
                    // The car code is looked up only for an index inside the car list, so an
                    // out-of-range index saves the entry with an empty car name.
                    if (MainActivity.cars.size()>0 && indexCar>=0 && indexCar<MainActivity.cars.size()) {
                        carName = MainActivity.cars.get(indexCar).carCode;
                    }
                    // Uses history code 1010, the same one saveUnrecognizedFrame writes, with the
                    // whole SMS body as payload.
                    History.instance.addEntryWithCode(context, 1010, -1, smsBody, carName);
                    if (MainActivity.instance!=null) MainActivity.instance.showHomeFromNotification();
                }
                return htmlOutput;
            }
            String strCode = smsBody.substring(index);
            String frame = smsBody.substring(index + 2);

            valueQueue.clear();
            // Stays -1 when the length pair is missing or not hex, so the smsLen<=0 test below
            // sends such frames to saveUnrecognizedFrame.
            int smsLen=-1;

            try {
                // The length byte counts itself, every following data byte and the checksum.
                // Example: "##04AABBCC" has length 4 and three further bytes.
                smsLen = Integer.parseInt(frame.substring(0, 2), 16);			// frame length byte
                frame = frame.substring(2);
            } catch (Exception e) {
                // invalid length byte, handled below
            }

            //--------------------------------------------------------------------------------------
            // Process frame
            //--------------------------------------------------------------------------------------
            if ( smsLen <= 0 ) { saveUnrecognizedFrame(context, smsBody, htmlOutput, indexCar, isDisplay); return htmlOutput; }
            // Reads smsLen-1 further bytes, so the checksum byte ends up last in valueQueue and
            // any text after it is ignored. If the text runs out, substring throws and the frame
            // is saved as unrecognized. Example: length 0x04 reads exactly three pairs.
            for (int i = 0; i < smsLen - 1; i++) {
                int temp = -1;
                try {
                    temp = Integer.parseInt(frame.substring(0, 2), 16);
                    valueQueue.add(temp);
                    frame = frame.substring(2);
                } catch (Exception e) {
                    saveUnrecognizedFrame(context, smsBody, htmlOutput, indexCar, isDisplay);
                    return htmlOutput;
                }
            }
            // CRC check
            int crc = 0;
            // At least one data byte plus the checksum is required; a frame of length 2 would hold
            // the checksum alone.
            if ( valueQueue.size()<2 ) {
                saveUnrecognizedFrame( context, smsBody, htmlOutput, indexCar, isDisplay);
                return htmlOutput;
            }

            // The checksum covers the length byte plus every queued byte except the CRC itself
            // (indices 0..smsLen-3), using the same complement rule as computeChecksum. Example:
            // length 0x04 with data 01 02 gives a sum of 7, and the expected CRC is 0xF8.
            crc = smsLen;
            for (int i = 0; i < smsLen-2; i++) {
                crc = crc + valueQueue.get(i);
            }
            crc = ~crc;
            crc = crc + 256;
            crc = crc & 255;
            // The last queued byte is the received checksum; a mismatch saves the body as
            // unrecognized with " CRC error" appended to the comment argument.
            if ( crc != valueQueue.get(valueQueue.size()-1) ) {
                saveUnrecognizedFrame(context, smsBody, htmlOutput + "\n CRC error", indexCar, isDisplay);
                return htmlOutput;
            }

            // Get car data - name, etc
            if ( !isDisplay ) {
                // In SMS mode both outputs start with the car code on its own line; display mode
                // leaves them without that heading.
                if ( indexCar>=0 && indexCar<MainActivity.cars.size() ) {
                    htmlOutput += MainActivity.cars.get(indexCar).carCode + "\n";
                    htmlHistory += MainActivity.cars.get(indexCar).carCode + "\n";
                }
            }

            //--------------------------------------------------------------------------------------
            // Tickers analysis
            //--------------------------------------------------------------------------------------
            while ( valueQueue.size()>1 ) {
                int command = valueQueue.get(0);
                valueQueue.remove(0);
                int len = valueQueue.get(0);
                valueQueue.remove(0);

                // An unknown command ends decoding at once through the default branch, so later
                // tickers in the same frame are not shown.
                switch (command) {

                    // status device
                    case 1: {
                        // Checks that the declared length is exactly five and that enough bytes
                        // remain before removing anything, so a short frame never throws here.
                        if (valueQueue.size() < len || len != 5) {
                            saveUnrecognizedFrame(context, smsBody, htmlOutput, indexCar, isDisplay);
                            return htmlOutput;
                        }

                        String comment="";
                        // Byte 0 picks one of eleven system states (an unknown value prints only
                        // the label), byte 1 adds a line when it is 1, and bytes 2 to 4 each print
                        // a label followed by the text for value 1 or 2. For bytes 2 to 4, value 0
                        // prints nothing and values above 2 print the label with no state text.
                        for (int ii=0 ; ii<5 ; ii++) {
                            int value = valueQueue.get(0);            // data
                            valueQueue.remove(0);

                            switch (ii) {
                                case 0:
                                    switch (value) {
                                        case 1:comment += "<b><font color=\"#ffffff\">" + context.getResources().getString(R.string.STR_SMS_RESP_STATUS_SYSTEM) + "</font></b> " + context.getResources().getString(R.string.STR_SMS_RESP_STATUS_SYSTEM_01) + "</br>"; break;
                                        case 2:comment += "<b><font color=\"#ffffff\">" + context.getResources().getString(R.string.STR_SMS_RESP_STATUS_SYSTEM) + "</font></b> " + context.getResources().getString(R.string.STR_SMS_RESP_STATUS_SYSTEM_02) + "</br>"; break;
                                        case 3:comment += "<b><font color=\"#ffffff\">" + context.getResources().getString(R.string.STR_SMS_RESP_STATUS_SYSTEM) + "</font></b> " + context.getResources().getString(R.string.STR_SMS_RESP_STATUS_SYSTEM_03) + "</br>"; break;
                                        case 4:comment += "<b><font color=\"#ffffff\">" + context.getResources().getString(R.string.STR_SMS_RESP_STATUS_SYSTEM) + "</font></b> " + context.getResources().getString(R.string.STR_SMS_RESP_STATUS_SYSTEM_04) + "</br>"; break;
                                        case 5:comment += "<b><font color=\"#ffffff\">" + context.getResources().getString(R.string.STR_SMS_RESP_STATUS_SYSTEM) + "</font></b> " + context.getResources().getString(R.string.STR_SMS_RESP_STATUS_SYSTEM_05) + "</br>"; break;
                                        case 6:comment += "<b><font color=\"#ffffff\">" + context.getResources().getString(R.string.STR_SMS_RESP_STATUS_SYSTEM) + "</font></b> " + context.getResources().getString(R.string.STR_SMS_RESP_STATUS_SYSTEM_06) + "</br>"; break;
                                        case 7:comment += "<b><font color=\"#ffffff\">" + context.getResources().getString(R.string.STR_SMS_RESP_STATUS_SYSTEM) + "</font></b> " + context.getResources().getString(R.string.STR_SMS_RESP_STATUS_SYSTEM_07) + "</br>"; break;
                                        case 8:comment += "<b><font color=\"#ffffff\">" + context.getResources().getString(R.string.STR_SMS_RESP_STATUS_SYSTEM) + "</font></b> " + context.getResources().getString(R.string.STR_SMS_RESP_STATUS_SYSTEM_08) + "</br>"; break;
                                        case 9:comment += "<b><font color=\"#ffffff\">" + context.getResources().getString(R.string.STR_SMS_RESP_STATUS_SYSTEM) + "</font></b> " + context.getResources().getString(R.string.STR_SMS_RESP_STATUS_SYSTEM_09) + "</br>"; break;
                                        case 10:comment += "<b><font color=\"#ffffff\">" + context.getResources().getString(R.string.STR_SMS_RESP_STATUS_SYSTEM) + "</font></b> " + context.getResources().getString(R.string.STR_SMS_RESP_STATUS_SYSTEM_0A) + "</br>"; break;
                                        case 11:comment += "<b><font color=\"#ffffff\">" + context.getResources().getString(R.string.STR_SMS_RESP_STATUS_SYSTEM) + "</font></b> " + context.getResources().getString(R.string.STR_SMS_RESP_STATUS_SYSTEM_0B) + "</br>"; break;
                                        default: comment += "<b><font color=\"#ffffff\">" + context.getResources().getString(R.string.STR_SMS_RESP_STATUS_SYSTEM) + "</font></b> " + "</br>"; break;
                                    }
                                    break;
                                case 1:
                                    if (value == 1) {
                                        comment += "<b>" + context.getResources().getString(R.string.STR_SMS_RESP_STATUS_INFORM_DODATK_1) + "</b></br>";
                                    }
                                    break;
                                case 2:
                                    if ( value>0 ) comment += "<b><font color=\"#ffffff\">" + context.getResources().getString(R.string.STR_SMS_RESP_STATUS_POKRYWY  ) + "</font></b> ";
                                    if ( value==1 ) comment += context.getResources().getString(R.string.STR_SMS_RESP_STATUS_POKRYWY_1) + "</br>";
                                    if ( value==2 ) comment += context.getResources().getString(R.string.STR_SMS_RESP_STATUS_POKRYWY_2) + "</br>";
                                    break; // Pokrywy
                                case 3:
                                    if ( value>0 ) comment += "<b><font color=\"#ffffff\">" + context.getResources().getString(R.string.STR_SMS_RESP_STATUS_ZAPLON  ) + "</font></b> ";
                                    if ( value==1 ) comment += context.getResources().getString(R.string.STR_SMS_RESP_STATUS_ZAPLON_1) + "</br>";
                                    if ( value==2 ) comment += context.getResources().getString(R.string.STR_SMS_RESP_STATUS_ZAPLON_2) + "</br>";
                                    break; // Zapłon
                                case 4:
                                    if ( value>0 ) comment += "<b><font color=\"#ffffff\">" + context.getResources().getString(R.string.STR_SMS_RESP_STATUS_AUX  ) + "</font></b> ";
                                    if ( value==1 ) comment += context.getResources().getString(R.string.STR_SMS_RESP_STATUS_AUX_1) + "</br>";
                                    if ( value==2 ) comment += context.getResources().getString(R.string.STR_SMS_RESP_STATUS_AUX_2) + "</br>";
                                    break; // AUX
                                default: break;
                            }
                        }

                        // This ticker's text goes to both outputs, as does the text of tickers 2
                        // to 7, 9 and 14.
                        htmlOutput = htmlOutput + comment;
                        htmlHistory = htmlHistory + comment;
                        if ( eventID<0 ) eventID = 1002;
                        break;
                    }

                    // ticker 02
                    case 2: {
                        if (valueQueue.size() < len || len != 3) {
                            saveUnrecognizedFrame(context, smsBody, htmlOutput, indexCar, isDisplay);
                            return htmlOutput;
                        }

                        int voltHi = valueQueue.get(0);            // data
                        valueQueue.remove(0);
                        int voltLo = valueQueue.get(0);            // data
                        valueQueue.remove(0);
                        // Voltage is a big-endian 16-bit count of hundredths of a volt. Example:
                        // bytes 04 D2 give 1234, shown as "12.34V"; String.format uses the default
                        // locale, so the decimal separator can be a comma.
                        int volt   = voltHi*256 + voltLo;
                        float voltage = volt*0.01F;
                        String strVoltage = "" + String.format("%.2f", voltage) + "V";
                        int power  = valueQueue.get(0);            // data
                        valueQueue.remove(0);

                        String comment="<b><font color=\"#ffffff\">" + context.getResources().getString(R.string.STR_SMS_RESP_STATUS_POWER_VOLTAGE) + "</font></b> " + strVoltage + "</br>";
                        comment += "<b><font color=\"#ffffff\">" + context.getResources().getString(R.string.STR_SMS_RESP_STATUS_POWER) + "</font></b> ";
                        // Power values other than 1 and 2 leave the label with no state text after
                        // it.
                        switch (power) {
                            // zasilanie
                            case 1:comment += context.getResources().getString(R.string.STR_SMS_RESP_STATUS_POWER_1); break;
                            case 2:comment += context.getResources().getString(R.string.STR_SMS_RESP_STATUS_POWER_2); break;
                            default: break;
                        }
                        comment+="</br>";
                        htmlOutput = htmlOutput + comment;	htmlHistory = htmlHistory + comment; if (eventID<0) eventID = 1000;
                    } break;

                    // car position ----------------------------------------------------------------
                    case 3: {
                        // Position ticker: exactly seven data bytes, six for the coordinates and
                        // one for speed, which is printed as the raw byte with the unit string.
                        if (valueQueue.size()<len || len != 7) { saveUnrecognizedFrame(context, smsBody, htmlOutput, indexCar, isDisplay); return htmlOutput; }

                        int latlon0  = valueQueue.get(0);				// B0
                        valueQueue.remove(0);
                        int latlon1  = valueQueue.get(0);				// B1
                        valueQueue.remove(0);
                        int latlon2  = valueQueue.get(0);				// B2
                        valueQueue.remove(0);
                        int latlon3  = valueQueue.get(0);				// B3
                        valueQueue.remove(0);
                        int latlon4  = valueQueue.get(0);				// B4
                        valueQueue.remove(0);
                        int latlon5  = valueQueue.get(0);				// B5
                        valueQueue.remove(0);
                        int speed    = valueQueue.get(0);				// B6
                        valueQueue.remove(0);

                        float lat;	int int_lat;
                        float lon;	int int_lon;
                        // Latitude and longitude are 24-bit big-endian fractions of their full
                        // range: latitude runs from +90 at 0 down toward -90 at 0xFFFFFF,
                        // longitude from -180 up toward +180. Example: 0x800000 (8388608) gives
                        // 0.0 for both, and 0x400000 gives latitude 45.0 and longitude -90.0.
                        int_lat = 65536*latlon0+256*latlon1+latlon2;
                        lat = int_lat*-180.0F/(float)(256*256*256) + 90.0F;

                        int_lon = 65536*latlon3+256*latlon4+latlon5;
                        lon = int_lon*360.0F/(float)(256*256*256) - 180.0F;

                        String str_speed= context.getResources().getString(R.string.STR_SMS_RESP_GPS_CAR_SPEED_UNIT);
                        String str_deg	= context.getResources().getString(R.string.STR_SMS_RESP_GPS_DEGREE);

                        String comment  = "<b><font color=\"#ffffff\">" + context.getResources().getString(R.string.STR_SMS_RESP_GPS_POSITION) + "</font></b></br>";
                        comment += "<b><font color=\"#ffffff\">" + context.getResources().getString(R.string.STR_SMS_RESP_GPS_LATITUDE) +  "</font></b> "  + lat + str_deg + "</br>";
                        comment += "<b><font color=\"#ffffff\">" + context.getResources().getString(R.string.STR_SMS_RESP_GPS_LONGITUDE) + "</font></b> " + lon + str_deg + "</br>";
                        comment += "<b><font color=\"#ffffff\">" + context.getResources().getString(R.string.STR_SMS_RESP_GPS_CAR_SPEED) + "</font></b> "  + speed + " " + str_speed  + "</br>";
                        // Writing the shared latitude/longitude and setting flagPosition later
                        // sends the user to the radar view or home screen in SMS mode.
                        htmlOutput = htmlOutput + comment;	htmlHistory = htmlHistory + comment; latitude = lat; longitude = lon; if (eventID<0) eventID = 1003;
                        flagPosition=true;
                    } break;

                    // ticker 04
                    case 4: {
                        // Version ticker: two bytes of device type, two version bytes, then the hw
                        // and jezyk bytes.
                        if (valueQueue.size()<len || len != 6) { saveUnrecognizedFrame(context, smsBody, htmlOutput, indexCar, isDisplay); return htmlOutput; }
                        int devtypeHi	= valueQueue.get(0);
                        valueQueue.remove(0);
                        int devtypeLo	= valueQueue.get(0);
                        valueQueue.remove(0);
                        // The device type is big-endian 16-bit, so bytes 01 FF give 511.
                        int devtype		= devtypeHi*256 + devtypeLo;
                        int ver1 		= valueQueue.get(0);
                        valueQueue.remove(0);
                        int ver2 		= valueQueue.get(0);
                        valueQueue.remove(0);
                        int hw			= valueQueue.get(0);		// hw
                        valueQueue.remove(0);
                        int jezyk		= valueQueue.get(0);		// jezyk
                        valueQueue.remove(0);
                        String strDevtype="";
                        // Only devtype 511 is treated as GPS01. Every other value is shown and
                        // stored as GPS02, and the stored device type (bufferSize) is normalised to 512.
                        if ( devtype == 511 ) strDevtype=" GPS01";
                        else strDevtype=" GPS02";
                        String strVer1="";
                        String strVer2="";
                        String strHW="";

                        // Both version parts are zero-padded to two decimal digits and joined.
                        // Example: ver1 1 and ver2 5 show as "0105".
                        if ( ver2<10 ) strVer2 = "0" + ver2;		else strVer2 = "" + ver2;
                        if ( ver1<10 ) strVer1 = "0" + ver1;		else strVer1 = "" + ver1;
                        strVer1 += strVer2;

                        // Save device type of the car the SMS came from
                        if ( MainActivity.cars.size()>0 ) {
                            if (indexCar >= 0 && indexCar < MainActivity.cars.size()) {
                                if (!isDisplay) {
                                    if (MainActivity.cars.get(indexCar).bufferSize != devtype) {
                                        if (devtype != 511) MainActivity.cars.get(indexCar).bufferSize = 512;
                                        else MainActivity.cars.get(indexCar).bufferSize = 511;
                                        Common.saveSettings(MainActivity.instance);
                                        if (HomeFragment.instance != null) {
                                            AlertDialog.Builder adb = new AlertDialog.Builder(MainActivity.instance);
                                            adb.setTitle(R.string.STR_AUTOCONFIGURATION_POPUP_TITLE);
                                            String text = MainActivity.instance.getString(R.string.STR_AUTOCONFIGURATION_POPUP_TEXT);
                                            String popupText = "";
                                            if (text != null) {
                                                // The *vehicle* and *ds_version* placeholders in the
                                                // resource text are replaced with the quoted car
                                                // code and the GPS01/GPS02 label.
                                                popupText = text.replace("*vehicle*", "'" + MainActivity.cars.get(indexCar).carCode + "'").replace("*ds_version*", (devtype != 511) ? "GPS02" : "GPS01");
                                            }
                                            adb.setMessage(popupText);
                                            adb.setIcon(android.R.drawable.ic_dialog_alert);
                                            adb.setCancelable(false);
                                            adb.setNegativeButton(android.R.string.ok, null).show();
                                        }

                                    }
                                }
                            }
                        }


                        String comment  = "<b><font color=\"#ffffff\">" + context.getResources().getString(R.string.STR_SMS_RESP_SOFT_VERSION_DEVICE_TYPE)  + "</font></b>" + strDevtype  + "</br>";
                        comment += "<b><font color=\"#ffffff\">" + context.getResources().getString(R.string.STR_SMS_RESP_SOFT_VERSION_VERSION)      + "</font></b> "   + strVer1    + "</br>";
                        // The hw and jezyk bytes are each shown as two lowercase hex digits and
                        // joined, so hw 0x1A and jezyk 3 give "1a03".
                        if ( hw<=15 ) strHW += "0" + Integer.toHexString(hw); else strHW+= "" + Integer.toHexString(hw);
                        if ( jezyk<=15 ) strHW += "0" + Integer.toHexString(jezyk); else strHW+= "" + Integer.toHexString(jezyk);
                        comment += "<b><font color=\"#ffffff\">" + context.getResources().getString(R.string.STR_SMS_RESP_SOFT_VERSION_PRODUCT_CODE)  + "</font></b> "   + strHW    + "</br>";
                        htmlOutput = htmlOutput + comment;	htmlHistory = htmlHistory + comment; if (eventID<0) eventID = 1004;
                    } break;


                    // ticker 05
                    case 5: {
                        // Only one data byte is removed here, whatever len declares; the check
                        // only ensures that byte exists.
                        if (valueQueue.size() < 1) {
                            saveUnrecognizedFrame(context, smsBody, htmlOutput, indexCar, isDisplay);
                            return htmlOutput;
                        }

                        int temp = valueQueue.get(0);            // data
                        valueQueue.remove(0);

                        String strTemp;
                        // Values without a case, including 0x0D and 0x0E, add an empty line to
                        // both outputs.
                        switch (temp) {
                            case 0x01: strTemp = context.getResources().getString(R.string.STR_SMS_RESP_INFO_1); break;
                            case 0x02: strTemp = context.getResources().getString(R.string.STR_SMS_RESP_INFO_2); break;
                            case 0x03: strTemp = context.getResources().getString(R.string.STR_SMS_RESP_INFO_3); break;
                            case 0x04: strTemp = context.getResources().getString(R.string.STR_SMS_RESP_INFO_4); break;
                            case 0x05: strTemp = context.getResources().getString(R.string.STR_SMS_RESP_INFO_5); break;
                            case 0x06: strTemp = context.getResources().getString(R.string.STR_SMS_RESP_INFO_6); break;
                            case 0x07: strTemp = context.getResources().getString(R.string.STR_SMS_RESP_INFO_7); break;
                            case 0x08: strTemp = context.getResources().getString(R.string.STR_SMS_RESP_INFO_8); break;
                            // 0x09 sets notifyText in both modes, while 0x0B and 0x0F set it only
                            // in SMS mode and also choose the extra sound through notifyStyle.
                            // notifyText is used only when none of the four flags is set.
                            case 0x09:
                                strTemp = context.getResources().getString(R.string.STR_SMS_RESP_INFO_9);
                                notifyText = strTemp;
                                break;
                            case 0x0A: strTemp = context.getResources().getString(R.string.STR_SMS_RESP_INFO_A); break;
                            case 0x0B:
                                strTemp = context.getResources().getString(R.string.STR_SMS_RESP_INFO_B);
                                if (!isDisplay) {
                                    notifyText = strTemp;
                                    notifyStyle = 1;
                                }
                                break;
                            case 0x0C: strTemp = context.getResources().getString(R.string.STR_SMS_RESP_INFO_C); break;
                            case 0x0F:
                                strTemp = context.getResources().getString(R.string.STR_SMS_RESP_INFO_F);
                                if (!isDisplay) {
                                    notifyText = strTemp;
                                    notifyStyle = 2;
                                }
                                break;
                            default:
                                strTemp = "";
                                break;
                        }

                        htmlOutput = htmlOutput + strTemp + "</br>";
                        htmlHistory = htmlHistory + strTemp + "</br>";
                        // Value 0x05 alone leaves eventID untouched, so a frame holding only that
                        // ticker writes no history entry.
                        if (temp != 0x05 && eventID < 0) eventID = 1008;
                    }
                    break;


                    case 6: {
                        // Last-position ticker: exactly eleven bytes, six for the coordinates and
                        // five for the UTC year, month, day, hour and minute.
                        if (valueQueue.size() < len || len != 11) {
                            saveUnrecognizedFrame(context, smsBody, htmlOutput, indexCar, isDisplay);
                            return htmlOutput;
                        }
                        int latlon0 = valueQueue.get(0);                // B0
                        valueQueue.remove(0);
                        int latlon1 = valueQueue.get(0);                // B1
                        valueQueue.remove(0);
                        int latlon2 = valueQueue.get(0);                // B2
                        valueQueue.remove(0);
                        int latlon3 = valueQueue.get(0);                // B3
                        valueQueue.remove(0);
                        int latlon4 = valueQueue.get(0);                // B4
                        valueQueue.remove(0);
                        int latlon5 = valueQueue.get(0);                // B5
                        valueQueue.remove(0);

                        float lat;
                        int int_lat;
                        float lon;
                        int int_lon;
                        // Uses the same 24-bit position encoding as ticker 3, so 0x800000 again
                        // decodes to 0.0.
                        int_lat = 65536 * latlon0 + 256 * latlon1 + latlon2;
                        lat = int_lat * -180.0F / (float) (256 * 256 * 256) + 90.0F;
                        int_lon = 65536 * latlon3 + 256 * latlon4 + latlon5;
                        lon = int_lon * 360.0F / (float) (256 * 256 * 256) - 180.0F;

                        int year = valueQueue.get(0);                // B6
                        valueQueue.remove(0);
                        // The year byte counts years after 2000: a byte value N becomes 2000+N.
                        year = year + 2000;
                        int mon = valueQueue.get(0);                // B7
                        valueQueue.remove(0);
                        int day = valueQueue.get(0);                // B8
                        valueQueue.remove(0);
                        int h = valueQueue.get(0);                // B9
                        valueQueue.remove(0);
                        int min = valueQueue.get(0);                // B10
                        valueQueue.remove(0);

                        String smon, sday, sh, smin;
                        // These zero-padded fields form the UTC part of the printed time.
                        if (mon < 10) smon = "0" + mon;
                        else smon = "" + mon;
                        if (day < 10) sday = "0" + day;
                        else sday = "" + day;
                        if (h < 10) sh = "0" + h;
                        else sh = "" + h;
                        if (min < 10) smin = "0" + min;
                        else smin = "" + min;

                        String str_deg = context.getResources().getString(R.string.STR_SMS_RESP_GPS_DEGREE);

                        // local time
                        String localHh = "", localMm = "", localDdd = "", localMmm = "", localYyyy = "";

                        // The received time is UTC: fields are set in a GMT calendar,
                        // Calendar.MONTH is zero-based so mon-1 is passed, and seconds are set to
                        // 0.
                        Calendar calUTC = Calendar.getInstance();
                        calUTC.setTimeZone(TimeZone.getTimeZone("GMT+0:00"));
                        calUTC.set(year, mon - 1, day, h, min, 0);

                        // force field computation in UTC before switching zone
                        calUTC.get(Calendar.YEAR);
                        calUTC.get(Calendar.MONTH);
                        calUTC.get(Calendar.DAY_OF_MONTH);
                        calUTC.get(Calendar.HOUR_OF_DAY);
                        calUTC.get(Calendar.MINUTE);
                        calUTC.get(Calendar.SECOND);

                        // After the zone switch the same instant is read back in the device's
                        // default zone, and the get calls below recompute the fields for that
                        // zone. Example: 23:30 UTC in a zone at UTC+2 reads back as 01:30 on the
                        // following day.
                        TimeZone tz = TimeZone.getDefault();
                        calUTC.setTimeZone(tz);

                        calUTC.get(Calendar.YEAR);
                        calUTC.get(Calendar.MONTH);
                        calUTC.get(Calendar.DAY_OF_MONTH);
                        calUTC.get(Calendar.HOUR_OF_DAY);
                        calUTC.get(Calendar.MINUTE);
                        calUTC.get(Calendar.SECOND);

                        // Year
                        localYyyy = "" + calUTC.get(Calendar.YEAR);
                        // Month
                        int ihlpMonth = calUTC.get(Calendar.MONTH);
                        // Calendar.MONTH is zero-based, so one is added back before printing.
                        ihlpMonth++;
                        if (ihlpMonth < 10) localMmm = "0" + ihlpMonth;
                        else localMmm = "" + ihlpMonth;
                        // Day
                        int ihlpDay = calUTC.get(Calendar.DAY_OF_MONTH);
                        if (ihlpDay < 10) localDdd = "0" + ihlpDay;
                        else localDdd = "" + ihlpDay;
                        // Hour
                        int ihlpHour = calUTC.get(Calendar.HOUR_OF_DAY);
                        if (ihlpHour < 10) localHh = "0" + ihlpHour;
                        else localHh = "" + ihlpHour;
                        // Minute
                        int ihlpMinute = calUTC.get(Calendar.MINUTE);
                        if (ihlpMinute < 10) localMm = "0" + ihlpMinute;
                        else localMm = "" + ihlpMinute;
                        // The zone ID, not a display name, is printed after the local time.
                        String localTimeZone = tz.getID();

                        String comment = "<b><font color=\"#ffffff\">" + context.getResources().getString(R.string.STR_SMS_RESP_OSTATNIA_POZYCJA_GPS) + "</font></b></br>";
                        comment += "<b><font color=\"#ffffff\">" + context.getResources().getString(R.string.STR_SMS_RESP_OSTATNIA_POZYCJA_GPS_SZER) + "</font></b> " + lat + str_deg + "</br>";
                        comment += "<b><font color=\"#ffffff\">" + context.getResources().getString(R.string.STR_SMS_RESP_OSTATNIA_POZYCJA_GPS_DLUG) + "</font></b> " + lon + str_deg + "</br>";
                        comment += "<b><font color=\"#ffffff\">" + context.getResources().getString(R.string.STR_SMS_RESP_OSTATNIA_POZYCJA_GPS_DATA) + "</font></b> ";
                        // Both times share one line: the UTC time first, then the local time
                        // followed by the zone ID.
                        comment += year + "-" + smon + "-" + sday + "  " + sh + ":" + smin + " (UTC), ";
                        comment += localYyyy + "-" + localMmm + "-" + localDdd + "  " + localHh + ":" + localMm + " (" + localTimeZone + ")</br>";

                        htmlOutput = htmlOutput + comment;
                        htmlHistory = htmlHistory + comment;
                        latitude = lat;
                        longitude = lon;
                        if (eventID < 0) eventID = 1005;

                        flagPosition = true;
                    }
                    break;


                    // alarm memory
                    case 7: {
                        if (valueQueue.size() < len || len != 3) {
                            saveUnrecognizedFrame(context, smsBody, htmlOutput, indexCar, isDisplay);
                            return htmlOutput;
                        }
                        int source1 = valueQueue.get(0);        // data 1
                        valueQueue.remove(0);
                        int source2 = valueQueue.get(0);        // data 2
                        valueQueue.remove(0);
                        int source3 = valueQueue.get(0);        // data 3
                        valueQueue.remove(0);

                        String comment = "<b><font color=\"#ffffff\">" + context.getResources().getString(R.string.STR_SMS_RESP_PAMIEC_ALARMOW) + "</font></b></br>";
                        int source = 0;
                        // The three alarm memory slots are printed in order as (1), (2), (3), each
                        // through getAlarmSourceText, so a source outside 0 to 20 shows the
                        // unknown text.
                        for (int i = 0; i < 3; i++) {
                            switch (i) {
                                case 0:
                                    source = source1;
                                    break;
                                case 1:
                                    source = source2;
                                    break;
                                case 2:
                                    source = source3;
                                    break;
                                default:
                                    source = 0;
                                    break;
                            }
                            comment += "<b><font color=\"#ffffff\">(" + (i + 1) + "):</font></b> ";
                            comment += getAlarmSourceText(context, source);
                            comment += "</br>";
                        }
                        htmlOutput = htmlOutput + comment;
                        htmlHistory = htmlHistory + comment;
                        if (eventID < 0) eventID = 1006;
                    }
                    break;


                    // phone configuration after write
                    case 8: {
                        // Phone configuration tickers need at least five data bytes, and len only
                        // bounds this check; parsePhoneConfig decides how many bytes are actually
                        // removed.
                        if (valueQueue.size() < len || len < 5) {
                            saveUnrecognizedFrame(context, smsBody, htmlOutput, indexCar, isDisplay);
                            return htmlOutput;
                        }

                        // parsePhoneConfig fills the static phone lists and configCode, which the
                        // flagConfigWrite branch later compares with what was sent.
                        if (parsePhoneConfig(context, smsBody) == false) {
                            saveUnrecognizedFrame(context, smsBody, htmlOutput, indexCar, isDisplay);
                            return htmlOutput;
                        }

                        String comment = context.getResources().getString(R.string.STR_SMS_RESP_KONFIGURACJA_TELEFONOW) + "\n";
                        int temp = -1;
                        // Each phone prints its number, then a label for each set flag bit on the
                        // next line. Example: flags 5 print the TEL and AP labels.
                        for (int i = 0; i < phoneCount; i++) {
                            comment += phoneNumbers.get(i) + "\n";
                            temp = phoneFlags.get(i);
                            if ((temp & 4) > 0) comment += context.getResources().getString(R.string.STR_SMS_RESP_KONFIGURACJA_TELEFONOW_TEL) + " ";
                            if ((temp & 2) > 0) comment += context.getResources().getString(R.string.STR_SMS_RESP_KONFIGURACJA_TELEFONOW_SMS) + " ";
                            if ((temp & 1) > 0) comment += context.getResources().getString(R.string.STR_SMS_RESP_KONFIGURACJA_TELEFONOW_AP ) + " ";
                            comment += "\n";
                        }

                        // The phone list goes only to htmlOutput; in display mode this ticker
                        // contributes nothing to the returned text.
                        htmlOutput = htmlOutput + comment;

                        if (eventID < 0) eventID = 1007;
                        flagConfigWrite = true;
                    }
                    break;

                    // trigger alarm
                    case 9: {
                        Log.i(MainActivity.logTag, "Parser parseHEX2HTML() wyzwolono alarm - zrodlo alarmu [9]");
                        // Alarm ticker: exactly one data byte, the alarm source passed to
                        // getAlarmSourceText.
                        if (valueQueue.size() < len || len != 1) {
                            saveUnrecognizedFrame(context, smsBody, htmlOutput, indexCar, isDisplay);
                            return htmlOutput;
                        }
                        int temp = valueQueue.get(0);            // data
                        valueQueue.remove(0);

                        String comment = "<b><font color=\"#ffffff\">" + context.getResources().getString(R.string.STR_SMS_RESP_ALARM_SOURCE) + "</font></b> ";

                        // Logging only; every source value is printed the same way below.
                        if(!isDisplay) {
                            if(temp==7) Log.i(MainActivity.logTag, "parseHEX2HTML() 'Wyzwolono alarm' alarmSource: maska");
                            else if(temp==11) Log.i(MainActivity.logTag, "parseHEX2HTML() 'Wyzwolono alarm' alarmSource: stacyjka");
                            else Log.i(MainActivity.logTag, "parseHEX2HTML() 'Wyzwolono alarm' alarmSource:" + temp);
                        }

                        comment += getAlarmSourceText(context, temp);
                        comment+="</br>";

                        htmlOutput = htmlOutput + comment;
                        htmlHistory = htmlHistory + comment;
                        if (eventID < 0) eventID = 1001;
                        // flagAlarm makes the alarm reaction run later, ahead of any position or
                        // configuration reaction.
                        flagAlarm = true;
                    }
                    break;

                    // phone configuration read
                    case 10: {
                        if (valueQueue.size() < len || len < 5) {
                            saveUnrecognizedFrame(context, smsBody, htmlOutput, indexCar, isDisplay);
                            return htmlOutput;
                        }

                        if (parsePhoneConfig(context, smsBody) == false) {
                            saveUnrecognizedFrame(context, smsBody, htmlOutput, indexCar, isDisplay);
                            return htmlOutput;
                        }

                        String comment = context.getResources().getString(R.string.STR_SMS_RESP_KONFIGURACJA_TELEFONOW) + "\n";
                        // Only the heading goes into htmlHistory; the phone list below is added to
                        // htmlOutput alone.
                        htmlHistory = htmlHistory + comment;

                        int temp = -1;
                        for (int i = 0; i < phoneCount; i++) {
                            comment += phoneNumbers.get(i) + "\n";
                            temp = phoneFlags.get(i);
                            if ((temp & 4) > 0) comment += context.getResources().getString(R.string.STR_SMS_RESP_KONFIGURACJA_TELEFONOW_TEL) + " ";
                            if ((temp & 2) > 0) comment += context.getResources().getString(R.string.STR_SMS_RESP_KONFIGURACJA_TELEFONOW_SMS) + " ";
                            if ((temp & 1) > 0) comment += context.getResources().getString(R.string.STR_SMS_RESP_KONFIGURACJA_TELEFONOW_AP ) + " ";
                            comment += "\n";
                        }

                        htmlOutput = htmlOutput + comment;

                        if (eventID < 0) eventID = 1009;
                        // flagConfig hands the lists to the device configuration screen later, but
                        // only while a read request is pending.
                        flagConfig = true;
                    }
                    break;

                    // alarm source byte
                    case 11: {
                        if (valueQueue.size() < len || len != 1) {
                            saveUnrecognizedFrame(context, smsBody, htmlOutput, indexCar, isDisplay);
                            return htmlOutput;
                        }
                        int temp = valueQueue.get(0);            // data
                        valueQueue.remove(0);
                        // The source is not printed; it is stored in the history entry alongside
                        // eventID.
                        alarmSource = temp;
                    }
                    break;

                    // ignored tickers
                    case 12:
                    // Commands 12 and 13 remove no data bytes here, so any data they carry is read
                    // as the next command and length.
                    case 13:
                        break;

                    case 14: { // Informowanie o zdarzeniach IMMObilizera
                        Log.i(MainActivity.logTag, "Parser parseHEX2HTML() [14] Informowanie o zdarzeniach IMMObilizera");
                        if (valueQueue.size() < len || len != 1) {
                            saveUnrecognizedFrame(context, smsBody, htmlOutput, indexCar, isDisplay);
                            return htmlOutput;
                        }
                        int temp = valueQueue.get(0);            // data
                        valueQueue.remove(0);

                        String comment = "";
                        // Value 0 maps to code 1012 and value 1 to 1011; any other value adds an
                        // empty line and leaves eventID as it was.
                        switch (temp) {
                            case 0x00: {
                                comment += context.getResources().getString(R.string.STR_SMS_RESP_IMMO_ALARM_END);
                                if (eventID < 0) eventID = 1012;
                            }
                            break;

                            case 0x01: {
                                comment += context.getResources().getString(R.string.STR_SMS_RESP_IMMO_ALARM_START);
                                if (eventID < 0) eventID = 1011;
                            }
                            break;

                            default:
                                break;
                        }
                        comment += "</br>";

                        htmlOutput = htmlOutput + comment;
                        htmlHistory = htmlHistory + comment;
                        // flagAlarm is set for every value, so the immobilizer notification is
                        // shown for both 0 and 1.
                        flagAlarm = true;
                    }
                    break;


                    default:
                        saveUnrecognizedFrame(context, smsBody, htmlOutput, indexCar, isDisplay);
                        return htmlOutput;
                }
            }

            //--------------------------------------------------------------------------------------
            // Show results
            //--------------------------------------------------------------------------------------
            if (isDisplay ) {
                // Display mode returns htmlHistory wrapped in a UTF-8 meta head and a transparent
                // body; no history entry, notification or car setting change happens in this mode.
                String headerString = "<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/></head>"
                        + "<body style=\"background-color:transparent;\">";
                htmlHistory = headerString + htmlHistory + "</body>";
                return htmlHistory;
            } else {
                carNameEvent = "";
                if (MainActivity.cars.size() > 0 && indexCar >= 0 && indexCar < MainActivity.cars.size()) {
                    carNameEvent = MainActivity.cars.get(indexCar).carCode;
                }

                // A history entry is written only when some ticker set eventID; its payload is
                // strCode, the SMS text from "##" on.
                if (eventID >= 0) { // save event to history
                    Log.i(MainActivity.logTag, "Parser parseHEX2XML() --- save to history event id:" + eventID);
                    Debug.log("parseHEX() addHistoryItem \ncarNameEvent:" + carNameEvent + "\neventID:" + eventID + "\nEventName" + History.instance.getCommandName(eventID) + "\nstrCodeForHistory:" + strCode);
                    History.instance.addEntryWithCode(context, eventID, alarmSource, strCode, carNameEvent);
                }

                //----------------------------------------------------------------------------------
                // Show popup with flag or notification
                //----------------------------------------------------------------------------------

                if ( flagAlarm ) {
                    // Alarm wins over position, configuration read, configuration write and the
                    // default branch, in that order, and only the first matching branch runs.
                    // Example: a frame with tickers 9 and 3 plays the alarm and never reaches the
                    // radar code.
                    Log.i(MainActivity.logTag, "Parser parseHEX2XML() --- flagAlarm");

                    String title="", text="", carName="";
                    boolean useVibrations;
                    // alarm INMMOBILIZER STATUS
                    if (eventID==1011 || eventID==1012 ) {
                        // play alarm sound
                        if(eventID==1011) {
                            // The alarm sound and SMS siren flag are set only for 1011; 1012 gets
                            // the notification without these two calls. The branch follows
                            // eventID, the first ticker's code, so a frame with ticker 9 before
                            // ticker 14 takes the general alarm branch.
                            Common.playAlarm(context, 2000);
                            Common.setSmsSirene(context, true);
                        }

                        if ( indexCar>=0 && indexCar<MainActivity.cars.size() ) carName=MainActivity.cars.get(indexCar).carCode;
                        title = context.getString( R.string.STR_NOTIFICATION_IMMO_ALARM_TITLE  );
                        text = context.getString(  R.string.STR_NOTIFICATION_IMMO_ALARM_TEXT ) + " " + carName;
                        useVibrations = Common.useVibrations;
                        // isAlarm true selects the alarm icon and the long vibration pattern in
                        // showNotification and skips its explicit default sound.
                        Parser.showNotification(context, title, text, true, useVibrations);
                        if (MainActivity.instance != null) {
                            MainActivity.instance.showHomeFromNotification();
                        }
                    } else {
                        // play alarm sound
                        Common.playAlarm(context, 2000);
                        // The general alarm branch always plays the alarm sound and sets the siren
                        // flag before notifying.
                        Common.setSmsSirene(context, true);

                        if ( indexCar>=0 && indexCar<MainActivity.cars.size() ) carName=MainActivity.cars.get(indexCar).carCode;
                        title = context.getString( R.string.STR_NOTIFICATION_ALARM_TITLE );
                        text = context.getString( R.string.STR_NOTIFICATION_ALARM_TEXT ) + " " + carName;
                        useVibrations = Common.useVibrations;
                        Parser.showNotification(context, title, text, true, useVibrations);
                        if (MainActivity.instance != null) {
                            MainActivity.instance.showHomeFromNotification();
                        }
                    }
                }

                else
                    if ( flagPosition ) {
                        Log.i(MainActivity.logTag, "Parser parseHEX2XML() --- flagPosition");
                        // A position requested from the radar screen clears the waiting flag and
                        // shows the result there; otherwise the home screen is shown.
                        if (RadarFragment.waitingForCarPosition) {
                            RadarFragment.waitingForCarPosition =false;
                            if (MainActivity.instance != null) {
                                MainActivity.instance.showReceivedPositionOnRadar();
                            }
                        } else if (MainActivity.instance != null) {
                            MainActivity.instance.showHomeFromNotification();
                        }
                    }

                    else

                        if ( flagConfig ) {
                            Log.i(MainActivity.logTag, "Parser parseHEX2XML() --- flagConfigRead");
                            // The read reaction runs only when Common reports a pending read
                            // request, and that request flag is cleared before the configuration
                            // screen opens.
                            if ( Common.isSmsReadConfig(MainActivity.instance)) {
                                HomeFragment.displayMode = 1;
                                Common.setSmsReadConfig(MainActivity.instance, false);
                                // refresh phone configuration data
                                MainActivity.instance.dismissWaitPopup();
                                if (MainActivity.instance.isAppCodeProtected()) {
                                    MainActivity.instance.initHomeView();
                                }
                                // configReadingFlag is set before openDeviceConfiguration receives
                                // the decoded lists and code.
                                MainActivity.configReadingFlag = true;
                                MainActivity.instance.openDeviceConfiguration(phoneNumbers, phoneFlags, configCode);
                            }
                        }

                        else

                            if ( flagConfigWrite ) {
                                Log.i(MainActivity.logTag, "Parser parseHEX2XML() --- flagConfigWrite");
                                // The write reaction likewise runs only while a write request is
                                // pending, and clears that request flag first.
                                if ( Common.isSmsWriteConfig(MainActivity.instance)) {
                                    HomeFragment.displayMode = 1;
                                    Common.setSmsWriteConfig(MainActivity.instance, false);

                                    MainActivity.instance.dismissWaitPopup();

                                    // The decoded lists are paired into PhoneOnDevice objects in
                                    // index order, relying on phoneNumbers and phoneFlags having
                                    // equal size.
                                    Vector<PhoneOnDevice> sentPhones = new Vector<>();
                                    sentPhones.clear();
                                    if( phoneNumbers.size() > 0 ) {
                                        for(int i=0;i<phoneNumbers.size();i++) {
                                            PhoneOnDevice phone = new PhoneOnDevice(phoneNumbers.get(i), phoneFlags.get(i));
                                            sentPhones.add(phone);
                                        }
                                    }

                                    // An empty phone list counts as a failed write. On a match,
                                    // indexCar selects the car to update, settings are saved, and
                                    // the configuration screen, if open, shows the new code.
                                    if ( sentPhones.size()>0 && DeviceConfFragment.compareSentConfiguration(context, sentPhones, configCode) ) {
                                        MainActivity.cars.get(indexCar).carBrand = configCode;
                                        Common.saveSettings(context);

                                        MainActivity.instance.showConfigurationOkPopup();

                                        if (DeviceConfFragment.instance!=null) {
                                            DeviceConfFragment.instance.setActualDspin(configCode);
                                        }
                                    } else {
                                        MainActivity.instance.showConfigurationErrorPopup();
                                    }
                                }
                            }
                            else                 {
                                // No flag set: show a custom notification if a ticker 5 value
                                // asked for one, then choose the screen.
                                Log.i(MainActivity.logTag, "Parser parseHEX2XML() --- no flag");

                                // Show custom notification
                                if (notifyText!=null) {
                                    String notifTitle="";
                                    if ( indexCar>=0 && indexCar<MainActivity.cars.size() ) { notifTitle=MainActivity.cars.get(indexCar).carCode; }
                                    // The notification is titled with the car code (empty for an
                                    // out-of-range index); styles 1 and 2 add a distinct sound
                                    // after it.
                                    Parser.showNotification(context, notifTitle, notifyText, false, Common.useVibrations);
                                    switch (notifyStyle) {
                                        case 1 : Common.playPowerSupplyChange(context, 2500); break;
                                        case 2 : Common.playPCProgrammerConnected(context, 2500); break;
                                        default: break;
                                    }
                                }

                                // While the radar screen waits for a position, displayMode 3 is
                                // set instead of switching to the home screen.
                                if (RadarFragment.waitingForCarPosition) {
                                    HomeFragment.displayMode = 3;
                                } else {
                                    if (MainActivity.instance!=null)  {
                                        MainActivity.instance.showHomeFromNotification();
                                    }
                                }
                            }


                Log.i(MainActivity.logTag, "Parser parseHEX2XML() --- END");
                // SMS mode returns the plain htmlOutput, without the HTML head and body used in
                // display mode.
                return htmlOutput;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(MainActivity.logTag, "Parser parseHEX2XML() Exception:" + e);
        }
        return htmlOutput;
    }

    /**
     * Decodes for on-screen display with no car index: no history write, notification or car
     * setting change, and a full HTML document is returned. Input that fails part way returns the
     * text gathered so far, without the HTML wrapper.
     */
    static String parseHexForDisplay(Context context, String smsBody) {
        return parseHexToHtml(context, smsBody, -1, true);
    }

    // Process AP frames present in SMS. Load configuration data as well
    static boolean parseHexSms(Context context, String smsBody, int indexCar) {
        Debug.log("Parser parseHEXSMS() \ncarIndex:" + indexCar + "\nsmsBody:" + smsBody);
        // The decoded text is discarded and true is returned for every input; the outcome shows
        // only in History, the static fields and the UI.
        parseHexToHtml(context, smsBody, indexCar, false);
        return true;
    }

    // Save unrecognized frame to history
    static void saveUnrecognizedFrame( Context context, String smsBody, String comment, int indexCar, boolean isDisplay) {
        // Display mode never writes history.
        if ( isDisplay ) return;
        String carNameEvent="";
        if (MainActivity.cars.size()>0 && indexCar>=0 && indexCar<MainActivity.cars.size()) {
            carNameEvent = MainActivity.cars.get(indexCar).carCode;
        }

        Debug.log("Parser showUnrecognizedPopup() smsBody:" + smsBody);

        // The entry stores the whole SMS body, including the marker and any surrounding text, with
        // no alarm source.
        History.instance.addEntryWithCode(context, 1010, -1, smsBody, carNameEvent);
        if (MainActivity.instance!=null) MainActivity.instance.showHomeFromNotification();
    }


    /**
     * Builds the configuration frame as uppercase hex: device name length and characters, phone
     * count, then per phone its length, characters and flag, wrapped in ticker 0E with its data
     * length, a total length byte and the checksum. Each PhoneOnDevice supplies the phone text
     * from deviceName and the flag from signalStrength. The total counts itself and the checksum,
     * as the parser expects. Example: name "12" and one phone "5" with flag 6 give payload 02 31
     * 32 01 01 35 06, then "0E07" in front, then total length 0B.
     */
    static String prepareConfigurationCode(Vector <PhoneOnDevice> phones, String devName) {
        String strText = "";
        String strCode = "";

        // device name ASCII
        strText = toHexByte(devName.length());
        for (int i=0; i<devName.length(); i++ ) {
            // Each name character becomes its code in hex with no padding; an ASCII digit such as
            // '1' gives "31".
            strText += "" + Integer.toHexString(devName.charAt(i));
        }

        // phone count
        strText += toHexByte(phones.size());

        // all phones
        for (int i=0; i<phones.size(); i++ ) {
            String strTempPhone = phones.get(i).deviceName;
            int    iTempPhoneFlag = phones.get(i).signalStrength;

            // phone *actual* length
            strText += toHexByte(strTempPhone.length());

            // phone *actual* digit
            for (int ii=0; ii<strTempPhone.length(); ii++ ) {
                // Phone characters go through toHexByte, so each contributes its character code;
                // '+' gives "2b".
                strText += toHexByte(strTempPhone.charAt(ii));
            }

            // phone flags
            strText += toHexByte(iTempPhoneFlag);
        }

        // command code
        strText = "0E" + toHexByte(strText.length()/2) + strText;

        // packet length
        strText = toHexByte(strText.length()/2 + 2) + strText;

        // packet CRC
        strText += computeChecksum(strText);

        // Upper-casing comes last, after the checksum was computed on the lowercase text, which
        // parses to the same byte values.
        strCode = strText.toUpperCase();
        Log.i(MainActivity.logTag, "Parser prepareConfigurationCode() strCode:" + strCode);
        return strCode;
    }

    /**
     * Posts one notification that opens MainActivity when tapped and broadcasts to
     * NotificationBroadcastReceiver when dismissed; both intents carry an action extra naming
     * their cause. Every call uses the same notification id, so a new notification replaces the
     * one already shown. Failures, including a missing notification service, are printed and
     * logged instead of thrown.
     */
    static void showNotification(Context context, String title, String text, boolean isAlarm, boolean useVibrations) {
        Log.i(MainActivity.logTag, "Parser showNotification() title:" + title + "  text:" + text);
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationCompat.Builder notificationBuilder = null;
            PendingIntent deleteIntent=null;
            // From API 26 a channel is required; it is created once with its vibration pattern,
            // and since Android ignores later changes to an existing channel's settings, the
            // channel's sound and vibration apply there rather than the builder's.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String notificationChannelId = "Parkometer";
                CharSequence chanelName = "TytanGPS";
                int importance = NotificationManager.IMPORTANCE_MAX;
                NotificationChannel notificationChannel = notificationManager.getNotificationChannel(notificationChannelId);
                if (notificationChannel==null) {
                    notificationChannel = new NotificationChannel(notificationChannelId, chanelName, importance);
                    notificationChannel.enableVibration(true);
                    notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                    notificationManager.createNotificationChannel(notificationChannel);
                }
                notificationBuilder = new NotificationCompat.Builder(context, notificationChannelId);

                Intent notifIntent = new Intent(context, MainActivity.class);
                notifIntent.setAction("android.intent.action.MAIN");
                notifIntent.addCategory("android.intent.category.LAUNCHER");
                // NEW_TASK with CLEAR_TASK starts MainActivity in a fresh task, dropping
                // activities already in that task; the branch for older versions uses NEW_TASK
                // alone.
                notifIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                notifIntent.putExtra("com.obtera.ds.tytan.action", "lauchedFromNotification");
                PendingIntent launchNotifIntent = PendingIntent.getActivity(context, 0, notifIntent, 0);

                // Alarm notifications use the alarm small icon and others the normal one; the
                // ticker text joins title and text with " - ".
                notificationBuilder.setContentTitle(title).setSmallIcon(isAlarm ? R.drawable.ic_stat_alarm_small : R.drawable.ic_notify).setContentText(text).
                        setDefaults(Notification.DEFAULT_ALL).setAutoCancel(true).setContentIntent(launchNotifIntent).setTicker(title + " - " + text);

                // Version dependent code
                if (!isAlarm)
                    notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                // Each vibration array lists an initial delay, then alternating on and off times
                // in milliseconds; the long pattern repeats the three-pulse burst three times with
                // 500 ms pauses between bursts.
                long[] vibrationShort = new long[]{1500, 200, 220, 200, 220, 200};
                long[] vibrationLong = new long[]{1500, 200, 220, 200, 220, 200, 500, 200, 220, 200, 220, 200, 500, 200, 220, 200, 220, 200};
                if (useVibrations)
                    notificationBuilder.setVibrate(isAlarm ? vibrationLong : vibrationShort);

                // Prepare intent which is triggered if the notification is cancelled
                Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
                intent.putExtra("com.obtera.ds.tytan.action", "notificationSwipe");
                // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent
                // with the ones set here.
                deleteIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            } else {
                // Before API 26 the builder has no channel, so sound and vibration are set per
                // notification, and a large icon is added only in this branch.
                notificationBuilder = new NotificationCompat.Builder(context);
                notificationBuilder.setSmallIcon(isAlarm ? R.drawable.ic_stat_alarm_small : R.drawable.ic_notify);
                notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notify_72));
                notificationBuilder.setContentTitle(title);
                notificationBuilder.setContentText(text);
                notificationBuilder.setTicker(title + " - " + text);
                notificationBuilder.setAutoCancel(true);

                if (!isAlarm)
                    notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                // Same pulse patterns as the API 26 branch, but with a 2000 ms initial delay.
                long[] vibrationShort = new long[]{2000, 200, 220, 200, 220, 200};
                long[] vibrationLong = new long[]{2000, 200, 220, 200, 220, 200, 500, 200, 220, 200, 220, 200, 500, 200, 220, 200, 220, 200};
                if (useVibrations)
                    notificationBuilder.setVibrate(isAlarm ? vibrationLong : vibrationShort);

                Intent notifIntent = new Intent(context, MainActivity.class);
                notifIntent.setAction("android.intent.action.MAIN");
                notifIntent.putExtra("com.obtera.ds.tytan.action", "lauchedFromNotification");
                notifIntent.addCategory("android.intent.category.LAUNCHER");
                notifIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent launchNotifIntent = PendingIntent.getActivity(context, 0, notifIntent, 0);
                notificationBuilder.setContentIntent(launchNotifIntent);

                // Prepare intent which is triggered if notification is cancelled
                Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
                intent.putExtra("com.obtera.ds.tytan.action", "notificationSwipe");
                deleteIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            }
            // The dismissal intent is attached in both branches before the notification is posted.
            notificationBuilder.setDeleteIntent(deleteIntent);
            notificationManager.notify(10220, notificationBuilder.build());

        } catch (Exception e) {
            e.printStackTrace();
            Log.d2(MainActivity.logTag, "Common showNotification() Exception:" + e.toString());
        }
    }

    /**
     * Formats an int as lowercase hex, adding a leading zero for values up to 0x0F so that 0 to
     * 255 give exactly two digits. Example: 10 gives "0a" and 171 gives "ab", while 300 gives
     * "12c".
     */
    static public String toHexByte(int iChar) {
        String strTemp = Integer.toHexString(iChar);
        if( iChar <= 0x0F ) strTemp = "0" + strTemp;
        return strTemp;
    }

}
