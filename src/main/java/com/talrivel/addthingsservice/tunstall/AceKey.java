/*
 * Holds a key's bytes and address together with a validity window, given either as Dates or as
 * epoch seconds. validFrom and validTo turn both forms into int seconds, which makeLoginCommand
 * encodes. challengeResponse answers a challenge by hashing the key followed by the challenge.
 */
package com.talrivel.addthingsservice.tunstall;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Date;

public class AceKey {
    private static final String TAG = AceKey.class.getSimpleName();
    private byte[] mKey;
    private String mAddress;
    private Date mValidFrom;
    private Date mValidTo;
    private int mValidFromSec;
    private int mValidUntilSec;
    private String mTimeZone;

    /**
     * Both public constructors share this one, which stores the key array by reference, so later
     * changes to the caller's array show through here.
     */
    private AceKey(byte[] key, String address) {
        mKey = key;
        mAddress = address;
    }

    public AceKey(Date from, Date to, byte[] key, String address, String timeZone) {
        this(key, address);
        mValidFrom = from;
        mValidTo = to;
        mTimeZone = timeZone;
    }

    public AceKey(int validFrom, int validUntil, byte[] key, String address) {
        this(key, address);
        mValidFromSec = validFrom;
        mValidUntilSec = validUntil;
    }

    /**
     * A positive seconds field wins; otherwise the Date's milliseconds are divided by 1000. A key
     * built from seconds therefore needs values above 0.
     */
    public int validFrom() {
        if (mValidFromSec > 0) {
            return mValidFromSec;
        } else {
            return (int) (mValidFrom.getTime() / 1000);
        }
    }

    public int validTo() {
        if (mValidUntilSec > 0) {
            return mValidUntilSec;
        } else {
            return (int) (mValidTo.getTime() / 1000);
        }
    }

    public String getAddress() {
        return mAddress;
    }

    public String getTimeZone() {
        return mTimeZone;
    }

    
    /**
     * The result is the first 16 of the 32 SHA-256 bytes of key followed by challenge. If SHA-256
     * is unavailable, the result is 16 zero bytes.
     */
    public byte[] challengeResponse(byte[] challenge) {
        byte[] data = new byte[mKey.length + challenge.length];
        byte[] result = new byte[16];
        
        System.arraycopy(mKey, 0, data, 0, mKey.length);
        System.arraycopy(challenge, 0, data, mKey.length, challenge.length);
        byte[] hash;
        
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.reset();
            hash = md.digest(data);
        } catch (NoSuchAlgorithmException e) {
            Log.w(TAG, "getChallengeResponse: No SHA-256 algorithm available");
            hash = new byte[32];
        }

        System.arraycopy(hash, 0, result, 0, 16);
		// Logs the challenge twice, first as signed bytes and then as 0–255 values.
		Log.i(TAG,"challengeResponse challenge: "+Arrays.toString(challenge));
		int []intLog=new int[challenge.length];
		for(int i=0;i<challenge.length;++i)
			intLog[i]=challenge[i]&0xff;
		Log.i(TAG,"challengeResponse challenge: "+Arrays.toString(intLog));
        return result;

    }

}
