package com.zenverex.ota.entity;

import java.util.List;

/**
 * The firmware list: for each firmware its version, the zip's URL and the zip's MD5.
 */
public class GameSirersionsState {
    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private String ver;
        private String path;
        private String md5file;

        public String getVer() {
            return ver;
        }

        public String getPath() {
            return path;
        }

        public String getMd5file() {
            return md5file;
        }
    }
}
