/*
 * Builds the byte frames for the command set. Each make method except makeLoginCommand returns a
 * short array: byte 0 picks a command group (action, config, info, log, upgrade, blacklist, fixed
 * key), byte 1 picks the operation, and any arguments follow. makeLoginCommand instead lays out a
 * 20-byte block from an AceKey's validity window and the current time. The methods keep no state,
 * so they can be called in any order. Every multi-byte integer is written least significant byte
 * first, and byteArrayToLeInt reads such a 4-byte value back.
 */
package com.talrivel.addthingsservice.tunstall;

import android.util.Log;

import com.talrivel.addthingsservice.tunstall.types.AceAction;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class AceCommand {
    private static final String TAG = AceCommand.class.getSimpleName();
    /**
     * Group codes go in byte 0 of the make methods' frames. Their values overlap with the
     * operation codes below, so a value only has meaning by its position in the frame.
     */
    public final static int DATA_ACTION = 0;
    public final static int DATA_CONFIG = 1;
    public final static int DATA_INFO = 2;
    public final static int DATA_LOG = 3;
    public final static int DATA_UPGRADE = 4;
    public final static int DATA_BLACKLIST = 5;
    public final static int DATA_FIXED_KEY = 6;
    
    public final static int INFO_STATUS = 0;
    public final static int INFO_MODEL = 1;
    public final static int INFO_SERIAL = 2;
    public final static int INFO_HW_REVISION = 3;
    public final static int INFO_FW_VERSION = 4;
    public final static int INFO_SVN_REVISION = 5;
    public final static int INFO_PRODUCT_ID = 6;

    public final static int CONFIG_GET_PARAMETER = 0;
    public final static int CONFIG_SET_PARAMETER = 1;
    public final static int CONFIG_GET_TIME = 2;
    public final static int CONFIG_SET_TIME = 3;

    public final static int ACTION_UNLOCK = 1;

    public final static int ACTION_LOCK = 0;

    public final static int ACTION_CALIBRATE = 2;

    public final static int ACTION_RESULT = 3;

    /**
     * LOG_PREPARE, LOG_GET_ENTRY and LOG_GET_LOCK_ENTRY go in byte 1 as operations. The
     * LOG_PREPARE_* modes and LOG_GET_ONE/LOG_GET_ALL go in byte 2, so equal values such as 0 and
     * 1 repeat without clashing.
     */
    public final static int LOG_PREPARE = 0;
    public final static int LOG_PREPARE_PARTIAL = 0;
    public final static int LOG_PREPARE_FULL = 1;
    public final static int LOG_PREPARE_LOCK = 2;

    public final static int LOG_GET_ENTRY = 1;
    public final static int LOG_GET_ONE = 0;
    public final static int LOG_GET_ALL = 1;
    public final static int LOG_GET_LOCK_ENTRY = 2;

    public final static int BLACKLIST_CLEAR = 0;
    public final static int BLACKLIST_ADD = 1;

    public final static int FIXED_KEY_REQUEST = 0;
    public final static int FIXED_KEY_REVOKE_ALL = 1;

    /**
     * UPGRADE_REBOOT is the operation byte, and the UPGRADE_REBOOT_* values are the mode byte that
     * makeUpgradeReboot appends after it.
     */
    public final static int UPGRADE_REBOOT = 0;
    public final static int UPGRADE_REBOOT_NORMAL = 0;
    public final static int UPGRADE_REBOOT_DFU = 1;
    public final static int UPGRADE_REBOOT_MED = 2;

    /**
     * Action flag bits sit in bits 7, 6 and 5, so any combination fits one byte; all three
     * together give 224, stored as byte -32.
     */
    private final static int ACTION_FLAG_SILENT = 128;

    private final static int ACTION_FLAG_SAVE_LOG = 64;

    private final static int ACTION_FLAG_REDUCE_POWER = 32;

    private enum IntegerType {
        UINT16, UINT32
    }

    /**
     * Writes the low 16 or 32 bits of value least significant byte first and drops higher bits, so
     * 0x12345678 as UINT16 gives {0x78, 0x56} and as UINT32 gives {0x78, 0x56, 0x34, 0x12}.
     */
    private static byte[] getByteValue(int value, IntegerType type) {
        byte[] buf = null;
        switch (type) {
        case UINT16:
            buf = new byte[] { (byte) (value & 0xff), (byte) ((value >> 8) & 0xff) };
            break;

        case UINT32:
            buf = new byte[] { (byte) (value & 0xff), (byte) ((value >> 8) & 0xff), (byte) ((value >> 16) & 0xff),
                    (byte) ((value >> 24) & 0xff) };
            break;
        }

        return buf;
    }

    /**
     * The block is validFrom (4 bytes), validTo (4), current time (4), six zero bytes, then the
     * 16-bit value 3, all little-endian, for 20 bytes in total. key must be non-null because both
     * of its validity getters are called.
     */
    public static byte[] makeLoginCommand(AceKey key, byte[] challengeResp, boolean admin) {
        byte[] buffer = null;

        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The clock is read once, so the logged time and the encoded time come from the same
        // instant.
        long tmpMil=Calendar.getInstance().getTimeInMillis();
		Log.i(TAG,"getTimeInMillis long:  "+tmpMil);
		Log.i(TAG,"getTimeInMillis     :  "+((tmpMil%Integer.MAX_VALUE)==1?(int)tmpMil:(int)(tmpMil/1000l)));

        try {
			buf.write(getByteValue(key.validFrom(), IntegerType.UINT32));
			buf.write(getByteValue(key.validTo(), IntegerType.UINT32));
			// The time field is the epoch milliseconds divided down to seconds and cast to int.
			// The one exception is a millisecond count that leaves remainder 1 modulo
			// Integer.MAX_VALUE, where the raw count is cast instead.
			buf.write(getByteValue( (tmpMil%Integer.MAX_VALUE)==1?(int)tmpMil:(int)(tmpMil/1000l), IntegerType.UINT32) );
			buf.write(new byte[6]);
			buf.write(getByteValue(3, IntegerType.UINT16));
			
			// The bytes are copied out only after every write has succeeded; if a write throws,
			// buffer stays null and null is returned.
			buffer= buf.toByteArray();

        } catch (IOException e) {
        }

        return buffer;
    }

    /**
     * Inverse of the UINT32 encoding: {0x78, 0x56, 0x34, 0x12} gives 0x12345678. b[3] needs no
     * mask because shifting by 24 pushes its sign bits out, and an array shorter than four bytes
     * throws ArrayIndexOutOfBoundsException.
     */
    public static int byteArrayToLeInt(byte[] b) {
        return (b[3] << 24) | ((b[2] & 0xff) << 16) | ((b[1] & 0xff) << 8) | (b[0] & 0xff);
    }

    /**
     * offsetSec first holds the device zone's current offset in whole hours, then the difference
     * from the parsed timeZone, then that difference in milliseconds, which is subtracted from now
     * before conversion to seconds. Example: device at UTC+2 with timeZone "1" gives 2-1=1, so
     * 3,600,000 ms is taken off. An unparseable string counts as 0, and null skips the adjustment.
     */
    private static int compensateTimezone(String timeZone) {
        TimeZone tz = TimeZone.getDefault();
        long offsetMil = tz.getOffset(new Date().getTime());

        // TimeUnit conversion truncates, so an offset of 5 hours 30 minutes counts as 5.
        long offsetSec = TimeUnit.HOURS.convert(offsetMil, TimeUnit.MILLISECONDS);

        if (timeZone != null) {
            long offsetTzSec = 0;
            try {
                offsetTzSec = Long.parseLong(timeZone);
            } catch (NumberFormatException e) {
            }
            offsetSec = offsetSec - offsetTzSec;
            offsetSec = offsetSec * 60 * 60 * 1000;

            Calendar cal = Calendar.getInstance(tz);
            long currentUts = cal.getTimeInMillis() - offsetSec;
			return (currentUts%Integer.MAX_VALUE)==1?(int)currentUts:(int)(currentUts/1000l);
        } else {
			long tmpMil=Calendar.getInstance().getTimeInMillis();
			return (tmpMil%Integer.MAX_VALUE)==1?(int)tmpMil:(int)(tmpMil/1000l);
        }
    }

    /**
     * The frame is {DATA_ACTION, type, flags}, and any action value not matched by a case leaves
     * type 0, the same byte as LOCK. Example: UNLOCK with silent and saveLog gives {0, 1, (byte)
     * 0xC0}.
     */
    public static byte[] makeActionCommand(AceAction action, boolean silent, boolean saveLog, boolean reducePower) {
        byte type = 0;
        switch (action) {
        case CALIBRATE:
            type = ACTION_CALIBRATE;
            break;

        case UNLOCK:
            type = ACTION_UNLOCK;
            break;
        case LOCK:
            type = ACTION_LOCK;
            break;
        
        }

        byte flags = 0;
        flags |= silent ? ACTION_FLAG_SILENT : 0;
        flags |= saveLog ? ACTION_FLAG_SAVE_LOG : 0;
        flags |= reducePower ? ACTION_FLAG_REDUCE_POWER : 0;
        return new byte[] { DATA_ACTION, type, flags };
    }

    public static byte[] makeConfigGetTime() {
        return new byte[] { DATA_CONFIG, CONFIG_GET_TIME };
    }

    public static byte[] makeLogPrepareFull() {
        return new byte[] { DATA_LOG, LOG_PREPARE, LOG_PREPARE_FULL };
    }

    public static byte[] makeLogPrepareLock() {
        return new byte[] { DATA_LOG, LOG_PREPARE, LOG_PREPARE_LOCK };
    }

    public static byte[] makeLogGetAllEntries() {
        return new byte[] { DATA_LOG, LOG_GET_ENTRY, LOG_GET_ALL };
    }

    public static byte[] makeLogGetAllLockEntries() {
        return new byte[] { DATA_LOG, LOG_GET_LOCK_ENTRY, LOG_GET_ALL };
    }

    public static byte[] makeBlacklistClear() {
        return new byte[] { DATA_BLACKLIST, BLACKLIST_CLEAR };
    }

    public static byte[] makeRevokeFixedKeys() {
        return new byte[] { DATA_FIXED_KEY, FIXED_KEY_REVOKE_ALL };
    }

    public static byte[] makeFixedKey() {
        return new byte[] { DATA_FIXED_KEY, FIXED_KEY_REQUEST };
    }

    /**
     * Returns null unless address holds exactly six bytes; otherwise it returns an 8-byte frame
     * with the address copied unchanged after the two header bytes.
     */
    public static byte[] makeBlacklistAdd(byte[] address) {
        byte[] buf = null;
        if (address != null && address.length == 6) {
            buf = new byte[2 + 6];
            buf[0] = DATA_BLACKLIST;
            buf[1] = BLACKLIST_ADD;
            System.arraycopy(address, 0, buf, 2, 6);
        }
        return buf;
    }

    /**
     * The parameter id goes out as two bytes, low byte first, so 0x0102 gives {1, 0, 0x02, 0x01};
     * bits above 16 are dropped.
     */
    public static byte[] makeConfigGetParameter(int paramId) {
        return new byte[] { DATA_CONFIG, CONFIG_GET_PARAMETER, (byte) (paramId & 0xff),
                (byte) ((paramId >> 8) & 0xff) };
    }

    /**
     * value is also cut to its low 16 bits, so 70000 is sent as 4464.
     */
    public static byte[] makeConfigSetParameter(int paramId, int value) {
        return new byte[] { DATA_CONFIG, CONFIG_SET_PARAMETER, (byte) (paramId & 0xff),
                (byte) ((paramId >> 8) & 0xff), (byte) (value & 0xff), (byte) ((value >> 8) & 0xff) };
    }

    /**
     * The time is four bytes in the same layout getByteValue gives for UINT32, making a 6-byte
     * frame.
     */
    public static byte[] makeConfigSetTime(int time) {
        return new byte[] { DATA_CONFIG, CONFIG_SET_TIME, (byte) (time & 0xff), (byte) ((time >> 8) & 0xff),
                (byte) ((time >> 16) & 0xff), (byte) ((time >> 24) & 0xff) };
    }

    /**
     * infoId is cast to one byte, so INFO_SERIAL gives {2, 2}.
     */
    public static byte[] makeInfoRequest(int infoId) {
        return new byte[] { DATA_INFO, (byte) infoId };
    }

    /**
     * mode is cast to a byte with no range check; UPGRADE_REBOOT_DFU, for example, gives {4, 0,
     * 1}.
     */
    public static byte[] makeUpgradeReboot(int mode) {
        return new byte[] { DATA_UPGRADE, UPGRADE_REBOOT, (byte) mode };
    }
}
