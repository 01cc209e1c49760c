/*
 * Builds outgoing meter requests and decodes hex-text replies for a device whose field layout
 * depends on the last result read from it. SimpleCommands and DataCommands turn arguments and
 * MeterState values into Command objects through inherited builders. Parser cuts reply payloads
 * into fixed-width hex fields and writes them into MeterState and Reading objects. All three inner
 * classes read the outer lastResult, which parseLastResult sets, so that call has to come before
 * any build or decode that branches on it. Below 14 the flag word carries one metal bit; from 14
 * on it carries four metal bits and two mode bits.
 */
package com.soldarix.device.protocol;

import com.soldarix.meter.Command;
import com.soldarix.meter.HexCodec;

import java.util.Date;

public class MeterProtocol extends com.soldarix.meter.MeterProtocol{
   
    /**
     * Group numbers passed to the inherited builders; they are static but not final, so an
     * assignment anywhere changes every instance.
     */
    protected static int MODE_256 = 256;
    protected static int GROUP_848  = 848;
    protected static int GROUP_849  = 849;
    protected static int GROUP_850  = 850;    
    protected static int GROUP_851  = 851;
    protected static int GROUP_852  = 852;
    protected static int GROUP_862  = 862;
    protected static int GROUP_1024 = 1024;
    protected static int GROUP_1025 = 1025;
    protected static int GROUP_8192 = 8192;
    protected static int GROUP_8193 = 8193;
    protected static int GROUP_8194 = 8194;
    protected static int GROUP_8198 = 8198;
    /**
     * Shared by all instances; parseLastResult raises it to 150 once a result of 14 or more is
     * seen, and nothing shown lowers it again.
     */
    public static int maxRange = 70;
    public static String[] temperatureOptions = new String[]{"20 \u00baC", "25 \u00baC", "68 \u00baF", "77 \u00baF",};
    /**
     * Six labels, each a current and a resistance separated by a newline, so a display can show
     * them on two lines.
     */
    public static String[] currentRanges = new String[]{"1 mA\n2000 \u03a9", "10 mA\n20 \u03a9", "100 mA\n2000 m\u03a9", "1 A\n200 m\u03a9", "5 A\n1000 m\u03a9", "10 A\n200 m\u03a9"}; 
    /**
     * Single-bit masks built from 16-character binary strings; they act as the last argument of
     * the DataCommands requests.
     */
    private static final int FLAG_BIT0  = HexCodec.parseBinary("0000000000000001", 0, 16);                                   
    private static final int FLAG_BIT1  = HexCodec.parseBinary("0000000000000010", 0, 16);                                 
    private static final int FLAG_BIT2  = HexCodec.parseBinary("0000000000000100", 0, 16); 
    private static final int FLAG_BIT3  = HexCodec.parseBinary("0000000000001000", 0, 16);
    private static final int FLAG_BIT4  = HexCodec.parseBinary("0000000000010000", 0, 16);
    private static final int FLAG_BIT5  = HexCodec.parseBinary("0000000000100000", 0, 16);   
    private static final int FLAG_BIT15 = HexCodec.parseBinary("1000000000000000", 0, 16);     
    private static final int MASK_ZERO_A = HexCodec.parseBinary("0000000000000000", 0, 16);
    private static final int MASK_ZERO_B = HexCodec.parseBinary("0000000000000000", 0, 16);
    
    /**
     * Inner-class instances bound to this object, so their builders and decoders share its
     * lastResult and maxCapacity.
     */
    public SimpleCommands simpleCommands = new SimpleCommands();
    public DataCommands dataCommands = new DataCommands();
    public Parser parser = new Parser();
    
    /**
     * Sets the inherited maxCapacity for this device type.
     */
    public MeterProtocol(){        
        this.maxCapacity = 8192;
    }    
    
    /**
     * Fixed requests that differ only in the first argument, the group constant and the last
     * argument given to the inherited buildRequest.
     */
    public class SimpleCommands extends com.soldarix.meter.MeterProtocol.ReadCommands{
        
        public Command requestStatus(){
            return buildRequest(7, GROUP_1025, 1);     
        }
        
