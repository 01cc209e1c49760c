/*
 * Encodes requests and commands for a device and decodes its hex replies, on top of the framing
 * inherited from MeterProtocol. Three inner-class instances share the constants declared here.
 * requests builds read commands through buildRequest, commands builds write and control commands
 * through buildSimpleRequest or buildRequestWithData with a hex payload, and parser turns reply
 * strings into values and model objects. Each decoder copies its input into a StringBuilder and
 * peels fixed-width hex fields off the front with takeChars, so the order of takeChars calls is
 * the wire layout. The constructor sets the inherited maxCapacity to 4095.
 */
package com.soldarix.device.control;

import com.soldarix.DeviceIdentity;
import com.soldarix.measure.CurrentReading;
import com.soldarix.measure.MinutesValue;
import com.soldarix.measure.SecondsValue;
import com.soldarix.meter.Command;
import com.soldarix.meter.HexCodec;
import com.soldarix.meter.MeterProtocol;

import java.util.Date;

public class StationProtocol extends MeterProtocol {

    /**
     * These constants are static but not final, so every builder reads their current value at the
     * moment it runs.
     */
    public static int CODE_DEVICE_ACK = 0x2014;
    public static int CODE_DEVICE_NAK = 0x2015;
    public static int CODE_SYNC = 0x2016;
    public static int CODE_RESET = 0x2017;

    public static int CODE_WIND_BLOCK = 0x2020;
    public static int CODE_WIND_GUST_BLOCK = 0x2021;
    public static int CODE_CLOUD_BLOCK = 0x2023;
    public static int CODE_CLOUD_LAYER_BLOCK = 0x2024;
    public static int CODE_VISIBILITY_BLOCK = 0x2025;
    public static int CODE_PRESENT_WEATHER = 0x2026;
    public static int CODE_PAST_WEATHER = 0x2027;
    public static int CODE_TEMP_BLOCK = 0x2030;
    public static int CODE_DEW_BLOCK = 0x2031;
    public static int CODE_PRESSURE_BLOCK = 0x2038;
    public static int CODE_SEA_PRESSURE_BLOCK = 0x2039;
    public static int CODE_HUMIDITY_BLOCK = 0x2040;
    public static int CODE_SNOW_BLOCK = 0x2041;
    public static int CODE_EXTRA_BLOCK = 0x2043;
    public static int CODE_STATUS_SHORT = 0x2004;
    public static int CODE_STATUS_LONG = 0x2005;

    public static int CMD_DATA_KIND_A = 0x350;
    public static int CMD_DATA_KIND_B = 0x351;
    public static int CMD_DATA_KIND_C = 0x352;
    public static int CMD_DATA_KIND_D = 0x353;
    public static int CMD_DATA_KIND_E = 0x354;
    public static int CMD_DATA_KIND_F = 0x356;
    public static int CMD_DATA_KIND_G = 0x358;
    public static int CMD_DATA_KIND_H = 0x35A;
    public static int CMD_DATA_KIND_I = 0x35B;
    public static int CMD_DATA_KIND_J = 0x35C;
    public static int CMD_DATA_KIND_K = 0x35E;
    public static int CMD_DATA_KIND_L = 0x360;
    public static int CMD_DATA_KIND_M = 0x362;
    public static int CMD_DATA_KIND_N = 0x364;
    public static int CMD_DATA_KIND_O = 0x366;
    public static int CMD_DATA_KIND_P = 0x368;

    public static int CMD_FLAG_BASE = 0x0400;
    public static int CMD_ARG_A = 0x2000;
    public static int CMD_ARG_B = 0x2001;
    public static int CMD_ARG_C = 0x2002;
    public static int CMD_ARG_D = 0x2003;
    public static int CMD_ARG_E = 0x2010;
    public static int CMD_ARG_F = 0x2011;

