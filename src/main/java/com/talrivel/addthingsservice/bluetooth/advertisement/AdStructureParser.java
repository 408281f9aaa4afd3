/*
 * Walks a BLE scan record as a chain of length, type and data elements and returns only the ones
 * it can decode. These are iBeacon frames inside manufacturer data under company id 0x004C, and
 * frames under the two other company-id constants whose first block carries a mode and a type
 * nibble. Every other element is skipped and adds no entry to the list.
 */
package com.talrivel.addthingsservice.bluetooth.advertisement;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class AdStructureParser {
    public final static int ADV_BLOCK_TYPE_ACE = 0x00;
    private final static int AD_TYPE_MANUFACTURER_SPECIFIC = 0xff;
    private final static int TUNSTALL_COMPANY_ID = 0x0451;
    private final static int TUNSTALL_COMPANY_ID2 = 0x2509;

    /**
     * Holds the block bytes of the current frame; the count comes from a 4-bit field, at most 15,
     * so it always fits in these 16 bytes.
     */
    private static byte[] byteBlock = new byte[16];

    public static List<AdStructure> parseScanRecord(byte[] bytes) throws IOException {
        List<AdStructure> adStructures = new ArrayList<>();

        InputStream is = new ByteArrayInputStream(bytes);
        // Each parseOneStructure call consumes one whole element, so the next read lands on the
        // next length byte.
        while(is.available() > 0) {
            AdStructure adStructure = parseOneStructure(is);

            // A null means padding, an unsupported element or an undecoded frame, and is left out
            // of the result.
            if(adStructure != null) {
                adStructures.add(adStructure);
            }
        }

        return adStructures;
    }

    private static AdStructure parseOneStructure(InputStream is) throws IOException {
        int length = is.read();

        // A zero length byte is padding with no type byte; only that one byte has been consumed,
        // so the loop moves on.
        if(length == 0) return null;

        int type = is.read();

        AdStructure result = null;
        switch(type) {
            case AD_TYPE_MANUFACTURER_SPECIFIC:
                // The length byte counts the type byte too, so element bytes 1A FF leave 25 bytes
                // of data.
                result = parseManufacturerStructure(length - 1, type, is);
                break;

            default:
                result = parseStructureFromType(length - 1, type, is);
                break;
        }

        return result;
    }

    /**
     * Consumes the element's data and returns null, so every non-manufacturer type is dropped.
     */
    private static AdStructure parseStructureFromType(int length, int type, InputStream is) throws IOException {
        is.skip(length);
        return null;
    }

    private static AdStructure parseManufacturerStructure(int length, int type, InputStream is) throws IOException {
        int lsb = is.read();
        int msb = is.read();

        // The company id is little-endian: bytes 4C 00 give 0x004C.
        int companyId = (lsb | (msb << 8));
        AdStructure result = null;

        switch(companyId) {
            case 0x004C: // Apple company id
                result = parseAppleStructure(length - 2, type, is);
                while(is.available() > 0) is.read();
                break;

            case TUNSTALL_COMPANY_ID:
            case TUNSTALL_COMPANY_ID2:
                result = parseTunstallStructure(length - 2, type, is);
                break;

            default:
                // unsupported company
                is.skip(length - 2);
                break;
        }

        return result;
    }

    private static AdStructure parseAppleStructure(int length, int type, InputStream is) throws IOException {
        AdStructure result = null;

        int lsb = is.read();
        int msb = is.read();
        // Also little-endian: bytes 02 15 give 0x1502, which matches IBEACON_TYPE.
        int appleType = (lsb | (msb << 8)) & 0xffff; // unsigned 16 bits type

        switch(appleType) {
            case IBeaconStructure.IBEACON_TYPE:
                // The constructor reads the next 21 bytes: a 16-byte UUID, two 2-byte values and
                // one power byte.
                result = new IBeaconStructure(length - 2, type, is);
                break;

            default:
                is.skip(length - 2);
                break;
        }

        return result;
    }

    private static AdStructure parseTunstallStructure(int length, int type, InputStream is) throws IOException {
        int manufacturerDataType = is.read();
        int sizeInBlocks;
        int advBlockType;

        // The header byte packs the block type in the high nibble and the byte count in the low
        // nibble: 0x03 means type 0 (ACE) with 3 bytes.
        advBlockType = manufacturerDataType >> 4;
        sizeInBlocks = manufacturerDataType & 0xf;

        for(int i = 0; i < sizeInBlocks; i++) {
            byteBlock[i] = (byte)is.read();
        }

        InputStream tis = new ByteArrayInputStream(byteBlock);

        switch(advBlockType) {
            case ADV_BLOCK_TYPE_ACE:
                // Only the first block byte is decoded for ACE; info 0x21 yields aceMode 2 and
                // aceType 1.
                int info = tis.read();

                int aceMode = info >> 4;
                int aceType = info & 0xf;
                return new TunstallStructure(length, type, aceMode, aceType);
            default:
                break;
        }

        // Other block types return null after the header and block bytes have been consumed.
        return null;
    }
}
