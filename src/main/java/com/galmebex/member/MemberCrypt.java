/*
 * Reversibly encodes byte arrays as text. encode scrambles each byte with XORProcess, packs three
 * bytes into a 24-bit block, writes the block as six characters from a sixteen-symbol alphabet via
 * getChar, and URL-encodes the result in big5. decode reverses these steps, reading characters
 * back with getValue and reusing XORProcess, whose transforms are their own inverses. A short
 * final group is filled out with '='. All errors surface as the unchecked MemberException.
 */
package com.galmebex.member;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;

public class MemberCrypt {

    /** 簡要說明       : 將參數帶入的byte array進行編碼
     *  @param raw      : 要編碼的資料
     *  @return         : byte array中每三個一組編碼為六個字元，再經URL編碼
     */
    public static String encode(byte[] raw) throws MemberException {

        StringBuffer encoded = new StringBuffer();
        try{
            // These checks throw inside the try, so the catch below wraps them again and their
            // message gains the encoding-error prefix.
            if( raw == null ){
                throw new MemberException("帶入的字串值不可為null.");
            }else if( raw.length <= 0 ) {
                throw new MemberException("不可帶入空字串.");
            }else{
                for (int i = 0; i < raw.length; i += 3) {
                    encoded.append(encodeBlock(raw, i));
                }
            }
        }catch(Exception e){
            throw new MemberException(new StringBuffer("[編碼發生錯誤 : ").append(e.getMessage()).append("]").toString());
        }
        encoded.toString();
        try{
            // Alphabet characters such as '+', '/' and '%' are percent-escaped here, and decode
            // unescapes them before reading groups.
            return URLEncoder.encode(encoded.toString(),"big5");
        }catch (Exception e) {
            throw new MemberException(new StringBuffer("URL Encoder Error : ").
                    append(e.getMessage()).toString());
        }
    }

    /** 簡要說明       : 將參數帶入的資料進行編碼，此method會去做每一個byte的轉換編碼
     *  @param raw      : 欲編碼的字元
     *  @param offset   : 編碼的字元位移值
     *  @return         : 編碼後的字串
     */
    protected static char[] encodeBlock(byte[] raw, int offset) {
        int block = 0;
        // slack counts the bytes after offset, so end is the last index used in this group: 2 for
        // a full group, 1 when two bytes remain, 0 when one remains.
        int slack = raw.length - offset - 1;
        int end = (slack >= 2) ? 2 : slack;



        for (int i=0; i<=end; i++) {
            byte b = raw[offset + i];
            int neuter = (b < 0) ? b + 256 : b;
            // The test uses bit 1 of the original byte. Both modes invert the low nibble, so that
            // bit is always flipped afterwards, which is why decode tests the opposite condition.
            if((neuter & 2) == 2){
                neuter = XORProcess((byte)neuter, "Low");
            }else{
                neuter = XORProcess((byte)neuter, "High");
            }
            // Byte i lands in bits 23-16, 15-8 or 7-0 of block, and absent bytes leave zeros.
            int nNeuter = neuter << ((2 - i) * 8);
            block += nNeuter;
        }

        char[] base64 = new char[6];

        for (int i=0; i<6; i++) {
            // Each character carries four bits, read from the top of the block down. A lone 'A'
            // (0x41) becomes 0xBE, giving digits 11, 14, 0, 0, 0, 0.
            int sixbit = (block >>> ((5 - i) * 4)) & 0x0F;
            base64[i] = getChar(sixbit);
        }

        // With one byte in the group, positions 4 and 5 become '='; with two bytes, only position
        // 5 does. So a lone 'A' encodes as 2+!!==.
        if (slack < 1) base64[4] = '=';
        if (slack < 2) base64[5] = '=';

        return base64;
    }

    /** 簡要說明 : 編碼及解碼中所要套用的XOR程序
     *  @param nSource         : 要做XOR的值
     *  @param strType   : 要做什麼型態的XOR
     * @return	int		: 會回傳做完XOR後的值
     */
    public static int  XORProcess(int nSource, String strType){
        // The masks take the two nibbles of the low eight bits, which also handles negative bytes
        // sign-extended to int.
        int nFirst = ((nSource >> 4) & 0x0F);
        int nLast = (nSource & 0x0F);

        // High inverts the top nibble, and any other type swaps its two 2-bit halves, so 1001
        // becomes 0110. Each mode undoes itself, which lets decode reuse this method.
        if(strType.equals("High")){
            nFirst = nFirst ^ 0x0F;
        }else{
            // 高4位元中前後兩組2位元互換
            int nNewFirstFirst = nFirst & 0x03;
            int nNewFirstLast = (nFirst >> 2) & 0x03;
            int nNewFirst = (nNewFirstFirst << 2) + nNewFirstLast;
            nFirst = nNewFirst ;
        }

        // Both modes invert the low nibble, so the result stays within 0 to 255. For example, 0x41
        // under High gives 0xBE.
        nLast = nLast ^ 0x0F;
        int nNewLast = nLast;
        int nNewFirst = nFirst << 4;
        int nResult = nNewFirst + nNewLast;
        return nResult;
    }