    /**
     * Each mask comes from HexCodec.parseBits over a 16-character binary string, positions 0 to
     * 16. start, stop, encodeReset, encodeRecord and confirmStart each send one of them as their
     * single value, and acknowledge sends NO_BITS.
     */
    private static final int BIT_0 = HexCodec.parseBits("0000000000000001", 0, 16);
    private static final int BIT_1 = HexCodec.parseBits("0000000000000010", 0, 16);
    private static final int BIT_2 = HexCodec.parseBits("0000000000000100", 0, 16);
    private static final int BIT_3 = HexCodec.parseBits("0000000000001000", 0, 16);
    private static final int BIT_4 = HexCodec.parseBits("0000000000010000", 0, 16);
    private static final int BIT_5 = HexCodec.parseBits("0000000000100000", 0, 16);

    private static final int NO_BITS = HexCodec.parseBits("0000000000000000", 0, 16);
    private static final int BIT_15 = HexCodec.parseBits("1000000000000000", 0, 16);

    /**
     * Inner-class instances bound to this protocol. parseSetup reaches decodeStatus and decodeFlag
     * through the parser field, so assigning a different decoder to that field changes what
     * parseSetup uses.
     */
    public QueryCommands requests = new QueryCommands();
    public CommandEncoder commands = new CommandEncoder();
    public ResponseDecoder parser = new ResponseDecoder();

    /**
     * Each method returns a new Command from the inherited buildRequest, passing its own leading
     * code, one of the class constants and a count. poll, readMeasure and readCurrent share
     * CMD_DATA_KIND_A and differ only in the count: 2, 10 and 25.
     */
    public class QueryCommands extends MeterProtocol.ReadCommands {
        public Command poll() {
            return buildRequest(0x01, CMD_DATA_KIND_A, 2);
        }
        public Command readMeasure() {
            // Ten groups of four hex digits make 40 digits, the longest line parseRealTimeMeasure
            // reads: 8+4+4+8+8+8.
            return buildRequest(0x01, CMD_DATA_KIND_A, 10);
        }
        public Command readCurrent() {
            // Twenty-five groups of four hex digits make 100 digits, the full length
            // parseRealTimeCurrent consumes: an 88-digit prefix plus 12.
            return buildRequest(0x01, CMD_DATA_KIND_A, 25);
        }
        public Command readCapacitance() {
            return buildRequest(0x07, CMD_DATA_KIND_H, 1);
        }
        public Command readPi() {
            return buildRequest(0x08, CMD_DATA_KIND_J, 2);
        }
        public Command readSvt() {
            return buildRequest(0x09, CMD_DATA_KIND_K, 2);
        }
        public Command readDai() {
            return buildRequest(0x0A, CMD_DATA_KIND_L, 2);
        }
        public Command readDd() {
            return buildRequest(0x0B, CMD_DATA_KIND_M, 2);
        }
        public Command readSetup() {
            return buildRequest(0x19, CODE_STATUS_SHORT, 1);
        }
        public Command readTestInfo() {
            return buildRequest(0x0C, CMD_DATA_KIND_N, 2);
        }
        public Command readManualParam() {
            return buildRequest(0x13, CMD_ARG_A, 6);
        }
        public Command readTimerParam() {
            return buildRequest(0x1D, CMD_ARG_E, 8);
        }
        public Command readSvtParam() {
            return buildRequest(0x1F, CODE_WIND_BLOCK, 8);
        }
        public Command readRampParam() {
            return buildRequest(0x21, CODE_TEMP_BLOCK, 10);
        }
        public Command readVoltage() {
            return buildRequest(0x23, CODE_HUMIDITY_BLOCK, 4);
        }
    }

