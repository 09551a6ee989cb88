package com.bytedance.sdk.openadsdk.core.ugeno.template;

import com.bytedance.sdk.openadsdk.core.render.AdRenderContext;

/**
 * Base of the template sources: hands a renderer the layout template for a type and display mode.
 */
public abstract class TemplateSourceBase {

    protected abstract String getTemplate(AdRenderContext ctx, int type, int mode);
}
