/*
 * Converts device settings between a list of address/value AceParameter pairs and typed public
 * fields. The constructor walks the list and stores each known address either directly into a
 * field or into a local flag word. It then decodes the lock flags, battery warning flags and
 * transmit power into mountType, boostMotorPower, the two battery-warning booleans and
 * signalStrength. toParameterList reverses this, packing the fields back into exactly ten
 * parameters in the same order as addressList. addressList names the ten addresses that the
 * constructor reads and toParameterList writes.
 */
package com.talrivel.addthingsservice.tunstall.types;

import java.util.ArrayList;
import java.util.List;

public class AceConfiguration
{
    public enum MountType
    {
        CLOCKWISE,
        COUNTERCLOCKWISE
    }

    public enum LockType
    {
        NORMAL,
        SPRING,
        LATCH,
        LATCH_PLUS,
        SECURE
    }

    public enum AudioVolume
    {
        OFF,
        LOW,
        HIGH
    }

    public enum ButtonAction
    {
        DISABLED,
        LOCK,
        UNLOCK,
        TOGGLE
        ;

        /**
         * Matches only the exact upper-case constant name; any other text, including lower case,
         * returns null instead of throwing. A null str throws NullPointerException, because a
         * switch on a null String does.
         */
        public static ButtonAction fromString( String str )
        {
            switch( str )
            {
                case "DISABLED": return DISABLED;
                case "LOCK":     return LOCK;
                case "UNLOCK":   return UNLOCK;
                case "TOGGLE":   return TOGGLE;
                default:         return null;
            }
        }
    }

    public enum SignalStrength
    {
        NORMAL,
        REDUCED,
        BOOSTED
    }

    /**
     * Enum fields stay null when their address is absent from the constructor's list, and
     * toParameterList calls ordinal() on audioVolume, lockType and buttonAction, so those three
     * must be set before it is called.
     */
    public AudioVolume audioVolume;
    public LockType lockType;
    public ButtonAction buttonAction;
    public SignalStrength signalStrength;
    public MountType mountType;
    public int silentFirstHour;
    public int silentLastHour;
    public int holdTime;
    public boolean magneticSensor;
    public boolean boostMotorPower;
    public boolean batteryWarningWithSound;
    public boolean batteryWarningWithLight;

    /**
     * Each address is the key used in the constructor's switch, in addressList and in
     * toParameterList, so all three must agree when one is added or changed.
     */
    public static final int ADDRESS_AUDIO_VOLUME = 2;
    public static final int ADDRESS_AUDIO_SILENT_FIRST_HOUR = 4;
    public static final int ADDRESS_AUDIO_SILENT_LAST_HOUR = 6;
    public static final int ADDRESS_LOCK_TYPE = 8;
    public static final int ADDRESS_LOCK_FLAGS = 10;
    public static final int ADDRESS_LOCK_HOLD_TIME_SECONDS = 12;
    public static final int ADDRESS_MAGNETIC_SENSOR_ON = 14;
    public static final int ADDRESS_USER_BUTTON_ACTION = 16;
    public static final int ADDRESS_LOW_BAT_WARNING = 20;
    public static final int ADDRESS_TX_POWER = 76;

    /**
     * Bits inside the lock-flags word: bit 0 means counterclockwise mounting and bit 1 means
     * boosted motor power.
     */
    public static final int LOCK_FLAG_COUNTERCLOCKWISE = 0x01;
    private static final int LOCK_FLAG_BOOST = 0x02;

    /**
     * The two top bits of a 16-bit word: 0x8000 is bit 15 (sound) and 0x4000 is bit 14 (light), so
     * 0xC000 turns on both.
     */
    private static final int BATTERY_WARNING_FLAG_SOUND = 0x8000;
    private static final int BATTERY_WARNING_FLAG_LIGHT = 0x4000;

    /**
     * Signed byte values for transmit power; after masking to 8 bits they travel as 0xF0 (-16),
     * 0xF8 (-8) and 0x00 (0).
     */
    private static final int SIGNAL_STRENGTH_REDUCED = -16;
    private static final int SIGNAL_STRENGTH_NORMAL = -8;
    private static final int SIGNAL_STRENGTH_BOOST = 0;

