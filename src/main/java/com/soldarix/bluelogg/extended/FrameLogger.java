/*
 * Writes outgoing and incoming frames, given as hex text in Message.obj, to the Android log as
 * aligned table rows. logSent and logReceived apply a shared level and arg2 filter, then call
 * formatSent or formatReceived. Those cut the text by fixed character offsets into IP, FC,
 * address, register count, byte count, data and CRC columns, choosing the offsets from the leading
 * "0103" or "0110" prefix. Each row starts with the milliseconds since the previous row, tracked
 * in lastTime. A header is printed before the first sent frame that follows each received one.
 */
package com.soldarix.bluelogg.extended;

import android.os.Message;
import android.util.Log;

import java.text.DecimalFormat;
import java.util.Date;

public class FrameLogger {
    private final String tag = "Log";
    /**
     * Time of the previous elapsedMillis call; it starts at construction, so the first logged row
     * shows milliseconds since the logger was created.
     */
    private Date lastTime = new Date();
    /**
     * Signed two-digit pattern for msg.arg2, printed in the COD column: 5 becomes "+05" and -3
     * becomes "-03".
     */
    private DecimalFormat timeFormat = new DecimalFormat("+00;-00");

    /**
     * Returns the milliseconds since the previous call as text and moves lastTime forward, so each
     * Tx or Rx row shows the gap since the row before it; the header rows do not call it.
     */
    private String elapsedMillis() {
        Date now = new Date();
        String elapsed = "" + (now.getTime() - lastTime.getTime());
        lastTime = now;
        return elapsed;
    }

    /**
     * Shared by every instance: 2 logs every message, 1 logs only messages whose arg2 differs from
     * slaveFilter, and any other value logs nothing.
     */
    public static short logLevel = 2;
    public static int slaveFilter= -1;
    /**
     * Column layout used for the header and for every frame row; the widths are minimums, so a
     * long DATA list widens its row instead of being cut.
     */
    private String lineFormat = "%6s  %3s  %2s  %2s  %4s  %-4s  %2s  %-50s  %-3s";
    /**
     * Cleared when a Tx row is logged and set again by each Rx row.
     */
    private boolean headerPending = true;

    /**
     * Splits a hex reply into fields by character position, two hex characters per byte, and
     * always takes the last two characters as CRC.
     */
    private String formatReceived(Message msg) {
        String data = ((String)msg.obj);
        try {
            // Spaces and CRLF are removed first so the fixed offsets below count only hex digits.
            data = data.replaceAll(" ", "");
            data = data.replaceAll("\r\n", "");
            String ip = "";
            String fc = "";
            String addr = "";
            String regs = "";
            String by = "";
            String values = "";
            String crc = "";
            String result = lineFormat;
            // Example: "0103040001000AFF" gives IP "01", FC "03", BY "04", DATA "0001 000A " and
            // CRC "FF"; the loop reads four-character groups from index 6 and stops two characters
            // before the end.
            if (data.startsWith("0103")) {
                ip = data.substring(0, 2);
                fc = data.substring(2, 4);
                by = data.substring(4, 6);
                addr = "    ";
                regs = "    ";
                for (int i = 6; i < data.length() - 2; i += 4) {
                    values += data.substring(i, i + 4) + " ";
                }
                crc = data.substring(data.length() - 2);
            } else {
            // Replies starting "0110" carry an address and a register count but no data values.
            if (data.startsWith("0110")) {
                ip = data.substring(0, 2);
                fc = data.substring(2, 4);
                addr = data.substring(4, 8);
                regs = data.substring(8, 12);
                by = "  ";
                values = "";
                crc = data.substring(data.length() - 2);
                        } else {
                // Any other reply is read as an address at 4-8 and a single value at 8-12.
                ip = data.substring(0, 2);
                fc = data.substring(2, 4);
                addr = data.substring(4, 8);
                regs = "    ";
                by = "  ";
                values = data.substring(8, 12);
                crc = data.substring(data.length() - 2);
                        }
                    }
            result
                    .replace("ip", ip)
                    .replace("fc", fc)
                    .replace("addr", addr)
                    .replace("regs", regs)
                    .replace("byt", "" + by)
                    .replace("data", values)
                    .replace("crc", crc);

            result = String.format(lineFormat,
                    elapsedMillis(),
                    timeFormat.format(msg.arg2),
                    ip,
                    fc,
                    addr,
                    regs,
                    by,
                    values,
                    crc);
            return result;
        } catch (Exception ignored) {
            return data;
        }
    }