        /**
         * The range is passed through unchecked, unlike requestChannel, which clamps its argument.
         */
        public Command requestRange(int range){
            return buildRequest(1, GROUP_848, range);     
        }        
        
        public Command requestReset(){
            return buildRequest(8, GROUP_8194, 1);       
        }
        
        public Command requestInfo(){
            return buildRequest(17, GROUP_8192, 3);     
        }
        
        public Command requestAll(){
            return buildRequest(23, GROUP_8198, 4);          
        }                        
    }
        
    public class DataCommands extends com.soldarix.meter.MeterProtocol.ClockCommands{
        
        public Command requestModel(){
            return buildSimpleRequest(10, GROUP_1024, FLAG_BIT0);        
        }
        
        /**
         * Clamps the channel to 0..1000 before sending; for example 1500 becomes 1000 and -3
         * becomes 0.
         */
        public Command requestChannel(int channel){
            if (channel>1000){
                channel=1000;
            } 
            if (channel < 0){
                channel = 0;
            }
            return buildSimpleRequest(16, GROUP_1025, channel);        
        }
        
        public Command buildSampleCommand(MeterState sample){
            // Bits start from the date and time formats and are then overwritten one by one; in
            // the branch for results below 14, bits 7 and up keep whatever buildFlags put there.
            boolean flags[] = HexCodec.buildFlags(sample.getDateFormat(), sample.getTimeFormat());
            flags[0] = sample.isAutoSave();
            flags[4] = (sample.getTemperatureUnit()==1);
            flags[5] = (sample.getTemperatureReference()==1);
            // Devices reporting lastResult below 14 carry a single metal bit at bit 6. From 14 on,
            // bits 6 to 9 hold the metal and bits 14 and 15 the mode. decodeSample and
            // decodeDetailedSample read the same layout, so a change here has to be mirrored
            // there.
            if (MeterProtocol.this.lastResult < 14){
                flags[6] = (sample.getMetal()==1);
            }else{
                // newer devices take a 4-bit metal and encode the mode in bits 14 and 15
                boolean metalBits[] = HexCodec.intToBits(sample.getMetal());
                flags[6] = metalBits[0];
                flags[7] = metalBits[1];
                flags[8] = metalBits[2];
                flags[9] = metalBits[3];
                // Mode 2 sets only bit 15 and mode 1 only bit 14; any other mode clears both, and
                // decodeSample maps both-clear or both-set back to 0.
                if (sample.getMode()==2){
                    flags[14] = false;
                    flags[15] = true;
                }else if (sample.getMode()==1){
                    flags[14] = true;
                    flags[15] = false;
                }else{
                    flags[14] = false;
                    flags[15] = false;
                }                                
            }            
            // The flag word goes out as 4 hex digits, followed by the language as 4 more. For
            // example, with only flags[0] and flags[15] set, the bits are 0x8001, giving "8001"
            // then the language.
            String parameters = "" + HexCodec.intToHex(HexCodec.bitsToInt(flags, 0, 16), 4);
            parameters += HexCodec.intToHex(sample.getLanguage(), 4); 
            
            return buildRequestWithData(18, GROUP_8192, 2, parameters);
        }
                    
        public Command requestSetup(){
            return buildSimpleRequest(11, GROUP_1024, FLAG_BIT1);        
        } 
        
        public Command requestLimit(int limit){
            return buildSimpleRequest(9, GROUP_8194, limit);        
        }
                
        public Command buildDataCommand(MeterState sample){
            // Calibration is sent as a float in millionths. A calibration of 2500000 goes out as
            // 2.5f. decodeMeasurement multiplies by 1000000 and rounds to the nearest ppm to undo
            // this.
            String parameters = "" + HexCodec.floatToHex((float)(sample.getCalibration()/1000000d), 8);
            // Threshold and minimum follow the 8-digit calibration as 4 hex digits each, 16 digits
            // in total, which matches the 8+4+4 split read by decodeMeasurement.
            parameters += HexCodec.intToHex(sample.getThreshold(), 4);
            parameters += HexCodec.intToHex(sample.getMinValue(), 4);
            return buildRequestWithData(24, GROUP_8198, 4, parameters);
        }
        
