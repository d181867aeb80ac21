package tordarex.loader;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;

// Stand-in for the loader that the customer's codebase server serves in novigestloader.jar.
// The real loader is outside this program; this one only reports what the bootstrap handed it.
public class TordarexLoader {

    public static void LOADNOVIGEST(ClassLoader loader, String[] args) {
        System.out.println("TordarexLoader (stand-in) loaded from " + TordarexLoader.class.getProtectionDomain().getCodeSource().getLocation());
        if (loader instanceof URLClassLoader) {
            for (URL url : ((URLClassLoader) loader).getURLs()) {
                System.out.println("LOADER URL " + url);
            }
        }
        System.out.println("ARGS " + Arrays.toString(args));
    }
}
