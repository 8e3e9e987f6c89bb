/*
 * Parsed reply to device registration: a code, a message, and a result carrying the device uid,
 * the REST endpoint, the certificate id, the certificate PEM and the private key.
 */
package com.zentalia.lpvr.iotlib.iot.model.callback;

/**
 * /device/register 的返回
 */
public class AddDeviceResult {
    private String code;
    private String message;
    /**
     * Null when the reply has no result object.
     */
    private ResultBean result;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public ResultBean getResult() {
        return result;
    }

    public static class ResultBean {
        private String deviceUid;
        private String clientRestEndpoint;
        private String certificateUid;
        /**
         * The certificate and the key are held as plain strings.
         */
        private String certificatePem;
        private String privateKey;

        public String getDeviceUid() {
            return deviceUid;
        }

        public String getClientRestEndpoint() {
            return clientRestEndpoint;
        }

        public String getCertificateUid() {
            return certificateUid;
        }

        public String getCertificatePem() {
            return certificatePem;
        }

        public String getPrivateKey() {
            return privateKey;
        }
    }
}
