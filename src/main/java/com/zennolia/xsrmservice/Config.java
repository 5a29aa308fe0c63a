package com.zennolia.xsrmservice;

/**
 * Process-wide mutable settings. notifyChunks makes both audio threads also send every chunk to
 * the progress handler with what 7.
 */
public class Config {

    static public String logTag = "XSRMService";
    static public String baseUrl = "http://downloads.example";
    static public String dataPath = "hbjpt/data";
    public static boolean enableRecording = true;
    public static boolean paused = false;
    static public String defaultUser = "guest";
    static public boolean debugFlag = false;
    public static boolean testMode = false;
    public static String cacheDir;
    public static boolean forceFlag = false;
    public static boolean notifyChunks = true;
    public static boolean verbose = false;
}
