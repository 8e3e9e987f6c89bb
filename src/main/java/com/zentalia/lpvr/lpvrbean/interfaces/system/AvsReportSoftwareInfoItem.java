/*
 * Carries a request to report the device's software info, and holds nothing beyond the token.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.system;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

/**
 * System.ReportSoftwareInfo.
 */
public class AvsReportSoftwareInfoItem extends AvsItem {

    public AvsReportSoftwareInfoItem(String token) {
        super(token);
    }
}
