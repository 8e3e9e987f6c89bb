package com.selnevex.bean;

/**
 * One log feedback: who sends it and why, and the names the upload gives it.
 */
public class LogInfoItem {
    public String appName;
    public String subject;
    public String email;
    public String desc;
    /** Only the crash log is uploaded. */
    public boolean bOnlyCrash;
    public String confirmID;
    public String zipFileName;
}
