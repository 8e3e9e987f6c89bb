/*
 * Mirrors the content object of a RenderPlayerInfo directive so that JSON can fill it by field
 * name: the title lines, header lines, track length, art sources and provider name. It has getters
 * only, so its values arrive through deserialization.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.playerinfo;

import java.util.List;

/**
 * The content of a RenderPlayerInfo directive.
 */
public class ContentBean {

    private String title;
    private String titleSubtext1;
    private String titleSubtext2;
    private String header;
    private String headerSubtext1;
    /**
     * A long, so lengths past the int range of about 24.8 days in milliseconds still fit; it reads
     * 0 when the JSON leaves it out.
     */
    private long mediaLengthInMilliseconds;
    /**
     * The nested beans follow the JSON shape: art is a list of url sources and the provider an
     * object with a name, not plain strings.
     */
    private ArtBean art;
    private ProviderBean provider;

    public String getTitle() {
        return title;
    }

    public String getTitleSubtext1() {
        return titleSubtext1;
    }

    public String getTitleSubtext2() {
        return titleSubtext2;
    }

    public String getHeader() {
        return header;
    }

    public String getHeaderSubtext1() {
        return headerSubtext1;
    }

    public long getMediaLengthInMilliseconds() {
        return mediaLengthInMilliseconds;
    }

    public ArtBean getArt() {
        return art;
    }

    public ProviderBean getProvider() {
        return provider;
    }

    public static class ArtBean {
        private List<SourcesBeanX> sources;

        public List<SourcesBeanX> getSources() {
            return sources;
        }

        public static class SourcesBeanX {
            private String url;

            public String getUrl() {
                return url;
            }
        }
    }

    public static class ProviderBean {
        private String name;

        public String getName() {
            return name;
        }
    }
}