    /**
     * Builds commands either from a single int via buildSimpleRequest or from a hex payload via
     * buildRequestWithData. In each payload builder below, the count passed equals the payload
     * length divided by four.
     */
    public class CommandEncoder extends MeterProtocol.ClockCommands {
        public Command acknowledge() {
            return buildSimpleRequest(0x12, CMD_DATA_KIND_A, NO_BITS);
        }
        /**
         * Sends minutes divided by 100 with integer division, so 250 goes out as 2, and parseReply
         * turns a reply of 0002 back into 200; anything under 100 becomes 0.
         */
        public Command reply(int  minutes) {
            int value = minutes / 100;
            return buildSimpleRequest(0x1A, CODE_STATUS_SHORT, value);
        }
        /**
         * Packs the flag array into one value of four hex digits after overwriting indexes 4 and 5
         * with the dd and cap settings. It then appends language and mode as four digits each: 12
         * digits, hence the count 3. parseSetup reads the same positions back.
         */
        public Command writeSetup(DeviceController conn) {
            boolean[] matrixBits = HexCodec.buildFlags(conn.getDateFormat(), conn.getTimeFormat());
            matrixBits[4] = conn.isDdRequested();
            matrixBits[5] = conn.isCapRequested();
            String hexData = "" + HexCodec.intToHex(HexCodec.packBits(matrixBits, 0, 16), 4);
            hexData+= HexCodec.intToHex(conn.getLanguage(), 4);
            hexData+= HexCodec.intToHex(conn.getMode(), 4);
            return buildRequestWithData(0x14, CMD_ARG_A, 3, hexData);
        }
        public Command writeManualParam(Channel param) {
            // Layout: voltage (4 digits), resistance limit as a float (8), a fixed FFFF filler
            // (4), then four 4-digit intervals. That is 32 digits for the count 8, and
            // parseManualParam reads it back, discarding the filler.
            String hexData = "" + HexCodec.intToHex(param.getVoltage(), 4);
            hexData+= HexCodec.floatToHex((float) param.getResistanceLimit(), 8);
            hexData+= "FFFF";
            hexData+= HexCodec.intToHex(param.getSettings().getFirstInterval(), 4);
            hexData+= HexCodec.intToHex(param.getSettings().getSecondInterval(), 4);
            hexData+= HexCodec.intToHex(param.getOptions().getFirstInterval(), 4);
            hexData+= HexCodec.intToHex(param.getOptions().getSecondInterval(), 4);
            return buildRequestWithData(0x1E, CMD_ARG_E, 8, hexData);
        }
        public Command writeRampParam(Bias ramp) {
            // Voltage (4), float resistance limit (8) and span (4) make 16 digits for the count 4;
            // parseRampParam reads the same order.
            String hexData = "" + HexCodec.intToHex(ramp.getVoltage(), 4);
            hexData+= HexCodec.floatToHex((float) ramp.getResistanceLimit(), 8);
            hexData+= HexCodec.intToHex(ramp.getSpan(), 4);
            return buildRequestWithData(0x24, CODE_HUMIDITY_BLOCK, 4, hexData);
        }
        public Command writeSvtParam(Pulse svt) {
            // Voltage, float resistance limit, 20 filler F digits, delay and peak voltage:
            // 4+8+20+4+4 = 40 digits for the count 10. parseSvtParam skips the same 20 digits.
            String hexData = "" + HexCodec.intToHex(svt.getVoltage(), 4);
            hexData+= HexCodec.floatToHex((float) svt.getResistanceLimit(), 8);
            hexData+= "FFFFFFFFFFFFFFFFFFFF";
            hexData+= HexCodec.intToHex(svt.getDelay(), 4);
            hexData+= HexCodec.intToHex(svt.getPeakVoltage(), 4);
            return buildRequestWithData(0x22, CODE_TEMP_BLOCK, 10, hexData);
        }
        public Command writeTimerParam(Stage timer) {
            // Same shape as writeManualParam with span in place of the filler: 32 digits, count 8,
            // read back in the same order by parseTimerParam.
            String hexData = "" + HexCodec.intToHex(timer.getVoltage(), 4);
            hexData+= HexCodec.floatToHex((float) timer.getResistanceLimit(), 8);
            hexData+= HexCodec.intToHex(timer.getSpan(), 4);
            hexData+= HexCodec.intToHex(timer.getSettings().getFirstInterval(), 4);
            hexData+= HexCodec.intToHex(timer.getSettings().getSecondInterval(), 4);
            hexData+= HexCodec.intToHex(timer.getOptions().getFirstInterval(), 4);
            hexData+= HexCodec.intToHex(timer.getOptions().getSecondInterval(), 4);
            return buildRequestWithData(0x20, CODE_WIND_BLOCK, 8, hexData);
        }
        public Command start() {
            return buildSimpleRequest(0x0E, CMD_FLAG_BASE, BIT_0);
        }
        /**
         * The volts value goes out unchanged as the single value.
         */
        public Command setVoltage(int volts) {
            return buildSimpleRequest(0x16, CMD_ARG_D, volts);
        }
        public Command stop() {
            return buildSimpleRequest(0x0F, CMD_FLAG_BASE, BIT_1);
        }
        public Command encodeReset() {
            return buildSimpleRequest(0x10, CMD_FLAG_BASE, BIT_2);
        }
        public Command encodeRecord() {
            return buildSimpleRequest(0x11, CMD_FLAG_BASE, BIT_3);
        }
        public Command confirmStart() {
            return buildSimpleRequest(0x1A, CMD_FLAG_BASE, BIT_5);
        }
    }

