/*
 * Shape of a shadow update: state holds desired and reported. The nested objects are created with
 * their parents, so callers fill fields through the getters without null checks.
 */
package com.zentalia.lpvr.iotlib.iot.model;

import java.util.List;

/**
 * 设备影子上报内容。state 必须是第一个字段：序列化后在 {"state":{ 之后插入 "desired":null,
 */
public class PublishBean {
    private StateBean state = new StateBean();

    public StateBean getState() {
        return state;
    }

    public static class StateBean {
        /**
         * Typed Object so any value can be placed under desired.
         */
        private Object desired;
        private ReportedBean reported = new ReportedBean();

        public void setDesired(Object desired) {
            this.desired = desired;
        }

        public ReportedBean getReported() {
            return reported;
        }
    }

    public static class ReportedBean {
        private String origin;
        private String simpleCard;
        private String result;
        /**
         * Created with the bean and has no setter, so getResultObj never returns null.
         */
        private ResultObjBean resultObj = new ResultObjBean();

        public void setOrigin(String origin) {
            this.origin = origin;
        }

        public void setSimpleCard(String simpleCard) {
            this.simpleCard = simpleCard;
        }

        public void setResult(String result) {
            this.result = result;
        }

        public ResultObjBean getResultObj() {
            return resultObj;
        }
    }

    public static class ResultObjBean {
        private List<ContactBean> contactList;

        public void setContactList(List<ContactBean> contactList) {
            this.contactList = contactList;
        }
    }
}
