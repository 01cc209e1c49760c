/*
 * Wraps a file name whose last 15 characters hold a time stamp, and derives a site name and a date
 * from it. getSiteName and getDate recompute on every call and store the result in their fields.
 */
package com.soldarix.bluelogg.data;

public class TestFile {

    private String fileName;
    private String siteName;
    private String date;

    /**
     * Leaves fileName null, so getSiteName and getDate throw NullPointerException until a name is
     * supplied.
     */
    public TestFile(){

    }

    public TestFile(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public String formatDate(String input) {
        // Takes the trailing 15 characters and strips "_" and "-". For a stamp of the form
        // YYYYMMDD_HHMMSS this gives YYYYMMDDHHMMSS, returned as YYYY-MM-DD. Input shorter than 15
        // characters throws StringIndexOutOfBoundsException.
        String date = input.substring(input.length()-15);
        date = date.replace("_","");
        date = date.replace("-", "");
        String year = date.substring(0,4);
        String month = date.substring(4, 6);
        String day = date.substring(6,8);
        String hours = date.substring(8,10);
        String minutes = date.substring(10,12);

        return year+"-"+month+"-"+day;
    }

    public String getSiteName() {
        siteName = extractSiteName(fileName);
        return siteName;
    }

    public String extractSiteName(String input) {
        // Drops the same 15-character stamp and turns underscores into spaces, so "Main_Hall"
        // followed by a stamp gives "Main Hall".
        String name = input.substring(0, input.length()-15);
        name = name.replace("_"," ");
        return name;
    }

    public String getDate() {
        date = formatDate(fileName);
        return date;
    }
}
