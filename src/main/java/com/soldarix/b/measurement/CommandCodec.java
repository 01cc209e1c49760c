/*
 * Builds the request commands sent to a meter and parses its hex replies back into settings and
 * samples. ParameterCommands turns a Settings2 into write requests whose data is a run of
 * four-hex-digit words. SimpleCommands builds the matching read requests by word count.
 * ResponseParser strips a reply to its payload and consumes it word by word from the front.
 * Several fields travel scaled: writers divide by 100 and decoders multiply by 100, so a read-back
 * value loses anything below a hundred.
 */
package com.soldarix.b.measurement;

import com.soldarix.meter.Command;
import com.soldarix.meter.HexCodec;
import com.soldarix.meter.MeterProtocol;

public class CommandCodec extends MeterProtocol {

    public static int MODE_PAGE_A = 8225;
    public static int MODE_PAGE_B = 8226;
    public static int MODE_PAGE_C = 8227;
    public static int MODE_PAGE_D = 8228;

    public static int CMD_QUERY_D =  848;
    public static int CMD_QUERY_E =  849;
    public static int CMD_QUERY_F =  850;
    public static int CMD_QUERY_G =  851;
    public static int CMD_QUERY_H =  852;
    public static int CMD_QUERY_I =  854;
    public static int CMD_QUERY_J =  856;
    public static int CMD_QUERY_K =  858;
    public static int CMD_QUERY_L =  860;
    public static int CMD_QUERY_M =  862;
    public static int CMD_QUERY_N =  861;
    public static int CMD_QUERY_O =  864;

    public static int FLAG_TYPE_P = 1024;
    public static int FLAG_TYPE_Q = 1025;

    public static int CMD_STATUS     = 8192;
    public static int CMD_STATUS_ALT = 8193;
    public static int CMD_SETUP      = 8197;
    public static int CMD_RANGE      = 8208;
    public static int CMD_RANGE_ALT  = 8209;
    public static int CMD_WINDOW     = 8216;
    public static int CMD_WINDOW_ALT = 8217;
    public static int CMD_RESET      = 8218;
    public static int CMD_LIMIT      = 8224;


    private static final int PARAM_MASK_ONE = HexCodec.parseBinary("0000000000000001", 0, 16);
    private static final int PARAM_MASK_TWO = HexCodec.parseBinary("0000000000000010", 0, 16);
    private static final int PARAM_MASK_FOUR = HexCodec.parseBinary("0000000000000100", 0, 16);
    private static final int PARAM_MASK_ZERO = HexCodec.parseBinary("0000000000000000", 0, 16);


    public CommandCodec(){
        // Sets the inherited capacity limit; the constructor does nothing else.
        maxCapacity = 8192;
    }


    public ParameterCommands parameterized = new ParameterCommands();
    /**
     * Write requests built from a Settings2: the word count passed to buildRequestWithData must
     * equal the number of four-digit words appended to the data string.
     */
    public class ParameterCommands extends ClockCommands {

        /**
         * No two request methods in this class, here or in SimpleCommands, pass the same first
         * argument.
         */
        public Command requestPageA(){
            return buildSimpleRequest(16, CMD_QUERY_D, PARAM_MASK_ZERO);
        }

        public Command requestPage(int page){
            // Integer division drops the remainder: page 250 is sent as 2, and page 99 as 0.
            return buildSimpleRequest(14, FLAG_TYPE_Q, page / 100);
        }

        public Command requestHeader(Settings2 header){
            boolean[] flags = HexCodec.encodeFlags(header.getMode(), header.getIndex());
            // encodeFlags packs mode and index into the bit array, then bit 4 is overwritten with
            // the enabled flag, the same bit parseHeaderInto reads back into setEnabled.
            flags[4] = header.isEnabled();

            String data = "";
            // Word one is the first sixteen flags as one int and word two is the selection, the
            // order parseHeaderInto reads them in.
            data = data +  HexCodec.toHex(HexCodec.bitsToInt(flags, 0, 16), 4);
            data = data + HexCodec.toHex(header.getSelection(), 4);

            return buildRequestWithData(9, CMD_STATUS, 2, data);
        }

        public Command requestPageB(){
            return buildSimpleRequest(17, FLAG_TYPE_P, PARAM_MASK_ONE);
        }

        public Command requestSetting(int code){
            return buildSimpleRequest(10, CMD_SETUP, code);
        }

        public Command requestRange(Settings2 header){
            String data = "";
            // Min is sent in hundreds and decodePair multiplies it back, so a min of 1250 goes out
            // as 12 and reads back as 1200; max is sent unscaled.
            data = data + HexCodec.toHex(header.getRange().getMin() / 100, 4);
            data = data + HexCodec.toHex(header.getRange().getMax(), 4);

            return buildRequestWithData(11, CMD_RANGE , 2, data);
        }

        public Command requestPageC(){
            return buildSimpleRequest(3, FLAG_TYPE_P, PARAM_MASK_TWO);
        }

