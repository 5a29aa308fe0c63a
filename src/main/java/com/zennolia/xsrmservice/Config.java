/*
 * Process-wide settings held in mutable static fields that any class may read or change at run
 * time. notifyChunks, for instance, decides whether both audio threads copy each chunk to
 * progressHandler as message 7.
 */
package com.zennolia.xsrmservice;

public class Config {

    static public String logTag = "XSRMService";
    static public String baseUrl = "http://downloads.example";
    static public String dataPath = "hbjpt/data";
    public static boolean enableRecording = true;
    public static boolean paused = false;
    static public String defaultUser = "guest";
    static public boolean debugFlag = false;
    public static boolean testMode = false;
    /**
     * Has no initial value, so it is null until some code assigns it.
     */
    public static String cacheDir;
    public static boolean forceFlag = false;
    public static boolean notifyChunks = true;
    public static boolean verbose = false;
    public static boolean primaryFlag = false;
    public static boolean secondaryFlag = false;
    public static boolean tertiaryFlag = false;
    public static boolean voiceGuide = true;
    public static boolean soundEffectsEnabled = true;
    public static boolean testCaseLoaded = false;
    public static boolean testCaseSaving = false;
    public static boolean practiceActive = false;
    /** Address of the licence server that initEngine asks. */
    public static String licenceUrl = "http://localhost:8080/xsrm/validate";
}
