/*
 * Gson maps the reply onto two levels: this outer object with code and msg, and a DataBean built
 * from the data object holding one product's fields. Each JSON key fills the field of the same
 * name. A key left out of the reply leaves its field at the default, 0 for code and null for
 * everything else.
 */
package com.welrinor.medical.util.netutils.bean;

import java.util.List;

/**
 * JSON reply of product/getById: {code, msg, data: one product's detail}.
 */
public class ProductDetailDto {

    private int code;
    private String msg;
    /**
     * Null when the reply has no data object, and then none of the detail fields can be reached.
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

    /**
     * Every field is optional. A key missing from the JSON leaves its field null, including both
     * lists, which start out null rather than empty.
     */
    public static class DataBean {

        private String name;
        private String type;
        private String description;
        private String tid;
        private String jdLink;
        private String tmLink;
        /**
         * Keeps the order the reply lists them in; null, not empty, when the images key is absent.
         */
        private List<String> images;
        private List<String> detailImages;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getTid() {
            return tid;
        }

        public void setTid(String tid) {
            this.tid = tid;
        }

        public String getJdLink() {
            return jdLink;
        }

        public void setJdLink(String jdLink) {
            this.jdLink = jdLink;
        }

        public String getTmLink() {
            return tmLink;
        }

        public void setTmLink(String tmLink) {
            this.tmLink = tmLink;
        }

        /**
         * Returns the held list itself, so a change made through it also changes this bean.
         */
        public List<String> getImages() {
            return images;
        }

        public void setImages(List<String> images) {
            this.images = images;
        }

        public List<String> getDetailImages() {
            return detailImages;
        }

        public void setDetailImages(List<String> detailImages) {
            this.detailImages = detailImages;
        }
    }
}
