package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.playerinfo;

/**
 * One player control of a RenderPlayerInfo directive (PLAY_PAUSE, PREVIOUS, NEXT ...).
 */
public class ControlsBean {

    private String name;
    private boolean enabled;
    private boolean selected;

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isSelected() {
        return selected;
    }
}
