// Stand-in for the root-check library that RootCheck calls: on the stand-in phone (this machine)
// root is available when an executable su is on PATH.
package root.shell.core.check;

import java.io.File;

public class RootAccess {
    public static boolean isRootAvailable() {
        String path = System.getenv("PATH");
        if (path != null) {
            for (String dir : path.split(File.pathSeparator)) {
                if (new File(dir, "su").canExecute()) {
                    return true;
                }
            }
        }
        return false;
    }
}
