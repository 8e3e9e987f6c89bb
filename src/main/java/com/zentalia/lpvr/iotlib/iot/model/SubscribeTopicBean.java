/*
 * Parsed form of a shadow message. The values sit under state.desired and are read through
 * getters. Any level may be null when the message lacks it, so callers must check each getter. The
 * toString methods chain down the levels for logging.
 */
package com.zentalia.lpvr.iotlib.iot.model;

import java.util.List;

/**
 * 设备影子 update/accepted 消息
 */
public class SubscribeTopicBean {
    private StateBean state;

    public StateBean getState() {
        return state;
    }

    @Override
    public String toString() {
        return "SubscribeTopicBean{state=" + state + "}";
    }

    public static class StateBean {
        private DesiredBean desired;

        public DesiredBean getDesired() {
            return desired;
        }

        @Override
        public String toString() {
            return "StateBean{desired=" + desired + "}";
        }

        public static class DesiredBean {
            private String simpleCard;
            private String origin;
            private String contactName;
            private String contactPhoneNumber;
            private String navigateValue;
            /**
             * An int, so a message without this field reads 0.
             */
            private int ordinalNumber;
            /**
             * The same element type NavigateBean carries.
             */
            private List<PlaceListBean> placeList;

            public String getSimpleCard() {
                return simpleCard;
            }

            public String getOrigin() {
                return origin;
            }

            public String getContactName() {
                return contactName;
            }

            public String getContactPhoneNumber() {
                return contactPhoneNumber;
            }

            public String getNavigateValue() {
                return navigateValue;
            }

            public int getOrdinalNumber() {
                return ordinalNumber;
            }

            public List<PlaceListBean> getPlaceList() {
                return placeList;
            }

            @Override
            public String toString() {
                return "DesiredBean{simpleCard=" + simpleCard + ", origin=" + origin + ", contactName=" + contactName
                        + ", contactPhoneNumber=" + contactPhoneNumber + ", navigateValue=" + navigateValue
                        + ", ordinalNumber=" + ordinalNumber + ", placeList=" + placeList + "}";
            }

            public static class PlaceListBean {
                /**
                 * Only the place id is kept from each entry.
                 */
                private String placeId;

                public String getPlaceId() {
                    return placeId;
                }

                @Override
                public String toString() {
                    return "PlaceListBean{placeId=" + placeId + "}";
                }
            }
        }
    }
}
