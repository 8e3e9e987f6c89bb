/*
 * Mirrors the JSON image of a BodyTemplate2 directive: a list of sources, each carrying only a
 * url.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.bodytemplate2;

import java.util.List;

/**
 * The image of a BodyTemplate2 directive.
 */
public class ImageBean {

    private List<SourcesBean> sources;

    public List<SourcesBean> getSources() {
        return sources;
    }

    public static class SourcesBean {
        private String url;

        public String getUrl() {
            return url;
        }
    }
}
