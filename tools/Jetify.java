import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.File;
import java.util.Collections;

/** Rewrites support-library AARs to androidx: java -cp JETIFIER_CP Jetify.java IN_DIR OUT_DIR */
public class Jetify {
    public static void main(String[] a) {
        Processor p = Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                false, false, true, false, false, null);
        for (File aar : new File(a[0]).listFiles((d, n) -> n.endsWith(".aar"))) {
            p.transform2(Collections.singleton(new FileMapping(aar, new File(a[1], aar.getName()))), true, false);
        }
    }
}