        public Command requestTotals(){
            return buildSimpleRequest(22, GROUP_848, MASK_ZERO_B);          
        }
        
        public Command requestFlags(){
            return buildSimpleRequest(12, GROUP_1024, FLAG_BIT2);        
        }        

        public Command requestHistory(){
            return buildSimpleRequest(13, GROUP_1024, FLAG_BIT3);        
        }                
        
        public Command requestCounters(){
            return buildSimpleRequest(14, GROUP_1024, FLAG_BIT4);                
        }
        
        public Command requestAlarms(){
            return buildSimpleRequest(15, GROUP_1024, FLAG_BIT5);        
        }        
    }
    
    public class Parser extends com.soldarix.meter.MeterProtocol.ResponseParser{ 
        
        // removes the first step characters from data and returns them
        private String consume(StringBuilder data, int step){
            String str = data.substring(0, step);
            data.delete(0,step);
            return str;
        }
        
        private boolean readFirstBit(boolean[] v){
            return v[0];
        }
        
        @Override
        public int parseLastResult(String response){
            // Stored in the outer field that every layout branch reads; a value of 14 or more also
            // widens the shared maxRange.
            lastResult = HexCodec.hexToInt(HexCodec.extractPayload(response));
            if (lastResult >= 14){
                MeterProtocol.maxRange = 150;
            }
            return lastResult;
        }
        
        /**
         * Reads the 4-digit flag word, then the optional trailing words, and writes every decoded
         * field into sample.
         */
        public void decodeSample(MeterState sample, String response){
            StringBuilder data = new StringBuilder(HexCodec.extractPayload(response));             
            String code = consume(data, 4);
            boolean f[] = HexCodec.hexToBits(code);  
            if (sample==null){
                sample = new MeterState();
            }
            // readFirstBit, decodeStatus and decodeFlag are called through the outer parser field,
            // which for this object is the same Parser.
            sample.setAutoSave(parser.readFirstBit(f));
            sample.setDateFormat(parser.decodeStatus(f));
            sample.setTimeFormat(parser.decodeFlag(f));
            if (f[4]){
                sample.setTemperatureUnit(1);
            }else{
                sample.setTemperatureUnit(0);
            }
            if (f[5]){
                sample.setTemperatureReference(1);
            }else{
                sample.setTemperatureReference(0);
            }
            if (MeterProtocol.this.lastResult < 14){
                if (f[6]){
                    sample.setMetal(1);
                }else{
                    sample.setMetal(0);
                }
            }else{
                // From result 14 on, the metal is the 4-bit value in bits 6 to 9, read as
                // bitsToInt over indexes 6 up to 10.
                sample.setMetal(HexCodec.bitsToInt(f, 6, 10));
                if (!f[14] && f[15]){
                    sample.setMode(2);
                }else if (f[14] && !f[15]){
                    sample.setMode(1);
                }else{
                    sample.setMode(0);
                }                
            }                            
            // The language and resistance range are optional trailing words. Each is read only when
            // 4 more hex digits remain, so shorter payloads leave the earlier values in sample.
            if (data.length()>=4){
                sample.setLanguage(HexCodec.hexToInt(consume(data, 4)));
            }              
            if (data.length()>=4){
                sample.setResistanceRange(HexCodec.hexToInt(consume(data, 4))); 
            }          
        }
                
