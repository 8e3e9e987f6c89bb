package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

import com.zentalia.lpvr.lpvrbean.LPAVSDirective;

import java.util.List;

/**
 * One item of a list template; a local search item carries the directive its click sends.
 */
public class ListItemsBean {

    private String leftTextField;
    private String rightTextField;
    private List<OnClickActionBean> onClickAction;

    public String getLeftTextField() {
        return leftTextField;
    }

    public String getRightTextField() {
        return rightTextField;
    }

    public List<OnClickActionBean> getOnClickAction() {
        return onClickAction;
    }

    public static class OnClickActionBean {
        private LPAVSDirective directive;

        public LPAVSDirective getDirective() {
            return directive;
        }
    }
}