    public class ResponseDecoder extends MeterProtocol.ResponseParser {
        /**
         * Reads the raw string without normalizing it: 2 skipped digits, a 4-digit station id, an
         * 8-digit date and a 2-digit count, 16 digits in all. The id is cast to short, so FFFF
         * parses to 65535 and is stored as -1.
         */
        public Observation parseHeader(DeviceIdentity identity, String raw) {
            Observation obs = new Observation(identity);
            StringBuilder sb = new StringBuilder(raw);
            takeChars(sb, 2);
            obs.setStationId((short) HexCodec.hexToInt(takeChars(sb, 4)));
            obs.setTimestamp(HexCodec.hexToDate(takeChars(sb, 8)));
            obs.setCount(HexCodec.hexToInt(takeChars(sb, 2)));
            return obs;
        }

        /**
         * Removes and returns the first n characters. StringBuilder.substring throws
         * StringIndexOutOfBoundsException when fewer than n remain, so decoders without length
         * checks fail on short input instead of returning partial results.
         */
        protected String takeChars(StringBuilder sb, int n) {
            String split = sb.substring(0, n);
            sb.delete(0, n);
            return split;
        }

        /**
         * Does nothing when device is null. Otherwise it reads four 4-digit fields in order: the
         * flag word, language, mode and voltage. Flag indexes 4 and 5 are the ones writeSetup
         * sets.
         */
        public void parseSetup(DeviceController device, String hex) {
            if (device == null) return;
            StringBuilder sb = new StringBuilder(HexCodec.normalizeHex(hex));
            String flagsHex = takeChars(sb, 4);
            boolean[] bits = HexCodec.hexToBits(flagsHex);
            device.setDateFormat(StationProtocol.this.parser.decodeStatus(bits));
            device.setTimeFormat(StationProtocol.this.parser.decodeFlag(bits));
            device.setDdRequested(bits[4]);
            device.setCapRequested(bits[5]);
            device.setLanguage(HexCodec.hexToInt(takeChars(sb, 4)));
            device.setMode(HexCodec.hexToInt(takeChars(sb, 4)));
            device.setVoltage(HexCodec.hexToInt(takeChars(sb, 4)));
        }

        /**
         * Inverse of reply: the whole normalized string is read as one integer and scaled by 100.
         */
        public int parseReply(String half4) {
            String hex = HexCodec.normalizeHex(half4);
            int value = HexCodec.hexToInt(hex);
            return value * 100;
        }

        public boolean[] parseStatusFlags(String hexPairs) {
            StringBuilder sb = new StringBuilder(HexCodec.normalizeHex(hexPairs));
            String flagsHex = takeChars(sb, 4);
            boolean[] bits = HexCodec.hexToBits(flagsHex);
            return bits;
        }

        /**
         * Skips the first 4 digits; the count comes from the next 4 if present and is 0 otherwise.
         */
        public int parseBattery(String hexPairs) {
            StringBuilder sb = new StringBuilder(HexCodec.normalizeHex(hexPairs));
            takeChars(sb, 4);
            int count = 0;
            if (sb.length() >= 4) {
                count = HexCodec.hexToInt(takeChars(sb, 4));
            }
            return count;
        }

