/*
 * Calls the protected getTemplate of AdTemplateSource by reflection for modes 2, 4, 5, 15 and 42,
 * with a null render context and type 1. For each mode it prints the template's length and its
 * first 300 characters, and Android log lines go to standard output.
 */
import com.bytedance.sdk.openadsdk.core.ugeno.template.AdTemplateSource;
import com.bytedance.sdk.openadsdk.core.ugeno.template.TemplateSourceBase;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Example: asks the template source for a few modes, an unlisted one among them, and prints what comes back. */
@RunWith(RobolectricTestRunner.class)
public class TemplateExample {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        // getTemplate is protected and declared on the base class, so it is looked up there and
        // made accessible before it is invoked on the subclass instance.
        Method get = TemplateSourceBase.class.getDeclaredMethod("getTemplate",
                com.bytedance.sdk.openadsdk.core.render.AdRenderContext.class, int.class, int.class);
        get.setAccessible(true);
        AdTemplateSource source = new AdTemplateSource();
        for (int mode : new int[] {2, 4, 5, 15, 42}) {
            String template = (String) get.invoke(source, null, 1, mode);
            System.out.println("mode " + mode + ": " + template.length() + " chars");
            System.out.println(template.substring(0, Math.min(300, template.length())) + "\n...");
        }
    }
}
