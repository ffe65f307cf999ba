/*
 * Gson fills these fields by key name, building the nested DataBean from the reply's data object,
 * so the served url sits two levels down.
 */
package com.welrinor.medical.util.netutils.bean;

/**
 * JSON reply of file/uploadAvatar: {code, msg, data: {url}}, url being where the file is served.
 */
public class AvatarDto {

    private int code;
    private String msg;
    /**
     * Null when the reply has no data object, so getData().getUrl() needs a null check on
     * getData() first.
     */
    private DataBean data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean {

        private String url;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