        /**
         * Needs at least 16 digits (0x10): it skips 12 and reads the next 4, so 000000000000002A
         * gives 42. Shorter input gives -1.
         */
        public int parseTestNumber(String hexLine) {
            StringBuilder sb = new StringBuilder(HexCodec.normalizeHex(hexLine));
            int result = -1;
            if (sb.length() >= 0x10) {
                takeChars(sb, 12);
                result = HexCodec.hexToInt(takeChars(sb, 4));
            }
            return result;
        }

        /**
         * Layout: 8 skipped digits, a 4-digit range, 4 more skipped, then float resistance and
         * float voltage (8 each), and an optional float current. Without range, resistance or
         * voltage the result is null, so a usable line has at least 32 digits.
         */
        public Measurement parseRealTimeMeasure(String hexLine) {
            StringBuilder sb = new StringBuilder(HexCodec.normalizeHex(hexLine));
            Measurement m = new Measurement();
            if (sb.length() >= 8) {
                takeChars(sb, 8);
                if (sb.length() >= 4) {
                    m.setRange(HexCodec.hexToInt(takeChars(sb, 4)));
                    takeChars(sb, 4);
                    if (sb.length() >= 8) {
                        m.setResistance(HexCodec.hexToFloat(takeChars(sb, 8)).floatValue());
                        if (sb.length() >= 8) {
                            // The cast truncates toward zero, so a voltage of 499.9 is stored as
                            // 499.
                            m.setVoltage((int) HexCodec.hexToFloat(takeChars(sb, 8)).floatValue());
                            if (sb.length() >= 8) {
                                m.setCurrent(HexCodec.hexToFloat(takeChars(sb, 8)).floatValue());
                            } else {
                                // With no current field, the current is derived from the voltage
                                // and resistance already stored in m.
                                m.setCurrent(m.getVoltage() / m.getResistance());
                            }
                            return m;
                        }
                    }
                }
            }
            return null;
        }

        public CurrentReading parseRealTimeCurrent(String hexLine) {
            StringBuilder sb = new StringBuilder(HexCodec.normalizeHex(hexLine));
            // skip the leading fields up to the current reading
            if (sb.length() >= 8) takeChars(sb, 8);
            if (sb.length() >= 4) takeChars(sb, 4);
            if (sb.length() >= 4) takeChars(sb, 4);
            // Nine 8-digit fields follow the 8, 4 and 4 above, an 88-digit prefix. Each guarded
            // skip that stops leaves fewer digits than its width, so any line shorter than 100
            // digits ends in null.
            if (sb.length() >= 8) takeChars(sb, 8);
            if (sb.length() >= 8) takeChars(sb, 8);
            if (sb.length() >= 8) takeChars(sb, 8);
            if (sb.length() >= 8) takeChars(sb, 8);
            if (sb.length() >= 8) takeChars(sb, 8);
            if (sb.length() >= 8) takeChars(sb, 8);
            if (sb.length() >= 8) takeChars(sb, 8);
            if (sb.length() >= 8) takeChars(sb, 8);
            if (sb.length() >= 8) takeChars(sb, 8);

            // After the prefix, 12 more characters are needed: an 8-digit float current and a
            // 4-digit time. Otherwise the result is null.
            if (sb.length() >= 12) {
                CurrentReading r = new CurrentReading();
                r.setCurrent(HexCodec.hexToFloat(takeChars(sb, 8)).floatValue());
                r.setTime(HexCodec.hexToInt(takeChars(sb, 4)));
                return r;
            }
            return null;
        }

        /**
         * Returns null unless at least 8 digits remain after normalizing; only the first 8 are
         * read.
         */
        public Date parseTestDate(String utcHex8) {
            StringBuilder sb = new StringBuilder(HexCodec.normalizeHex(utcHex8));
            if (sb.length() >= 8) {
                return HexCodec.hexToDate(takeChars(sb, 8));
            }
            return null;
        }