    /**
     * Builds a new array on every call, so a caller may change it without affecting later calls.
     */
    public static int[] addressList()
    {
        return new int[]{
          ADDRESS_AUDIO_VOLUME,
          ADDRESS_AUDIO_SILENT_FIRST_HOUR,
          ADDRESS_AUDIO_SILENT_LAST_HOUR,
          ADDRESS_LOCK_TYPE,
          ADDRESS_LOCK_FLAGS,
          ADDRESS_LOCK_HOLD_TIME_SECONDS,
          ADDRESS_MAGNETIC_SENSOR_ON,
          ADDRESS_USER_BUTTON_ACTION,
          ADDRESS_LOW_BAT_WARNING,
          ADDRESS_TX_POWER };
    }

    /**
     * Addresses that are not recognised are ignored, and if an address repeats, the last one wins.
     * An empty list leaves the int fields at 0 and the enum fields null, while mountType decodes
     * to CLOCKWISE and signalStrength to NORMAL.
     */
    public AceConfiguration( List<AceParameter> parameters )
    {
        int lockFlags = 0;
        int batteryWarningFlags = 0;
        // Starts at NORMAL, so a list without the TX power address decodes to
        // SignalStrength.NORMAL.
        int txPowerFlags = SIGNAL_STRENGTH_NORMAL;

        for( AceParameter param : parameters )
        {
            switch( param.address )
            {
                case ADDRESS_AUDIO_VOLUME:
                    // Values index the enum by ordinal, so the constant order must match the
                    // stored numbers; for example, 1 gives LOW, and a negative or too-large value
                    // throws ArrayIndexOutOfBoundsException. The same holds for lockType and
                    // buttonAction.
                    audioVolume = AudioVolume.values()[ param.value ];
                    break;

                case ADDRESS_AUDIO_SILENT_FIRST_HOUR:
                    silentFirstHour = param.value;
                    break;

                case ADDRESS_AUDIO_SILENT_LAST_HOUR:
                    silentLastHour = param.value;
                    break;

                case ADDRESS_LOCK_TYPE:
                    lockType = LockType.values()[ param.value ];
                    break;

                case ADDRESS_LOCK_FLAGS:
                    lockFlags = param.value;
                    break;

                case ADDRESS_LOCK_HOLD_TIME_SECONDS:
                    holdTime = param.value;
                    break;

                case ADDRESS_MAGNETIC_SENSOR_ON:
                    // Any non-zero value counts as on, not just 1.
                    magneticSensor = (param.value != 0);
                    break;

                case ADDRESS_USER_BUTTON_ACTION:
                    buttonAction = ButtonAction.values()[ param.value ];
                    break;

                case ADDRESS_TX_POWER:
                    // The byte cast keeps only the low 8 bits and sign-extends them: 240 (0xF0)
                    // becomes -16 and 248 (0xF8) becomes -8, which undoes the masking done in
                    // toParameterList.
                    txPowerFlags = (byte)param.value;
                    break;

                case ADDRESS_LOW_BAT_WARNING:
                    batteryWarningFlags = param.value;
                    break;
            }
        }

        // Only bit 0 is tested; other bits in the word, such as boost, do not affect the mount
        // direction.
        if( (lockFlags & LOCK_FLAG_COUNTERCLOCKWISE) == LOCK_FLAG_COUNTERCLOCKWISE )
        {
            mountType = MountType.COUNTERCLOCKWISE;
        }
        else
        {
            mountType = MountType.CLOCKWISE;
        }

        boostMotorPower = ( (lockFlags & LOCK_FLAG_BOOST) == LOCK_FLAG_BOOST );
        batteryWarningWithSound = ( (batteryWarningFlags & BATTERY_WARNING_FLAG_SOUND) == BATTERY_WARNING_FLAG_SOUND );
        batteryWarningWithLight = ( (batteryWarningFlags & BATTERY_WARNING_FLAG_LIGHT) == BATTERY_WARNING_FLAG_LIGHT );

        // Only -16 and 0 are matched; -8 and every other byte value fall to NORMAL.
        switch( txPowerFlags )
        {
            case SIGNAL_STRENGTH_REDUCED:
                signalStrength = SignalStrength.REDUCED;
                break;
            case SIGNAL_STRENGTH_BOOST:
                signalStrength = SignalStrength.BOOSTED;
                break;
            default:
                signalStrength = SignalStrength.NORMAL;
                break;
        }
    }