    /**
     * Same split for outgoing frames. Here "0110" carries address, count, byte count and data from
     * index 14, while "0103" carries only address and count. Only spaces are stripped, not CRLF.
     */
    private String formatSent(Message msg) {
        String data = ((String)msg.obj);
        try {
            data = data.replaceAll(" ", "");
            String ip = "";
            String fc = "";
            String addr = "";
            String regs = "";
            String by = "";
            String values = "";
            String crc = "";
            String result = lineFormat;
            StringBuilder sb = new StringBuilder(data);
            if (data.startsWith("0110")) {
                ip = data.substring(0, 2);
                fc = data.substring(2, 4);
                addr = data.substring(4, 8);
                regs = data.substring(8, 12);
                by = data.substring(12, 14);
                values = "";
                for (int i = 14; i < data.length() - 2; i += 4) {
                    values += data.substring(i, i + 4) + " ";
                }
                crc = data.substring(data.length() - 2);
            } else if (data.startsWith("0103")) {
                ip = data.substring(0, 2);
                fc = data.substring(2, 4);
                addr = data.substring(4, 8);
                regs = data.substring(8, 12);
                by = "  ";
                values = "";
                crc = data.substring(data.length() - 2);
            } else {
                ip = data.substring(0, 2);
                fc = data.substring(2, 4);
                addr = data.substring(4, 8);
                regs = "    ";
                by = "  ";
                values = data.substring(8, 12);
                crc = data.substring(data.length() - 2);
            }
            result
                    .replace("ip", ip)
                    .replace("fc", fc)
                    .replace("addr", addr)
                    .replace("regs", regs)
                    .replace("byt", "" + by)
                    .replace("data", values)
                    .replace("crc", crc);

            result = String.format(lineFormat,
                    elapsedMillis(),
                    timeFormat.format(msg.arg2),
                    ip,
                    fc,
                    addr,
                    regs,
                    by,
                    values,
                    crc);
            return result;
        } catch (Exception ignored) {
            return data;
        }
    }

    /**
     * Applies the level filter, prints the separator and column titles while headerPending is set,
     * then logs the formatted frame under "Tx"; any exception here is swallowed.
     */
    public void logSent(Message msg) {
        try {
            String data = ((String) msg.obj);
            if ((logLevel == 2) || (((logLevel == 1) && (msg.arg2 != slaveFilter)))) {
                if (headerPending) {
                    Log.e("--", "________________________________________________________________________________________________________");
                    // The titles go through lineFormat so they line up with the frame columns.
                    Log.e("--", String.format(lineFormat, "MS",
                            "COD",
                            "IP",
                            "FC",
                            "ADDR",
                            "REG",
                            "BY",
                            "DATA",
                            "CRC"));
                }
                Log.e("Tx", formatSent(msg));
                headerPending = false;
            }
        } catch (Exception ignored) {}
    }

    /**
     * Logs a reply under "Rx" with the same filter and re-arms the header for the next sent frame.
     */
    public void logReceived(Message msg) {
        try {
            String data = ((String) msg.obj);
            if ((logLevel == 2) || (((logLevel == 1) && (msg.arg2 != slaveFilter)))) {
                Log.e("Rx", formatReceived(msg));
                headerPending = true;
            }
        } catch (Exception ignored) {}
    }

}