        /**
         * Works on the raw response and skips its first 2 characters itself instead of calling
         * extractPayload. After that come an 8-digit float current, then the flag word decoded as
         * in decodeSample.
         */
        public void decodeDetailedSample(String response, MeterState sample, Reading data){
            StringBuilder values = new StringBuilder(response);
            consume(values, 2);
            float current = HexCodec.hexToFloat(consume(values, 8));   
            data.setCurrent(current);
            boolean f[] = HexCodec.hexToBits(consume(values, 4));  
            sample.setAutoSave(parser.readFirstBit(f));
            sample.setDateFormat(parser.decodeStatus(f));
            sample.setTimeFormat(parser.decodeFlag(f));
            if (f[4]){
                sample.setTemperatureUnit(1);
            }else{
                sample.setTemperatureUnit(0);
            }
            if (f[5]){
                sample.setTemperatureReference(1);
            }else{
                sample.setTemperatureReference(0);
            }
            if (MeterProtocol.this.lastResult < 14){
                if (f[6]){
                    sample.setMetal(1);
                }else{
                    sample.setMetal(0);
                }
            }else{
                sample.setMetal(HexCodec.bitsToInt(f, 6, 10));
                if (!f[14] && f[15]){
                    sample.setMode(2);
                }else if (f[14] && !f[15]){
                    sample.setMode(1);
                }else{
                    sample.setMode(0);
                }             
            }
            // Whatever text is left after the flag word is taken as the current range, then narrowed to
            // short. Values above 32767 wrap negative.
            data.setCurrentRange((short)HexCodec.hexToInt(values.toString()));            
        }
        
        /**
         * Also skips 2 leading characters, then reads 4 digits of elapsed seconds narrowed to
         * short, then an 8-digit resistance float, then flag bits from the remaining text.
         */
        public void decodeHeader(String response, Reading data){
            StringBuilder values = new StringBuilder(response);
            consume(values, 2);
            data.setElapsedSeconds((short)HexCodec.hexToInt(consume(values, 4)));
            data.setResistance(HexCodec.hexToFloat(consume(values, 8)));
            boolean f[] = HexCodec.intToBits(HexCodec.hexToInt(values.toString()));
            // Lower bits take priority: if bits 0 and 2 are both set, the count is 1; with none of
            // bits 0 to 2 set it is 0.
            if (f[0]){
                data.setSampleCount(1);
            }else if (f[1]){
                data.setSampleCount(2);
            }else if (f[2]){
                data.setSampleCount(4);
            }else{
                data.setSampleCount(0);
            }
            // The reading is left invalid here; decodeTimestamp marks it valid, so a Reading
            // passed through decodeHeader and then decodeTimestamp ends up valid.
            data.setValid(false);        
        }
                
        public int parseCount3(String response){
            String values = HexCodec.extractPayload(response);
            // Only the first 4 digits of the payload are read; anything after them is ignored, and
            // fewer than 4 digits throws from substring.
            int count = HexCodec.hexToInt(values.substring(0,4));		
            return count;
        }
        
        public void decodeMeasurement(MeterState sample, String response){
            StringBuilder values = new StringBuilder(HexCodec.extractPayload(response));
            double calibration = HexCodec.hexToFloat(consume(values, 8));
            // Undoes the millionths scaling of buildDataCommand; rounding absorbs float error, so
            // 2.5f comes back as 2500000.
            calibration = calibration * 1000000;
            sample.setCalibration((int)Math.round(calibration));
            sample.setThreshold(HexCodec.hexToInt(consume(values, 4)));
            sample.setMinValue(HexCodec.hexToInt(consume(values, 4)));
        }
                
        public void decodeTimestamp(String response, Reading data){
            StringBuilder values = new StringBuilder(response);
            consume(values, 2);
            float compensatedResistance = HexCodec.hexToFloat(consume(values, 8));
            data.setCompensatedResistance(compensatedResistance);
            int byte1 = HexCodec.hexToInt(consume(values, 2));
            int byte2 = HexCodec.hexToInt(consume(values, 2));
            // The two bytes become the whole and fraction parts of a decimal string; for example
            // 23 and 5 give "23.5", parsed as 23.5f.
            String temp = "" + byte1 + "." + byte2;
            float temperature = Float.parseFloat(temp);
            data.setTemperature(temperature);
            data.setValid(true);              
        } 
        
        public boolean[] decodeFlags(String response){
            String values = HexCodec.extractPayload(response);
            // Reads the first 4 digits from a throwaway builder, so only the flag word is decoded
            // and the rest of the payload is not used.
            String code = consume(new StringBuilder(values), 4);
            boolean f[] = HexCodec.hexToBits(code);  
            return f;            
        }
        