    /**
     * Packs the typed fields back into raw values, in the same order addressList returns them. A
     * configuration built from ten values in range reproduces those values, apart from flag bits
     * and TX power values this class does not model.
     */
    public List<AceParameter> toParameterList()
    {
        int lockFlags = 0;
        if( mountType == MountType.COUNTERCLOCKWISE )
        {
            lockFlags |= LOCK_FLAG_COUNTERCLOCKWISE;
        }

        if( boostMotorPower )
        {
            lockFlags |= LOCK_FLAG_BOOST;
        }

        int batteryWarningFlags = 0;
        if( batteryWarningWithSound )
        {
            batteryWarningFlags |= BATTERY_WARNING_FLAG_SOUND;
        }

        if( batteryWarningWithLight )
        {
            batteryWarningFlags |= BATTERY_WARNING_FLAG_LIGHT;
        }

        int txPowerFlags;
        // A null signalStrength matches neither test and is written as REDUCED.
        if( signalStrength == SignalStrength.NORMAL )
        {
            txPowerFlags = SIGNAL_STRENGTH_NORMAL;
        }
        else if( signalStrength == SignalStrength.BOOSTED )
        {
            txPowerFlags = SIGNAL_STRENGTH_BOOST;
        }
        else
        {
            txPowerFlags = SIGNAL_STRENGTH_REDUCED;
        }

        // Make sure it produces a positive byte value when included in a stream
        txPowerFlags = 0xFF & txPowerFlags;

        // The capacity of 10 matches the ten entries added below.
        List<AceParameter> parameters = new ArrayList<>( 10 );
        parameters.add( new AceParameter( ADDRESS_AUDIO_VOLUME, audioVolume.ordinal() ) );
        parameters.add( new AceParameter( ADDRESS_AUDIO_SILENT_FIRST_HOUR, silentFirstHour ) );
        parameters.add( new AceParameter( ADDRESS_AUDIO_SILENT_LAST_HOUR, silentLastHour ) );
        parameters.add( new AceParameter( ADDRESS_LOCK_TYPE, lockType.ordinal() ) );
        parameters.add( new AceParameter( ADDRESS_LOCK_FLAGS, lockFlags ) );
        parameters.add( new AceParameter( ADDRESS_LOCK_HOLD_TIME_SECONDS, holdTime ) );
        // The boolean is written as 1 or 0; the constructor reads any non-zero value back as true.
        parameters.add( new AceParameter( ADDRESS_MAGNETIC_SENSOR_ON, magneticSensor ? 1 : 0 ) );
        parameters.add( new AceParameter( ADDRESS_USER_BUTTON_ACTION, buttonAction.ordinal() ) );
        parameters.add( new AceParameter( ADDRESS_LOW_BAT_WARNING, batteryWarningFlags ) );
        parameters.add( new AceParameter( ADDRESS_TX_POWER, txPowerFlags ) );
        return parameters;
    }

    @Override
    public String toString()
    {
        StringBuilder s = new StringBuilder();
        s.append( "Audio." );
        s.append( audioVolume );
        s.append( "(" );
        s.append( silentFirstHour );
        s.append( "|" );
        s.append( silentLastHour );
        s.append( ") " );

        s.append( "Lock." );
        s.append( lockType );
        s.append( "(" );
        s.append( ( mountType == MountType.COUNTERCLOCKWISE ) ? "CCW" : "CW" );
        s.append( "|" );
        s.append( holdTime );
        if( boostMotorPower )
        {
            s.append( "|boost" );
        }
        if( magneticSensor )
        {
            s.append( "|reed" );
        }
        s.append( ") " );

        s.append( "Button." );
        s.append( buttonAction );
        s.append( " " );

        // The Warn segment and its trailing space are omitted entirely when neither battery
        // warning is enabled.
        if( batteryWarningWithSound && batteryWarningWithLight )
        {
            s.append( "Warn(sound|light)" );
            s.append( " " );
        }
        else if( batteryWarningWithSound )
        {
            s.append( "Warn(sound)" );
            s.append( " " );
        }
        else if( batteryWarningWithLight )
        {
            s.append( "Warn(light)" );
            s.append( " " );
        }

        s.append( "TX." );
        s.append( signalStrength );
        return s.toString();
    }
}
