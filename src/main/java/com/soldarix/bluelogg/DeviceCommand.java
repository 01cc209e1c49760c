/*
 * Builds request frames for the meter as uppercase hex strings with a trailing checksum. Each
 * frame is wrapped with a numeric code, a description and the length of the reply it expects.
 * Static state shared by all callers picks the register addresses (useNewAddresses) and the
 * separators that AppUtils.isValidFrame strips, so both must be set before frames are built or
 * replies checked. LegacyCommands and CommandFactory hold the frames of two command sets, and
 * matchesResponse pairs a validated reply with its request.
 */
package com.soldarix.bluelogg;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DeviceCommand {
  private final int code;
  private final int dataLength;
  private String hexData;
  private String description;

  /**
   * Only toggleSeparators reads or changes this; setSeparators leaves it alone, so a later toggle
   * flips from this value rather than from the separators in use.
   */
  private static boolean nl = false;
  public static String hexSeparator = "";
  public static String lineEnding = "";

  /**
   * Each code is a four-digit register address and a four-digit register count; the write code
   * adds byte count 04 for two registers. They are read when a frame is built, so useNewAddresses
   * affects only frames built after it.
   */
  private static String dateTimeReadCode = "000C0002";
  private static String dateTimeWriteCode = "000C000204";
  private static String modelCode = "00020005";
  private static String memoryPackCode = "00100004";
  private static String deviceInfo = "";

  /** The identity text (model and firmware) that the meter answered to readModel. */
  public static void setDeviceInfo(String info) {
    deviceInfo = info;
  }

  // Condicional que define o uso de novos endereços
  public static void useNewAddresses(int softVersion) {
    if (softVersion >= 4) {
      dateTimeReadCode = "00180002";
      dateTimeWriteCode = "0018000204";
      modelCode = "00030005";
      memoryPackCode = "00120004";
    }
  }

  public DeviceCommand(int code, String hexData, String description) {
    this.code = code;
    this.hexData = hexData;
    this.description = description;
    // hexData must not be null, since computeLength dereferences it; hexChecksumFrame returns null
    // for odd-length input.
    this.dataLength = computeLength(hexData);
  }

  public static void setSeparators(boolean nl) {
    if (nl) {
      hexSeparator = ":";
      lineEnding = "\r\n";
    } else {
      hexSeparator = "";
      lineEnding = "";
    }
  }

  public static void toggleSeparators() {
    nl = !nl;
    if (nl) {
      hexSeparator = ":";
      lineEnding = "\r\n";
    } else {
      hexSeparator = "";
      lineEnding = "";
    }
  }

  private int computeLength(String hexData) {
    hexData = hexData.replace(":", "");
    hexData = hexData.replace("\r\n", "");
    // Gives the expected reply length in hex characters: 14 for write acknowledgements, and for
    // reads the register count times four plus 8. For 010303500002 that is 2*4+8 = 16; -1 marks
    // any other function.
    if (hexData.startsWith("0110") || hexData.startsWith("0106")) {
      return 14;
    } else if (hexData.startsWith("0103")) {
      int regCount = AppUtils.hexToInt(hexData.substring(8, 12));
      return regCount * 4 + 6 + 2;
    } else {
      return -1;
    }
  }

  public static class LegacyCommands {
    private static final String[] svtLabels = { "- - -", "SVT1", "SVT2", "00:30", "01:00", "03:00", "10:00", "30:00" };
    private static final String[] insulationLabels = { "- - -", "10 MΩ", "100 MΩ", "1 GΩ", "10 GΩ" };

    private static int selectedSvt = 0;
    private static int selectedMode = 0;
    private static int selectedInsulation = 0;
    private static int filterState = 0;

    /**
     * An out-of-range index throws ArrayIndexOutOfBoundsException, unlike frequencyLabel.
     */
    public static String svtLabel(int index) {
      return svtLabels[index];
    }

    public static String insulationLabel(int index) {
      return insulationLabels[index];
    }

    public static DeviceCommand startTest() {
      // Slave 01, function 10, address 2002, one register, two data bytes; the start, stop,
      // printer, buzzer and filter frames differ only in the value, each a single bit (0001, 0002,
      // 0004, 0020, 0008).
      return new DeviceCommand(103, AppUtils.hexChecksumFrame("011020020001020001"), "(W) START TEST");
    }

    public static DeviceCommand stopTest() {
      return new DeviceCommand(102, AppUtils.hexChecksumFrame("011020020001020002"), "(W) STOP TEST");
    }

    public static DeviceCommand printerToggle() {
      return new DeviceCommand(101, AppUtils.hexChecksumFrame("011020020001020004"), "(W) PRINTER ON/OFF");
    }

    public static DeviceCommand buzzer() {
      return new DeviceCommand(111, AppUtils.hexChecksumFrame("011020020001020020"), "(W) BUZZER");
    }

    public static DeviceCommand filterToggle() {
      return new DeviceCommand(114, AppUtils.hexChecksumFrame("011020020001020008"), "(W) FILTER ON/OFF");
    }

    public static DeviceCommand shortStatus() {
      return new DeviceCommand(104, AppUtils.hexChecksumFrame("010303500002"), "(R) SHORT STATUS");
    }

    public static DeviceCommand fullStatus() {
      return new DeviceCommand(106, AppUtils.hexChecksumFrame("010303500012"), "(R) FULL STATUS");
    }

    public static DeviceCommand testNumber() {
      return new DeviceCommand(107, AppUtils.hexChecksumFrame("010320010001"), "(R) TEST NUMBER");
    }

    public static DeviceCommand capacitance() {
      return new DeviceCommand(115, AppUtils.hexChecksumFrame("010303500012"), "(R) CAPACITANCE");
    }

    public static DeviceCommand readSetup() {
      return new DeviceCommand(109, AppUtils.hexChecksumFrame("01032003000306"), "(R) READ SETUP");
    }

    public static DeviceCommand reset() {
      return new DeviceCommand(116, AppUtils.hexChecksumFrame("011003500001020000"), "(R) RESET");
    }

    public static DeviceCommand setBuzzerTime(int deciSeconds) {
      // Integer division drops the remainder: 250 gives 2, sent as 0002.
      int sec = deciSeconds / 100;
      String value = String.format("%04X", sec);
      return new DeviceCommand(112, AppUtils.hexChecksumFrame("01102006000102" + value), "(W) SET BUZZER TIME");
    }

    public static DeviceCommand setEquipmentTimeout(int deciSeconds) {
      // 120 gives 60, sent as 003C; the description shows the halved value.
      int sec = deciSeconds / 2;
      String value = String.format("%04X", sec);
      return new DeviceCommand(108, AppUtils.hexChecksumFrame("01102007000102" + value),
          "(W) SET EQUIPMENT TIMEOUT (" + sec + ")");
    }

    /**
     * Writes three registers from 2003 with byte count 06. Each value must fit in 0..65535, or
     * %04X prints more digits and the frame no longer matches its byte count.
     */
    public static DeviceCommand writeSetup(int bt502, int bt503, int bt506) {
      String value =
          String.format("%04X", bt502) +
          String.format("%04X", bt503) +
          String.format("%04X", bt506);
      return new DeviceCommand(110, AppUtils.hexChecksumFrame("01102003000306" + value), "(W) WRITE SETUP");
    }

    public static int getSelectedSvt() {
      return selectedSvt;
    }

    public static int getSelectedMode() {
      return selectedMode;
    }

    public static int getSelectedInsulation() {
      return selectedInsulation;
    }

    public static int getFilterState() {
      return filterState;
    }

    public static void setSelectedSvt(int selectedSvt) {
      LegacyCommands.selectedSvt = selectedSvt;
    }

    public static void setSelectedInsulation(int selectedInsulation) {
      LegacyCommands.selectedInsulation = selectedInsulation;
    }

    public static void setSelectedMode(int selectedMode) {
      LegacyCommands.selectedMode = selectedMode;
    }

    public static void setFilterState(int filterState) {
      LegacyCommands.filterState = filterState;
    }
  }

  public static class CommandFactory {
    private static final String[] frequencyLabels = { "270 Hz", "570 Hz", "870 Hz", "1170 Hz", "1470 Hz", "SCAN" };

    public static DeviceCommand startTest() {
      // Function 06, single register write: address 2002, value 0001, with no count or byte-count
      // fields.
      return new DeviceCommand(203, AppUtils.hexChecksumFrame("010620020001"), "(W) START TEST");
    }

    public static DeviceCommand stopTest() {
      return new DeviceCommand(202, AppUtils.hexChecksumFrame("011020020001020002"), "(W) STOP TEST");
    }

    public static DeviceCommand printerToggle() {
      return new DeviceCommand(201, AppUtils.hexChecksumFrame("011020020001020004"), "(W) PRINTER ON/OFF");
    }

    public static DeviceCommand shortStatus() {
      return new DeviceCommand(204, AppUtils.hexChecksumFrame("010303430003"), "(R) SHORT STATUS");
    }

    public static DeviceCommand operationMode() {
      return new DeviceCommand(205, AppUtils.hexChecksumFrame("0103200000050A"), "(R) OPERATION MODE");
    }

    public static DeviceCommand fullStatus() {
      return new DeviceCommand(206, AppUtils.hexChecksumFrame("010303400010"), "(R) FULL STATUS");
    }

    public static DeviceCommand testNumber() {
      return new DeviceCommand(207, AppUtils.hexChecksumFrame("010320010001"), "(R) TEST NUMBER");
    }

    /**
     * Writes four registers from 2000 (eight bytes). bt68 must be exactly four hex digits,
     * followed by two zero registers and bt39.
     */
    public static DeviceCommand writeSetup(String bt68, int bt39) {
      String value = String.format("%04X", bt39);
      return new DeviceCommand(210, AppUtils.hexChecksumFrame("01102000000408" + bt68 + "00000000" + value), "(W) WRITE SETUP");
    }

    /**
     * Writes five registers (0A bytes). "15 m" becomes 15, sent as 000F; text without m sends
     * 0000, and a non-integer left after removing " m" throws NumberFormatException.
     */
    public static DeviceCommand writeSetupDistance(String bt68, String dist) {
      String value = "0000";
      if (dist.contains("m")) {
        value = dist.replace(" m", "");
        int dm = Integer.parseInt(value);
        value = String.format("%04X", dm);
      }
      return new DeviceCommand(210, AppUtils.hexChecksumFrame("0110200000050A" + bt68 + "000000000000" + value), "(W) WRITE SETUP");
    }

    public static DeviceCommand reset() {
      return new DeviceCommand(216, AppUtils.hexChecksumFrame("011003430001020000"), "(R) RESET");
    }

    /**
     * Picks precision by range and truncates: 15000 gives "15.00 kΩ", 1234.5 gives "1234 Ω", 45.67
     * gives "45.6 Ω" and 0.5 gives "0.50 Ω".
     */
    public static String formatResistance(float fValue) {
      DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.getDefault());
      dfs.setDecimalSeparator('.');
      DecimalFormat df2 = new DecimalFormat("0.00", dfs);
      DecimalFormat df1 = new DecimalFormat("#.0", dfs);
      DecimalFormat df0 = new DecimalFormat("#");
      df2.setRoundingMode(RoundingMode.DOWN);
      df1.setRoundingMode(RoundingMode.DOWN);
      df0.setRoundingMode(RoundingMode.DOWN);
      if (fValue >= 20000) {
        return "> 20kΩ";
      } else if (fValue > 2000) // 2k - 20k
        return df2.format(fValue / 1000) + " kΩ";
      else if (fValue > 200) // 200.0 - 2k.00
        return df0.format(fValue) + " Ω";
      else if (fValue > 20) // 20.00 - 200.0
        return df1.format(fValue) + " Ω";
      else // 0.00 - 20.00
        return df2.format(fValue) + " Ω";
    }

    public static String formatInsulation(float fValue) {
      DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.getDefault());
      dfs.setDecimalSeparator('.');
      DecimalFormat df2 = new DecimalFormat("0.00", dfs);
      DecimalFormat df1 = new DecimalFormat("#.0", dfs);
      DecimalFormat df0 = new DecimalFormat("#");
      df2.setRoundingMode(RoundingMode.DOWN);
      df1.setRoundingMode(RoundingMode.DOWN);
      df0.setRoundingMode(RoundingMode.DOWN);
      if (fValue >= 50000) {
        return "> 50kΩ.m";
      } else if (fValue > 2000) // k
        return df2.format(fValue / 1000) + " kΩ.m";
      else if (fValue > 200)
        return df0.format(fValue) + " Ω.m";
      else if (fValue > 20)
        return df1.format(fValue) + " Ω.m";
      else
        return df2.format(fValue) + " Ω.m";
    }

    public static String frequencyLabel(int index) {
      // Indexes past the end give "--- Hz", but a negative index still throws.
      return index < frequencyLabels.length ? frequencyLabels[index] : "--- Hz";
    }

    public static String[] getFrequencyLabels() {
      return frequencyLabels;
    }
  }

  /**
   * Gives local wall-clock seconds rather than UTC epoch seconds: the raw zone offset is added,
   * plus the DST saving while daylight time applies, so UTC+1 in daylight time adds 7200 seconds.
   */
  public static long currentUnixTime() {
    long milis = 0;
    if (TimeZone.getDefault().inDaylightTime(new Date())) {
      milis = new Date().getTime() + TimeZone.getDefault().getRawOffset();
      milis = milis + TimeZone.getDefault().getDSTSavings();
    } else {
      milis = new Date().getTime();
      milis = milis + TimeZone.getDefault().getRawOffset();
    }
    return milis / 1000;
  }

  /**
   * Only replies passing isValidFrame are compared. A 10 reply must echo the request's first 12
   * characters, slave through register count, and request 010303500002 expects prefix 010304. Any
   * exception gives false.
   */
  public boolean matchesResponse(String response) {
    try {
      if (AppUtils.isValidFrame(response)) {
        String rt = response.substring(2, 4);
        String md = "";
        if (rt.equals("10")) {
          md = hexData.substring(0, 12);
        } else if (rt.equals("03")) {
          // A read reply starts with slave and function, then a byte count equal to twice the
          // requested register count.
          md = hexData.substring(0, 4) + String.format("%02X", AppUtils.hexToInt(hexData.substring(8, 12)) * 2);
        }
        return response.startsWith(md);
      }
    } catch (Exception ignore) {
    }
    return false;
  }

  public static DeviceCommand readMemoryMap() {
    return new DeviceCommand(-1, AppUtils.hexChecksumFrame("010300000001"), "(R) MEMORY MAP");
  }

  public static DeviceCommand readMemPack(int memoryPack) {
    // 0x8000 as a short is -32768, so addr is negative and the 0xFFFF mask restores the unsigned
    // address; memoryPack 3 gives -32756, printed as 800C.
    Short MEM_PAC_ADDR_IN = Integer.valueOf("8000", 16).shortValue();
    int addr = MEM_PAC_ADDR_IN + (memoryPack * 4);
    int count = 4;
    String ad = String.format("%04X", addr & 0xFFFF);
    String qt = String.format("%04X", count);
    return new DeviceCommand(15, AppUtils.hexChecksumFrame("0103" + ad + qt), "(R) GET_MEM_PACK");
  }

  public static DeviceCommand readDateTime() {
    return new DeviceCommand(9, AppUtils.hexChecksumFrame("0103" + dateTimeReadCode), "(R) DATE/TIME");
  }

  public static DeviceCommand writeDateTime() {
    // The four bytes declared in the write code need eight hex digits. Long.toHexString adds no
    // padding, so only values from 0x10000000 to 0xFFFFFFFF fill them exactly.
    long unixTime = currentUnixTime();
    String timestampHex = Long.toHexString(unixTime);
    return new DeviceCommand(10, AppUtils.hexChecksumFrame("0110" + dateTimeWriteCode + timestampHex), "(W) DATE/TIME");
  }

  public static DeviceCommand readMemoryPointer() {
    return new DeviceCommand(13, AppUtils.hexChecksumFrame("010302000001"), "(R) MEMORY POINTER");
  }

  public static DeviceCommand readModel() {
    return new DeviceCommand(17, AppUtils.hexChecksumFrame("0103" + modelCode), "(R) MODEL " + hexSeparator);
  }

  public static DeviceCommand readFreeMemory() {
    // Same frame as readMemoryPointer, register 0200; only the code differs, so replies are told
    // apart by code.
    return new DeviceCommand(919, AppUtils.hexChecksumFrame("010302000001"), "(R) FREE MEMORY");
  }

  public static DeviceCommand eraseMemory() {
    return new DeviceCommand(20, AppUtils.hexChecksumFrame("011002000001020000"), "(W) ERASE MEMORY");
  }

  public int getCode() {
    return code;
  }

  public String getHexData() {
    return hexData;
  }


  public int getDataLength() {
    return dataLength;
  }
}