        /**
         * Fixed layout with no length checks; the 4-digit filler after the resistance limit is
         * parsed and discarded.
         */
        public Channel parseManualParam(String line) {
            StringBuilder sb = new StringBuilder(HexCodec.normalizeHex(line));
            Channel ch = new Channel();
            ch.setVoltage(HexCodec.hexToInt(takeChars(sb, 4)));
            ch.setResistanceLimit(HexCodec.hexToFloat(takeChars(sb, 8)).floatValue());
            HexCodec.hexToInt(takeChars(sb, 4));
            ch.getSettings().setFirstInterval(HexCodec.hexToInt(takeChars(sb, 4)));
            ch.getSettings().setSecondInterval(HexCodec.hexToInt(takeChars(sb, 4)));
            ch.getOptions().setFirstInterval(HexCodec.hexToInt(takeChars(sb, 4)));
            ch.getOptions().setSecondInterval(HexCodec.hexToInt(takeChars(sb, 4)));
            return ch;
        }

        public Stage parseTimerParam(String line) {
            StringBuilder sb = new StringBuilder(HexCodec.normalizeHex(line));
            Stage st = new Stage();
            st.setVoltage(HexCodec.hexToInt(takeChars(sb, 4)));
            st.setResistanceLimit(HexCodec.hexToFloat(takeChars(sb, 8)).floatValue());
            st.setSpan(HexCodec.hexToInt(takeChars(sb, 4)));
            st.getSettings().setFirstInterval(HexCodec.hexToInt(takeChars(sb, 4)));
            st.getSettings().setSecondInterval(HexCodec.hexToInt(takeChars(sb, 4)));
            st.getOptions().setFirstInterval(HexCodec.hexToInt(takeChars(sb, 4)));
            st.getOptions().setSecondInterval(HexCodec.hexToInt(takeChars(sb, 4)));
            return st;
        }

        /**
         * Reads voltage and resistance limit, skips 20 digits, then reads delay and peak voltage.
         */
        public Pulse parseSvtParam(String line) {
            StringBuilder sb = new StringBuilder(HexCodec.normalizeHex(line));
            Pulse pulse = new Pulse();
            pulse.setVoltage(HexCodec.hexToInt(takeChars(sb, 4)));
            pulse.setResistanceLimit(HexCodec.hexToFloat(takeChars(sb, 8)).floatValue());
            takeChars(sb, 20);
            pulse.setDelay(HexCodec.hexToInt(takeChars(sb, 4)));
            pulse.setPeakVoltage(HexCodec.hexToInt(takeChars(sb, 4)));
            return pulse;
        }

        public Bias parseRampParam(String line) {
            StringBuilder sb = new StringBuilder(HexCodec.normalizeHex(line));
            Bias bias = new Bias();
            bias.setVoltage(HexCodec.hexToInt(takeChars(sb, 4)));
            bias.setResistanceLimit(HexCodec.hexToFloat(takeChars(sb, 8)).floatValue());
            bias.setSpan(HexCodec.hexToInt(takeChars(sb, 4)));
            return bias;
        }

        /**
         * The whole normalized string is taken as one integer, not as a fixed-width field.
         */
        public int parseCapacitanceResult(String hexLine) {
            String hex = HexCodec.normalizeHex(hexLine);
            int value = HexCodec.hexToInt(hex);
            return value;
        }

        /**
         * This and the next three treat the whole normalized string as one float. floatValue is
         * then widened to double, so only float precision survives.
         */
        public double parsePiResult(String line) {
            String hex = HexCodec.normalizeHex(line);
            return HexCodec.hexToFloat(hex).floatValue();
        }

        public double parseDdResult(String line) {
            String hex = HexCodec.normalizeHex(line);
            return HexCodec.hexToFloat(hex).floatValue();
        }

        public double parseSvtResult(String half5) {
            String hex = HexCodec.normalizeHex(half5);
            return HexCodec.hexToFloat(hex).floatValue();
        }

        public double parseDaiResult(String line) {
            String hex = HexCodec.normalizeHex(line);
            return HexCodec.hexToFloat(hex).floatValue();
        }

        /**
         * Uses the raw string without normalizing it: a 4-digit range, a 4-digit integer voltage
         * and an 8-digit float resistance, with the current derived from them. It reads 16 digits
         * and has no length checks.
         */
        public Measurement parseMeasurement(String hexPairs) {
            Measurement m = new Measurement();
            StringBuilder sb = new StringBuilder(hexPairs);
            m.setRange(HexCodec.hexToInt(takeChars(sb, 4)));
            m.setVoltage(HexCodec.hexToInt(takeChars(sb, 4)));
            m.setResistance(HexCodec.hexToFloat(takeChars(sb, 8)).floatValue());
            m.setCurrent(m.getVoltage() / m.getResistance());
            return m;
        }

