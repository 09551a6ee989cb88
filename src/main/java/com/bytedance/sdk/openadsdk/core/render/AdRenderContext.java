package com.bytedance.sdk.openadsdk.core.render;

/**
 * The context a renderer hands a template source when it asks for a layout.
 */
public class AdRenderContext {
}
