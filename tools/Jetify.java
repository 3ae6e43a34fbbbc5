/*
 * Loads the default Jetifier configuration into one processor, reused for every archive, then
 * passes each .aar in the input directory through it and writes the result to the output
 * directory.
 */
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.File;
import java.util.Collections;

/** Rewrites support-library AARs to androidx: java -cp JETIFIER_CP Jetify.java IN_DIR OUT_DIR */
public class Jetify {
    public static void main(String[] args) {
        Processor processor = Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                false, false, true, false, false, null);
        for (File aar : new File(args[0]).listFiles((dir, name) -> name.endsWith(".aar"))) {
            // Each call maps one archive, and the output file keeps the input's file name.
            processor.transform2(Collections.singleton(new FileMapping(aar, new File(args[1], aar.getName()))), true, false);
        }
    }
}
