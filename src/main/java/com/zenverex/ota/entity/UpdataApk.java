/*
 * Holds one upgrade description: integer status, force and upgrade_type codes, plus path,
 * new_version, md5file, upgrade_msg, upgrade_time and filelist strings. Each field has a plain
 * getter and setter with no checks, so unset ints read as 0 and unset strings read as null.
 */
package com.zenverex.ota.entity;

public class UpdataApk {

    private int status;
    /**
     * force and upgrade_type are plain ints with no allowed values enforced, and a 0 looks the
     * same as a field that was never set.
     */
    private int force;
    private int upgrade_type;
    private String path;
    private String new_version;
    /**
     * md5file is only stored; nothing here computes or compares a checksum.
     */
    private String md5file;
    private String upgrade_msg;
    private String upgrade_time;
    /**
     * filelist is a single String, not a list, so splitting it is left to the reader.
     */
    private String filelist;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getForce() {
        return force;
    }

    public void setForce(int force) {
        this.force = force;
    }

    public int getUpgrade_type() {
        return upgrade_type;
    }

    public void setUpgrade_type(int upgrade_type) {
        this.upgrade_type = upgrade_type;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getFilelist() {
        return filelist;
    }

    public void setFilelist(String filelist) {
        this.filelist = filelist;
    }

    public String getNew_version() {
        return new_version;
    }

    public void setNew_version(String new_version) {
        this.new_version = new_version;
    }

    public String getMd5file() {
        return md5file;
    }

    public void setMd5file(String md5file) {
        this.md5file = md5file;
    }

    public String getUpgrade_msg() {
        return upgrade_msg;
    }

    public void setUpgrade_msg(String upgrade_msg) {
        this.upgrade_msg = upgrade_msg;
    }

    public String getUpgrade_time() {
        return upgrade_time;
    }

    public void setUpgrade_time(String upgrade_time) {
        this.upgrade_time = upgrade_time;
    }
}