        /**
         * Skips 2 digits, reads a float, then six digits holding two three-digit values. For the
         * six digits 3412AB, byte1 is 34, byte2 12, byte3 A and byte4 B. That gives 0B34 = 2868
         * seconds and 0A12 = 2578 for the second interval, and each value lies between 0 and 4095.
         */
        public SecondsValue parseDai(String data) {
            SecondsValue params = new SecondsValue();
            StringBuilder sb = new StringBuilder(data);
            takeChars(sb, 2);
            double dai = HexCodec.hexToFloat(takeChars(sb, 8)).floatValue();
            String byte1 = takeChars(sb, 2);
            String byte2 = takeChars(sb, 2);
            String byte3 = takeChars(sb, 1);
            String byte4 = takeChars(sb, 1);
            // each value is three hex digits; the high digits share the byte after both low bytes
            int firstSeconds = HexCodec.hexToInt("0" + byte4 + byte1);
            int secondSeconds = HexCodec.hexToInt("0" + byte3 + byte2);
            params.setValue(dai);
            params.setSeconds(firstSeconds);
            params.setSecondInterval(secondSeconds);
            return params;
        }

        /**
         * Same 2-digit skip and float as parseDai, followed by two plain 2-digit values, so each
         * minute count lies between 0 and 255.
         */
        public MinutesValue parsePi(String raw) {
            MinutesValue params = new MinutesValue();
            StringBuilder sb = new StringBuilder(raw);
            takeChars(sb, 2);
            double pi = HexCodec.hexToFloat(takeChars(sb, 8)).floatValue();
            int firstMinutes = HexCodec.hexToInt(takeChars(sb, 2));
            int secondMinutes = HexCodec.hexToInt(takeChars(sb, 2));
            params.setValue(pi);
            params.setMinutes(firstMinutes);
            params.setSecondInterval(secondMinutes);
            return params;
        }

        /**
         * parseSvt and parseDd skip 2 digits and return the following 8-digit float; any trailing
         * digits are ignored.
         */
        public double parseSvt(String raw) {
            StringBuilder sb = new StringBuilder(raw);
            takeChars(sb, 2);
            double value = HexCodec.hexToFloat(takeChars(sb, 8)).floatValue();
            return value;
        }

        /**
         * Skips 2 digits and returns the next four as an integer from 0 to 65535.
         */
        public int parseCapacitance(String str) {
            StringBuilder sb = new StringBuilder(str);
            takeChars(sb, 2);
            return HexCodec.hexToInt(takeChars(sb, 4));
        }

        public double parseDd(String raw) {
            StringBuilder sb = new StringBuilder(raw);
            takeChars(sb, 2);
            return HexCodec.hexToFloat(takeChars(sb, 8)).floatValue();
        }

        /**
         * Skips 2 digits, reads an 8-digit float current, then the seconds byte.
         */
        public CurrentReading parseDdCurrent(String raw) {
            StringBuilder sb = new StringBuilder(raw);
            takeChars(sb, 2);
            double current = HexCodec.hexToFloat(takeChars(sb, 8)).floatValue();
            // A single byte, so the seconds range from 0 to 255.
            int seconds = HexCodec.hexToInt( takeChars(sb, 2));
            return new CurrentReading(seconds, current);
        }

        /**
         * Reads only the first two digits of the normalized string, giving 0 to 255. Fewer than
         * two digits makes substring throw StringIndexOutOfBoundsException.
         */
        @Override
        public int parseFirstByte(String str) {
            String hex = HexCodec.normalizeHex(str);
            String byteHex = hex.substring(0, 2);
            return HexCodec.hexToInt(byteHex);
        }
    }

    /**
     * maxCapacity is inherited from MeterProtocol; this sets it to 4095 for every instance.
     */
    public StationProtocol() {
        this.maxCapacity = 4095;
    }
}
