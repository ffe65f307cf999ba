/*
 * Gson maps the reply onto three levels: this outer object with code and msg, a DataBean holding
 * the products array, and a ProductsBean for each row. Reaching a row takes
 * getData().getProducts().get(i), and the first two steps can each return null when the reply
 * leaves out that key.
 */
package com.welrinor.medical.util.netutils.bean;

import java.util.List;

/**
 * JSON reply of the product list and search calls: {code, msg, data: {products: [...]}}.
 */
public class ProductListDto {

    private int code;
    private String msg;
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

        /**
         * Keeps the array order of the reply; null rather than empty when the products key is
         * missing, so check it before iterating.
         */
        private List<ProductsBean> products;

        public List<ProductsBean> getProducts() {
            return products;
        }

        public void setProducts(List<ProductsBean> products) {
            this.products = products;
        }

        /**
         * One product row: id (a String, passed on as an intent extra), name, place and avatar URL.
         */
        public static class ProductsBean {

            private String id;
            private String name;
            private String place;
            private String avatar;

            public String getId() {
                return id;
            }

            public void setId(String id) {
                this.id = id;
            }

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            public String getPlace() {
                return place;
            }

            public void setPlace(String place) {
                this.place = place;
            }

            public String getAvatar() {
                return avatar;
            }

            public void setAvatar(String avatar) {
                this.avatar = avatar;
            }
        }
    }
}
