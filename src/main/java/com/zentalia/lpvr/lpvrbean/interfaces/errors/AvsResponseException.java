/*
 * Wraps the cloud's exception directive so it can travel in the same stream as the other
 * directives.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.errors;

import com.zentalia.lpvr.lpvrbean.LPAVSDirective;
import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

/**
 * System.Exception directive sent by the cloud.
 */
public class AvsResponseException extends AvsItem {

    private LPAVSDirective directive;

    public AvsResponseException(LPAVSDirective directive) {
        // Reads the token from the directive's payload, so a null directive throws
        // NullPointerException before the field is set.
        super(directive.getPayload().getToken());
        this.directive = directive;
    }

    public LPAVSDirective getDirective() {
        return directive;
    }
}