        public Command requestWindow(Settings2 header){
            String data = "";
            // Only the first offset is divided by 100, mirroring decodeTriple; the other two are
            // sent as is.
            data = data + HexCodec.toHex(header.getOffsets().getFirst() / 100, 4);
            data = data + HexCodec.toHex(header.getOffsets().getSecond(), 4);
            data = data + HexCodec.toHex(header.getOffsets().getThird(), 4);
            return buildRequestWithData(12, CMD_WINDOW , 3, data);
        }

        public Command requestLimits(Settings2 header){
            String data = "";
            // Low, peak and limit are divided by 100 while mid and high are not; decodeQuintet
            // applies the reverse, and the five words match the count of 5 below.
            data = data + HexCodec.toHex(header.getThresholds().getLow() / 100, 4);
            data = data + HexCodec.toHex(header.getThresholds().getMid(), 4);
            data = data + HexCodec.toHex(header.getThresholds().getHigh(), 4);
            data = data + HexCodec.toHex(header.getThresholds().getPeak() / 100, 4);
            data = data + HexCodec.toHex(header.getThresholds().getLimit() / 100, 4);

            return buildRequestWithData(13, CMD_LIMIT, 5, data);
        }

    }

    public ResponseParser responses = new ResponseParser();
    /**
     * Each decoder strips the reply with extractPayload and reads fields from the front, so the
     * order of takeChars calls defines the reply layout.
     */
    public class ResponseParser extends MeterProtocol.ResponseParser {
        // Removes and returns the first length characters of the buffer.
        private String takeChars(StringBuilder buffer, int length) {
            // StringBuilder.substring throws StringIndexOutOfBoundsException when fewer than
            // length characters remain, so an unguarded read fails on a short payload.
            String str = buffer.substring(0, length);
            buffer.delete(0, length);
            return str;
        }

        @Override
        public int parseLastResult(String hexResult) {
            // Stores the value in the inherited lastResult as well as returning it.
            lastResult = HexCodec.hexToInt(HexCodec.extractPayload(hexResult));
            return lastResult;
        }

        @Override
        public int parseFirstByte(String hexString) {
           // Reads only the first two hex digits of the payload.
           return HexCodec.hexToInt(HexCodec.extractPayload(hexString).substring(0,2));
        }

        public void parseHeaderInto(Settings2 result, String hexResult) {

            StringBuilder str = new StringBuilder(HexCodec.extractPayload(hexResult));
            // Flags come from the first word, and the selection read below needs a second one; a
            // payload under eight characters throws before all fields are set.
            boolean[] flags = HexCodec.hexToBits(takeChars(str, 4));

            if (result == null) {
                result = new Settings2();
            }

            result.setMode(decodeStatus(flags));
            result.setIndex(decodeFlag(flags));
            result.setSelection(HexCodec.hexToInt(takeChars(str, 4)));
            result.setEnabled(flags[4]);

            // Words three to five are dropped and word six, when present, becomes the secondary
            // value; each guard lets a shorter payload stop without error, so a two-word reply
            // sets only mode, index, selection and enabled.
            if(str.length() >=4 ){
                takeChars(str, 4);
            }
            if(str.length() >=4 ){
                takeChars(str, 4);
            }
            if(str.length() >=4 ){
                takeChars(str, 4);
            }
            if(str.length() >=4 ){
                result.setSecondaryValue(HexCodec.hexToInt(takeChars(str, 4)) );
            }

        }

        @Override
        public int decodeStatus(boolean[] flags) {
            // Bits 1 and 2 form the mode: only bit 2 set gives 0, only bit 1 set gives 1, and both
            // or neither give 2.
            if (!flags[1] && flags[2]) return 0;
            else if (flags[1] && !flags[2]) return 1;
            else return 2;
        }

        @Override
        public int decodeFlag(boolean[] flags) {
            // Bit 3 set gives index 3, clear gives 4.
            if(flags[3] ){
                return 3;
            }else{
                return 4;
            }

        }

        public boolean[] decodeFlags(String hexResult) {
            StringBuilder str = new StringBuilder(HexCodec.extractPayload(hexResult));
            return HexCodec.hexToBits(takeChars(str, 4));
        }

        public boolean[] decodeBits(String hexResult) {
            StringBuilder str = new StringBuilder(HexCodec.extractPayload(hexResult));
            takeChars(str, 4);
            // Skips the first word and returns the bits of the second.
            return HexCodec.hexToBits(takeChars(str, 4));
        }

