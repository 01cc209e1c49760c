/*
 * Static helpers for two jobs: stopping touches on parts of an Activity's layout, and handling the
 * meter's hex-string frames. hexChecksumFrame builds a frame by appending a checksum byte.
 * isValidFrame strips the separators set in DeviceCommand, checks the length the function code
 * implies, and requires the byte sum to be zero modulo 256. Other helpers decode payload fields
 * into ints, floats and bit arrays, and logException formats exception reports that writeErrorLog
 * appends to a size-capped file.
 */
package com.soldarix.bluelogg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.sourcetronic.remote.R;

import java.io.File;
import java.io.FileWriter;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppUtils {

  @SuppressLint("ClickableViewAccessibility")
  public static FrameLayout showOverlay(Activity activity, int resourceId) {
    FrameLayout frameLayout = activity.findViewById(resourceId);
    frameLayout.setVisibility(View.VISIBLE);
    // Asks the overlay's parents not to intercept its touches, and the listener returns true for
    // every event, so touches that reach the overlay go no further.
    frameLayout.requestDisallowInterceptTouchEvent(true);
    frameLayout.setOnTouchListener((view, event) -> ignoreTouch(view, event));
    return frameLayout;
  }

  public static FrameLayout showOverlayView(Activity activity, int resourceId, View view) {
    FrameLayout frameLayout = activity.findViewById(resourceId);
    frameLayout.removeAllViews();
    frameLayout.addView(view);
    frameLayout.setVisibility(View.VISIBLE);
    frameLayout.requestDisallowInterceptTouchEvent(true);
    frameLayout.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent event) {
        return true;
      }
    });
    return frameLayout;
  }

  public static String toFileName(String name) {
    return name.replace(" ", "_").replace("|", "").replace("\\", "").replace("/", "").replace(":", "").replace("*", "")
        .replace("?", "").replace("\"", "").replace("<", "").replace(">", "").replace(";", "").replace("+", "")
        .replace("¨", "").replace("%", "").replace("$", "").replace("#", "").replace("'", "");
  }

  public static void writeErrorLog(Activity act, String logMessage) {
    try {
      String sdPath = Environment.getExternalStorageDirectory().toString();
      File logFile = new File(sdPath + "/" + act.getResources().getString(R.string.company) + "/error.log");
      // Once the log passes 1,000,000 bytes it is deleted, and the next report starts a new file.
      if (logFile.exists() && logFile.length() > 1000000) {
        logFile.delete();
      }
      if (!logFile.exists()) {
        logFile.createNewFile();
      }
      // Append mode keeps earlier reports, and any exception in this method is ignored, so a
      // failed write loses the message.
      FileWriter fileWriter = new FileWriter(logFile.toString(), true);
      fileWriter.write(logMessage);
      fileWriter.flush();
      fileWriter.close();
    } catch (Exception ignored) {
    }
  }

  public static void logException(Activity activity, String method, Exception ex) {
    String text;
    try {
      SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy HH:mm:ss.SSS", Locale.getDefault());
      String company = activity.getResources().getString(R.string.company);
      String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
      String timeStamp = sdf.format(new Date());
      StackTraceElement[] elements = ex.getStackTrace();
      text = "";
      text += "DATE\t: \t" + timeStamp + "\r\n";
      text += "BRAND\t: \t" + company + "\r\n";
      text += "VERSION\t: \t" + version + "\r\n";
      text += "CLASS\t: \t" + activity.getClass().getName() + "\r\n";
      text += "METHOD\t: \t" + method + "\r\n";
      text += "CAUSE\t: \t" + ex.toString() + "\r\n";
      text += "STACK: \r\n";
      for (StackTraceElement element : elements)
        text += element.toString() + "\r\n";
      text += "\r\n";
      writeErrorLog(activity, text);
    } catch (Exception e) {
      Log.e("error log", e.toString());
    }
  }

  private static boolean consumeTouch(View view, MotionEvent event) {
    return true;
  }

  private static boolean ignoreTouch(View view, MotionEvent event) {
    return true;
  }

  @SuppressLint("ClickableViewAccessibility")
  public static FrameLayout lockLayout(Activity activity, int resourceId) {
    FrameLayout frameLayout = activity.findViewById(resourceId);
    frameLayout.requestDisallowInterceptTouchEvent(true);
    frameLayout.setOnTouchListener((view, event) -> consumeTouch(view, event));
    return frameLayout;
  }

  public static String nullToEmpty(String text) {
    return text != null ? text : "";
  }

  /**
   * Truncates to two decimals instead of rounding, and the replace gives a dot where the locale
   * uses a comma; "3F800000" decodes to 1.0 and prints "1.00".
   */
  public static String formatFloatHex(String hexValue) {
    DecimalFormat twoDecimals = new DecimalFormat("0.00");
    twoDecimals.setRoundingMode(RoundingMode.DOWN);
    float floatValue = AppUtils.hexToFloat(hexValue);
    return twoDecimals.format(floatValue).replace(",", ".");
  }

  public static Float hexToFloat(String hexValue) {
    // Parsing as long accepts values up to FFFFFFFF, which would overflow int; the int cast then keeps
    // the 32 raw IEEE-754 bits.
    return Float.intBitsToFloat((int) Long.parseLong(hexValue, 16));
  }

  /**
   * Reads only the first four hex characters and fills 16 flags, least significant bit first,
   * starting with the second byte: "0102" sets bits[1] and bits[8], and all others stay false.
   */
  public static boolean[] hexToBitArray(String hexValue) {
    byte b1 = Integer.valueOf(hexValue.substring(0, 2), 16).byteValue();
    byte b2 = Integer.valueOf(hexValue.substring(2, 4), 16).byteValue();
    byte[] bytes = {b1, b2}; // Inverted first and last!
    boolean[] bits = new boolean[bytes.length * 8];
    int cursor = 0;
    for (int i = bytes.length - 1; i >= 0; i--) {
      for (int j = 0; j < 8; j++) {
        boolean bitSet = (bytes[i] & (1 << j)) != 0;
        if (bitSet) {
          bits[cursor] = true;
        } else {
          bits[cursor] = false;
        }
        cursor++;
      }
    }
    return bits;
  }

  /**
   * Drops the six-character header (slave, function, byte count) and the two-character checksum:
   * "0103040001000AED" gives "0001000A". Input shorter than eight characters gives "".
   */
  public static String extractPayload(String frame) {
    String data = "";
    try {
      data = frame.substring(6, frame.length() - 2);
    } catch (Exception ignore) {
    }
    return data;
  }

  public static int hexToInt(String hexValue) {
    return Integer.valueOf(hexValue, 16);
  }

  private static int lengthFromFrame(String rawData) {
    return AppUtils.hexToInt(rawData.substring(4, 6));
  }

  /**
   * Adds each byte as a signed value, so only the low eight bits of the total matter. The appended
   * byte is minus that total modulo 256, so the bytes of the result sum to zero; "0106" sums to 7
   * and gets F9. Odd-length input returns null.
   */
  public static String hexChecksumFrame(String frame) { // Appends the two's-complement checksum byte
    int sum = 0;
    if (frame.length() % 2 == 0) {
      for (int i = 0; i < frame.length(); i += 2) {
        byte b = Integer.valueOf(frame.substring(i, i + 2), 16).byteValue();
        sum += b;
      }
      byte calculatedValue = (byte) ((255 - (byte) sum) + 0X01);
      return (frame + String.format("%02X", calculatedValue)).toUpperCase(Locale.getDefault());
    }
    return null;
  }

  public static boolean isValidFrame(String dataRaw) { // Validação de frame
    int dataLength;
    // Only the separators currently set in DeviceCommand are removed, and any others stay in the
    // frame and change its length.
    String data = dataRaw.replace(DeviceCommand.hexSeparator, "");
    data = data.replace(DeviceCommand.lineEnding, ""); // \r\n
    if (data.length() < 6) // preâmbulo, commando, tamanho, checksum
      return false;
    String commandType = data.substring(2, 4);
    if (commandType.equals("10") || commandType.equals("06")) { // write / single register write
      if (data.length() != 14)
        return false;
    } else if (commandType.equals("03")) { // Read holding register
      // Byte count doubled into hex characters, plus 6 for the header and 2 for the checksum; a
      // byte count of 04 needs 16 characters.
      dataLength = AppUtils.lengthFromFrame(data) * 2;
      dataLength += 6 + 2;
      if (data.length() != dataLength)
        return false;
    } else {
      return false;
    }
    if (data.length() % 2 == 0) {
      int sum = 0;
      for (int i = 0; i < data.length(); i += 2) {
        byte b = Integer.valueOf(data.substring(i, i + 2), 16).byteValue();
        sum += b;
      }
      // A frame from hexChecksumFrame sums to a multiple of 256, so its low byte is zero; any
      // other value rejects the frame.
      byte calculatedValue = (byte) (sum & 0XFF);
      return calculatedValue == 0X00; // ACK!
    } else {
      return false;
    }
  }
}