        /**
         * Skips the 4-digit flag word and returns the next 4 digits narrowed to short, or 0 when
         * the payload has no second word.
         */
        public short parseShortField(String response){
            StringBuilder data = new StringBuilder(HexCodec.extractPayload(response)); 
            consume(data, 4); 
            int value = 0;
            if (data.length()>=4){
                value = HexCodec.hexToInt(consume(data, 4));
            }  
            return (short)value;
        }
        
        public short parseShortTail(String response){
            StringBuilder data = new StringBuilder(HexCodec.extractPayload(response)); 
            // Skips 12 digits, three 4-digit words, before reading; a payload shorter than 12
            // digits throws from consume.
            consume(data, 12);
            int value = 0; 
            if (data.length()>=4){
                value = HexCodec.hexToInt(consume(data, 4));
            }               
            return (short)value;
        }        
        
        @Override
        public int parseFirstByte(String response){
            // The saved records come as bare 16-hex rows (splitBlocks), with no frame header.
            int byte1 = HexCodec.hexToInt(response.substring(0, 2));
            return byte1;
        }
                
        public Reading decodeItem(String response){
            StringBuilder data = new StringBuilder(HexCodec.extractPayload(response));          
            // The item's count comes from bits 5 to 7 of the first word, with the lowest set bit
            // winning as in decodeHeader; the second word is skipped.
            boolean f[] = HexCodec.hexToBits(consume(data, 4));
            consume(data, 4);  
            Reading item = new Reading();
            if (f[5]){
                item.setSampleCount(1);
            }else if (f[6]){
                item.setSampleCount(2);
            }else if (f[7]){
                item.setSampleCount(4);
            }else{
                item.setSampleCount(0);
            }  
            if (data.length()>=4){
                item.setElapsedSeconds((short)HexCodec.hexToInt(consume(data, 4)));
            }              
            // Throws if the elapsed seconds were missing, since consume needs 4 characters to remain.
            consume(data, 4); 
            // Each of the four floats is read only when 8 more digits remain, so a short row
            // leaves the later fields of the new Reading at their defaults.
            if (data.length()>=8){           
                item.setResistance(HexCodec.hexToFloat(consume(data, 8)));
            }
            if (data.length()>=8){           
                item.setCompensatedResistance(HexCodec.hexToFloat(consume(data, 8)));
            }            
            if (data.length()>=8){           
                item.setCurrent(HexCodec.hexToFloat(consume(data, 8)));
            }        
            if (data.length()>=8){           
                item.setTemperature(HexCodec.hexToFloat(consume(data, 8)));
            }                
            return item;
        }
        
        public int parseIntField(String response){
            StringBuilder data = new StringBuilder(HexCodec.extractPayload(response)); 
            // Long payloads from devices reporting a result of 3 or more carry this field after 56
            // digits; otherwise it is read from the start.
            if ((data.length()>=60) && (MeterProtocol.this.lastResult >= 3)){
                consume(data, 56);
            }
            String code = consume(data, 4);
            int range = HexCodec.hexToInt(code);
            return range;
        }        
        
        public float parseFloatField(String response){
            StringBuilder data = new StringBuilder(HexCodec.extractPayload(response)); 
            // Same rule as parseIntField, but the float starts after 48 digits and spans 8.
            if ((data.length()>=60) && (MeterProtocol.this.lastResult >= 3)){
                consume(data, 48);
            }            
            float value = HexCodec.hexToFloat(consume(data, 8));
            
            return value;
        }  
        
        /**
         * Starts with the current time, so a payload too short to hold the date returns the time
         * of the call.
         */
        public Date parseDate3(String response){
            StringBuilder data = new StringBuilder(HexCodec.extractPayload(response)); 
            Date date = new Date();
            // The date begins after 16 digits plus 44 more for results of 3 or more, or 32 more
            // otherwise, so at digit 60 or 48.
            consume(data, 16);
            if (MeterProtocol.this.lastResult >= 3){
                consume(data, 44);
            }else{
                consume(data, 32);
            }              
            if (data.length()>=4){
                date = HexCodec.hexToDate(consume(data, 8));
            }
            return date;
        }                                       
    }     
}
