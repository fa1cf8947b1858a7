/*
 * Holds one download's id, URL, MD5, type and save path; the constructor sets the values once and
 * the getters only read them.
 */
package com.soltetra.anychat.pptcontrol;

/**
 * 一个下载文件的信息，由 AnyChatDownload 交给 SDK
 */
public class DowloadBean {
    private String fileid;
    private String fileurl;
    private String filemd5;
    private String filetype;
    private String savepath;

    /**
     * Arguments are stored as given, with no null or format checks.
     */
    public DowloadBean(String fileid, String fileurl, String filemd5, String filetype, String savepath) {
        this.fileid = fileid;
        this.fileurl = fileurl;
        this.filemd5 = filemd5;
        this.filetype = filetype;
        this.savepath = savepath;
    }

    public String getFileid() {
        return fileid;
    }

    public String getFileurl() {
        return fileurl;
    }

    public String getFilemd5() {
        return filemd5;
    }

    public String getFiletype() {
        return filetype;
    }

    public String getSavepath() {
        return savepath;
    }
}
