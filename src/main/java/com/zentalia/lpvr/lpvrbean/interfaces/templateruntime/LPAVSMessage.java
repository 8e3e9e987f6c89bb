package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

/**
 * A display message for the app, built from a TemplateRuntime directive.
 */
public abstract class LPAVSMessage {
}