        public Sample decodeEntry(String hexResult) {
            StringBuilder str = new StringBuilder(HexCodec.extractPayload(hexResult));

            // Fixed prefix of three words: the second holds the entry's flags and the other two
            // are dropped; payloads under twelve characters throw here.
            takeChars(str, 4);
            int flags = HexCodec.hexToInt(takeChars(str, 4));
            takeChars(str, 4);

            Sample entry = new Sample();
            // Optional fields follow in a fixed order: count (4 digits), range, raw and measured
            // values (8 each, as floats), two dropped fields (8 then 4) and sample index (4); a
            // payload that ends early leaves later fields at their Sample defaults.
            if(str.length() >=4 ){
                entry.setSampleCount(HexCodec.hexToInt(takeChars(str, 4)));
            }
            if(str.length() >=8 ){
                // The int cast truncates toward zero, so a range of 12.9 is stored as 12.
                entry.setRange((int)HexCodec.hexToFloat(takeChars(str, 8)).floatValue());
            }
            if(str.length() >=8 ){
                entry.setRawValue(HexCodec.hexToFloat(takeChars(str, 8)).floatValue());
            }
            if(str.length() >=8 ){
                entry.setMeasuredValue(HexCodec.hexToFloat(takeChars(str, 8)).floatValue());
            }
            if(str.length() >=8 ){
                takeChars(str, 8);
            }
            if(str.length() >=4 ){
                takeChars(str, 4);
            }
            if(str.length() >=4 ){
                entry.setSampleIndex(HexCodec.hexToInt(takeChars(str, 4)));
            }
            // Set last, but taken from the second word read at the start.
            entry.setFlags(flags);
            return entry;
        }

        public int decodeTime(String result) {
            result = HexCodec.extractPayload(result);
            // Only the first word counts, scaled by 100: a word worth 25 gives 2500.
            int time = HexCodec.hexToInt(result.substring(0, 4));
            return time * 100;
        }

        public double decodeTemperature(String result) {
            result = HexCodec.extractPayload(result);
            // The whole payload is read as one float, then widened to double; decodeHumidity reads
            // it the same way.
            return HexCodec.hexToFloat(result).floatValue();
        }

        public double decodeHumidity(String result) {
            result = HexCodec.extractPayload(result);
            return HexCodec.hexToFloat(result).floatValue();
        }

        public Range decodePair(String pair) {
            StringBuilder str = new StringBuilder(HexCodec.extractPayload(pair));

            Range range = new Range();
            // Multiplying by 100 undoes the division in requestRange.
            range.setMin(HexCodec.hexToInt(takeChars(str, 4))*100);
            range.setMax(HexCodec.hexToInt(takeChars(str, 4)) );
            return range;
        }

        public Offsets decodeTriple(String value) {
            StringBuilder buffer = new StringBuilder(HexCodec.extractPayload(value));

            Offsets result = new Offsets();
            result.setFirst(HexCodec.hexToInt(takeChars(buffer, 4)) * 100);
            result.setSecond(HexCodec.hexToInt(takeChars(buffer, 4)));
            result.setThird(HexCodec.hexToInt(takeChars(buffer, 4)));
            return result;
        }

        public Thresholds decodeQuintet(String data) {
            StringBuilder buffer = new StringBuilder(HexCodec.extractPayload(data));

            Thresholds result = new Thresholds();
            // Words one, four and five are multiplied by 100, reversing requestLimits; all five
            // words are read unguarded, so the payload needs twenty hex digits or takeChars
            // throws.
            result.setLow(HexCodec.hexToInt(takeChars(buffer, 4))*100 );
            result.setMid(HexCodec.hexToInt(takeChars(buffer, 4)));
            result.setHigh(HexCodec.hexToInt(takeChars(buffer, 4)));
            result.setPeak(HexCodec.hexToInt(takeChars(buffer, 4))*100 );
            result.setLimit(HexCodec.hexToInt(takeChars(buffer, 4))*100 );

            return result;
        }

        public int decodeInt(String data) {
            data = HexCodec.extractPayload(data);
            return HexCodec.hexToInt(data);
        }
    }

    /**
     * Read requests whose last argument is the number of words asked for; for range, window and
     * limit it equals the word count the matching writer in ParameterCommands sends.
     */
    public class SimpleCommands extends ReadCommands {
        public Command requestStatus(){return buildRequest(21, CMD_QUERY_O, 2);}
        public Command requestSlot(int id){return buildRequest(1, CMD_QUERY_D, id);}
        /**
         * Six words is the most parseHeaderInto consumes: flags, selection, three dropped words
         * and the secondary value.
         */
        public Command requestReading(){return buildRequest(4, CMD_STATUS, 6);}
        /**
         * Reads CMD_QUERY_K, not CMD_LIMIT as requestLimit below does, despite the near-identical
         * name.
         */
        public Command requestLimits(){return buildRequest(18, CMD_QUERY_K, 2);}
        public Command requestSetup(){return buildRequest(5, CMD_QUERY_F, 1);}
        public Command requestRange(){return buildRequest(6, CMD_RANGE, 2);}
        public Command requestWindow(){return buildRequest(7, CMD_WINDOW, 3);}
        public Command requestLimit() {return buildRequest(8, CMD_LIMIT, 5);}
        public Command requestReset(){return buildRequest(15, CMD_QUERY_L, 1);}
    }

    public SimpleCommands simple = new SimpleCommands();

}
