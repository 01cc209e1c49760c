/*
 * Builds the meter's request commands and decodes its hex-encoded replies, on top of request
 * builders and a parser base class inherited from MeterProtocol. Queries and Commands pass a
 * per-builder first argument, one of the command codes below and a third value to the outer
 * buildRequest or buildSimpleRequest. Parser strips each reply to its payload and consumes it left
 * to right in fixed-width hex fields. Measurement parsing reads the mode already stored on the
 * Reading, so the caller must set that mode first.
 */
package com.soldarix.protocol.meter;

import com.soldarix.meter.Command;
import com.soldarix.meter.HexCodec;
import com.soldarix.meter.MeterProtocol;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Protocol extends MeterProtocol {
    /**
     * The three mask strings differ only in which of their last three positions holds the 1;
     * Commands sends them with cmdSettings to select calibrate, sample or reset.
     */
    private static final int maskLowestBit = HexCodec.parseBits("0000000000000001", 0, 16);
    private static final int maskMiddleBit = HexCodec.parseBits("0000000000000010", 0, 16);
    private static final int maskHighestBit = HexCodec.parseBits("0000000000000100", 0, 16);
    protected static int cmdMeasure = 128;
    protected static int cmdStatus = 129;
    protected static int cmdSettings = 130;
    protected static int cmdData = 832;
    protected static int cmdRecord = 838;
    protected static int cmdCalibrate = 839;

    public Queries queries = new Queries();
    public Commands commands = new Commands();
    public Parser parser = new Parser();

    public Protocol() {
    }

    public class Queries extends ReadCommands {
        public Queries() {
            super();
        }

        /**
         * Queries go through buildRequest, whose third argument differs per query: 2 for the
         * version query, 8 for settings, and 1 for status and data.
         */
        public Command buildVersionQuery() {
            return Protocol.this.buildRequest(1, Protocol.cmdRecord, 2);
        }

        public Command buildSettingsQuery() {
            return Protocol.this.buildRequest(1, Protocol.cmdData, 8);
        }

        public Command buildStatusQuery() {
            return Protocol.this.buildRequest(2, Protocol.cmdMeasure, 1);
        }

        public Command buildDataQuery() {
            return Protocol.this.buildRequest(4, Protocol.cmdStatus, 1);
        }
    }

    public class Commands extends ClockCommands {
        public Commands() {
            super();
        }

        public Command buildCalibrateCommand() {
            return Protocol.this.buildSimpleRequest(5, Protocol.cmdSettings, maskLowestBit);
        }

        /**
         * Sends the caller's mode unchanged as the value, under the same cmdMeasure code that the
         * status query uses.
         */
        public Command buildRangeCommand(int mode) {
            return Protocol.this.buildSimpleRequest(3, Protocol.cmdMeasure, mode);
        }

        public Command buildSampleCommand() {
            return Protocol.this.buildSimpleRequest(6, Protocol.cmdSettings, maskMiddleBit);
        }

        public Command buildResetCommand() {
            return Protocol.this.buildSimpleRequest(7, Protocol.cmdSettings, maskHighestBit);
        }
    }

    public class Parser extends ResponseParser {
        public Parser() {
            super();
        }

        // Removes and returns the first characters of the buffer.
        private String takeChars(StringBuilder stringBuilder, int number) {
            // Throws StringIndexOutOfBoundsException when fewer than number characters remain,
            // which is how a short payload fails.
            String string = stringBuilder.substring(0, number);
            stringBuilder.delete(0, number);
            return string;
        }

        /**
         * Payload order is fixed: 8 hex chars resistance float, 8 impedance float, then four
         * 4-char fields for capacitance, inductance, status flags and range. A short payload throws.
         */
        public void parseMeasurement(Reading reading, Sample sample, String response) {
            StringBuilder stringBuilder = new StringBuilder(HexCodec.extractPayload(response));
            // Both floats pass through floatValue, so they keep only float precision even though
            // they are stored as double.
            double resistance = HexCodec.parseFloat(this.takeChars(stringBuilder, 8)).floatValue();
            double impedance = HexCodec.parseFloat(this.takeChars(stringBuilder, 8)).floatValue();
            int capacitance = HexCodec.parseInt(this.takeChars(stringBuilder, 4));
            int inductance = HexCodec.parseInt(this.takeChars(stringBuilder, 4));
            reading.setFlags(HexCodec.toBits(this.takeChars(stringBuilder, 4)));
            reading.setRange(HexCodec.parseInt(this.takeChars(stringBuilder, 4)));
            // The timestamp is the local clock at parse time, not a value taken from the payload.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            sample.setTimestamp(dateFormat.format(new Date()));
            sample.setResistance(ValueFormat.formatOhms(resistance));

            String inductanceString;
            // Mode 1 with positive capacitance fills every field; for example, capacitance 47 and
            // inductance 0 give "47 nF" and "- - -". Mode 1 with capacitance zero or below keeps
            // the impedance but shows "0 µH". Any other mode blanks all three fields.
            if (reading.getMode() == 1) {
                if (capacitance > 0) {
                    sample.setImpedance(ValueFormat.formatOhms(impedance));
                    sample.setCapacitance(ValueFormat.formatNanofarads(capacitance));
                    inductanceString = ValueFormat.formatMicrohenries(inductance);
                } else {
                    sample.setImpedance(ValueFormat.formatOhms(impedance));
                    sample.setCapacitance("- - -");
                    inductanceString = "0 \u00b5H";
                }
            } else {
                sample.setImpedance("- - -");
                sample.setCapacitance("- - -");
                inductanceString = "- - -";
            }

            // Each Sample setter notifies its observers, so for one measurement they see codes 5,
            // 3, 4, 1 and 2 in that order.
            sample.setInductance(inductanceString);
        }

        public void parseStatus(Reading reading, String response) {
            StringBuilder stringBuilder = new StringBuilder(HexCodec.extractPayload(response));
            // Unlike the range, the four flag characters are mandatory; a shorter payload throws.
            reading.setFlags(HexCodec.toBits(this.takeChars(stringBuilder, 4)));
            // The range field is optional; a payload with only the flags leaves the previous range
            // in place.
            if (stringBuilder.length() < 4) {
                return;
            }
            reading.setRange(HexCodec.parseInt(this.takeChars(stringBuilder, 4)));
        }

        public int parseIndex(String response) {
            StringBuilder stringBuilder = new StringBuilder(HexCodec.extractPayload(response));
            return HexCodec.parseInt(this.takeChars(stringBuilder, 4));
        }

        /**
         * Decodes exactly like parseIndex: the first four payload characters as an integer,
         * ignoring the rest.
         */
        public int parseCount4(String response) {
            StringBuilder stringBuilder = new StringBuilder(HexCodec.extractPayload(response));
            return HexCodec.parseInt(this.takeChars(stringBuilder, 4));
        }

        @Override
        public int parseFirstByte(String response) {
            // Reads only the first two payload characters; a payload shorter than two characters
            // throws.
            response = HexCodec.extractPayload(response);
            return HexCodec.parseInt(response.substring(0, 2));
        }
    }
}