    /** 簡要說明 : 取得對應的編碼
     * @param sixBit : 對映的值
     * @return char : 對應的編碼
     */
    protected static char getChar(int sixBit) {
        // Maps 0-4 to '!' through '%', 5-8 to 'a'-'d', 9-13 to '0'-'4', 14 to '+' and 15 to '/'.
        // '?' appears only for values outside 0-15.
        return  (sixBit >= 0 && sixBit <= 4) ? (char)(sixBit + 33) :
                (sixBit >= 5 && sixBit <= 8) ? (char)(sixBit - 5 + 97) :
                (sixBit >= 9 && sixBit <= 13) ? (char)(sixBit - 9 + 48) :
                (sixBit == 14) ? (char)('+') :
                (sixBit == 15) ? (char)('/') : (char)('?');
    }

    /** 簡要說明 : 將已編碼的字串進行解碼
     * @param base64    : 已編碼的字串
     * @return byte[]   : 解碼後的字串，以byte形式回傳
     */
    public static byte[] decode(String base64) throws MemberException {
        byte[] raw;
        try{
            if( base64 == null ){
                throw new MemberException("帶入的字串值不可為null.");
            }else if( base64.length() <= 0) {
                throw new MemberException("不可帶入空字串.");
            }else{
                String s ;
                try{
                    s = URLDecoder.decode(base64,"big5");
                }catch (Exception e) {
                    throw new MemberException(new StringBuffer("URL Decoder Error : ").
                            append(e.getMessage()).toString());
                }


                int pad = 0;
                // Counts the trailing '=' characters. A string made only of '=' drives i below
                // zero, and that exception is wrapped below.
                for (int i=s.length()-1; s.charAt(i) == '='; i--) pad++;

                // Six characters hold three bytes, so 2+!!== gives 6*4/8 - 2 = 1 byte.
                int length = s.length()*4/8 - pad;
                raw = new byte[length];
                int rawIndex = 0;

                // Reads six characters per step, so a length that is not a multiple of six runs
                // past the end and ends in MemberException.
                for (int i=0; i<s.length(); i+=6) {
                    int block = (getValue(s.charAt(i))   << 20) +
                                (getValue(s.charAt(i+1)) << 16)	+
                                (getValue(s.charAt(i+2)) << 12) +
                                (getValue(s.charAt(i+3)) << 8) +
                                (getValue(s.charAt(i+4)) << 4) +
                                 getValue(s.charAt(i+5));

                    // The rawIndex bound stops at the last real byte, so padded digits never reach
                    // raw.
                    for (int j=0; j<3 && rawIndex + j < raw.length; j++) {
                        int nTemp = (block >> ((2 - j) * 8));
                        // The (byte) cast keeps only the low eight bits. For 0xBE, bit 1 is set,
                        // so High is chosen and 0x41 comes back.
                        if((nTemp & 2) != 2){
                            nTemp = XORProcess((byte)nTemp, "Low");
                        }else{
                            nTemp = XORProcess((byte)nTemp, "High");
                        }
                        raw[rawIndex + j] = (byte) (nTemp & 0xFF);
                    }

                    rawIndex += 3;
                }
            }
        }catch(Exception e){
            throw new MemberException(new StringBuffer("[解碼發生錯誤 : ").append(e.getMessage()).append("]").toString());
        }

        return raw;
    }

    /** 簡要說明 : 編碼字元轉為對應的值
     * @param c         : 編碼字元
     * @return int      : 對應的值
    */
    protected static int getValue(char c) {
        // Reverses getChar and maps '=' to 0, so padding adds nothing to the block. Letters e
        // through z give 9 to 30, and any other character gives -1.
        return  (c >= '!' && c <= '%') ? c - 33 :
                (c >= 'a' && c <= 'z') ? c - 97 + 5 :
                (c >= '0' && c <= '9') ? c - 48 + 9 :
                (c == '+') ? 14 : (c == '/') ? 15 : (c == '=') ? 0 : -1;
    }

    /**
     * Round-trips a timestamped string through encode and decode, then decodes a fixed literal.
     */
    public static void main(String[] args) throws Exception {
        //test encode
        String strEncode = MemberCrypt.encode( new StringBuffer("wColorlake-").append(new Date().getTime()).toString().getBytes());
        System.out.println(new StringBuffer("encode : ").append(strEncode).toString());
        //test decode
        System.out.println(new StringBuffer("decode bbbbbb: ").append(new String(MemberCrypt.decode(strEncode))).toString());
        System.out.println(new StringBuffer("decode bbbbbb: ").append(new String(MemberCrypt.decode("\"32+a4\""))).toString());
    }
}
