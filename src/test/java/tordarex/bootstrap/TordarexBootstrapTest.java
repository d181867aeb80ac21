/*
 * Integration tests that install settings files into a temporary folder, start DialogCloser in a
 * child JVM with the compiled main and test classes on the classpath, and check its standard
 * output, exit code and the files left behind. Lines printed by the loader fetched from the
 * codebase reveal its location, the class loader URLs and the arguments it received, while a
 * DIALOG block carries the text of any window the bootstrap opened. One test calls
 * createPropertiesBasedOnPreferences directly in this JVM.
 */
package tordarex.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TordarexBootstrapTest {

    /**
     * The trailing slash is stripped, e.g. file:/x/target/codebase/ becomes
     * file:/x/target/codebase, so tests can append /novigestloader.jar and compare exact text.
     */
    private static final String CODEBASE = new File("target/codebase").toURI().toString().replaceAll("/$", "");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Path dir;
    private File workdir;
    private final List<String> jvmOptions = new ArrayList<>();
    private int exit;

    @Before
    public void setUp() throws IOException {
        // toRealPath resolves symbolic links in the temp path, so paths echoed back by the child
        // JVM, such as in the missing CODEBASE message, match dir exactly.
        dir = tmp.getRoot().toPath().toRealPath();
        workdir = dir.toFile();
    }

    private void install(String tordarexIni) throws IOException {
        // LOGDIRNG points at the install folder, which is where the first test expects to find
        // novigestbootstrap.log.
        Files.writeString(dir.resolve("novigestproperties.ini"), "LOGDIRNG=" + dir + "\n");
        Files.writeString(dir.resolve("tordarex.ini"), tordarexIni);
    }

    // runs the program in a child JVM in workdir, the install folder unless a test sets it; DialogCloser closes and prints each dialog
    private String run(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath()));
        command.addAll(jvmOptions);
        command.addAll(Arrays.asList("-cp",
                new File("target/classes").getAbsolutePath() + File.pathSeparator + new File("target/test-classes").getAbsolutePath(),
                "tordarex.bootstrap.DialogCloser"));
        command.addAll(Arrays.asList(args));
        // Standard error is discarded; standard output is read to the end before waiting, so the
        // child cannot stall on a full pipe.
        Process p = new ProcessBuilder(command).directory(workdir).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A child still alive after 60 seconds fails here, before exitValue, which would throw for
        // a running process.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        exit = p.exitValue();
        return out;
    }

    private static Properties load(Path file) throws IOException {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(file.toFile())) {
            p.load(in);
        }
        return p;
    }

    @Test
    public void startCallsLoaderFromCodebaseWithAllArguments() throws Exception {
        install("CODEBASE=" + CODEBASE + "\n");
        String out = run("a", "b");
        assertTrue(out, out.contains("loaded from " + CODEBASE + "/novigestloader.jar"));
        assertTrue(out, out.contains("ARGS [a, b]"));
        assertFalse(out, out.contains("DIALOG"));
        String log = Files.readString(dir.resolve("novigestbootstrap.log"));
        assertTrue(log, log.contains("CODEBASE IS " + CODEBASE));
        assertTrue(log, log.contains("LOADER URL " + CODEBASE + "/novigestloader.jar"));
    }

    @Test
    public void codebaseOptionIsSavedAndUsed() throws Exception {
        install("CODEBASE=nada\n");
        String out = run("-codebase", CODEBASE);
        assertTrue(out, out.contains("loaded from " + CODEBASE + "/novigestloader.jar"));
        assertEquals(CODEBASE, load(dir.resolve("tordarex.ini")).getProperty("CODEBASE"));

        // on Mac OS X the settings file is read from BASEDIR, so it must be saved there too
        install("CODEBASE=nada\n");
        // A separate working directory lets the last assertion prove nothing is written outside
        // BASEDIR.
        workdir = tmp.newFolder("cwd");
        // These properties apply only to the child JVM, so the Mac OS X path is exercised on any
        // host.
        jvmOptions.addAll(Arrays.asList("-Dos.name=Mac OS X", "-DBASEDIR=" + dir));
        out = run("-codebase", CODEBASE);
        assertTrue(out, out.contains("loaded from " + CODEBASE + "/novigestloader.jar"));
        assertEquals(CODEBASE, load(dir.resolve("tordarex.ini")).getProperty("CODEBASE"));
        assertFalse(new File(workdir, "tordarex.ini").exists());
    }

    @Test
    public void prefsOptionReadsOtherSettingsFile() throws Exception {
        install("CODEBASE=nada\n");
        Files.writeString(dir.resolve("APPX.ini"), "CODEBASE=" + CODEBASE + "\n");
        String out = run("-prefs", "APPX", "c");
        assertTrue(out, out.contains("loaded from " + CODEBASE + "/novigestloader.jar"));
        assertTrue(out, out.contains("ARGS [-prefs, APPX, c]"));
        // The default settings file must stay unchanged when -prefs selects another one.
        assertEquals("CODEBASE=nada\n", Files.readString(dir.resolve("tordarex.ini")));
    }

    @Test
    public void oldPreferencesBecomeSettingsFile() throws Exception {
        // A per-run node name keeps the test clear of real user preferences; the finally block
        // removes it even on failure.
        Preferences node = Preferences.userRoot().node("tordarex-test-" + System.nanoTime());
        try {
            node.put("CODEBASE", CODEBASE);
            node.put("APPLICATION", "app");
            node.put("PROPERTIES", "props");
            node.put("OUTRA", "x");
            // The path is given without .ini, which the written file name shows is appended; only
            // CODEBASE, APPLICATION and PROPERTIES are expected to be copied.
            TordarexBootstrap.createPropertiesBasedOnPreferences(node, dir.resolve("tordarex").toString());
            Properties saved = load(dir.resolve("tordarex.ini"));
            assertEquals(CODEBASE, saved.getProperty("CODEBASE"));
            assertEquals("app", saved.getProperty("APPLICATION"));
            assertEquals("props", saved.getProperty("PROPERTIES"));
            assertFalse(saved.containsKey("OUTRA"));
        } finally {
            node.removeNode();
        }
    }

    @Test
    public void helpShowsUsageAndExitsZero() throws Exception {
        install("CODEBASE=" + CODEBASE + "\n");
        String out = run("-help");
        assertTrue(out, out.contains("Informa\u00e7\u00e3o da op\u00e7\u00e3o -help"));
        assertTrue(out, out.contains("java -jar novigestbootstrap.jar [-help] [-prefs APPX] [-codebase URL]"));
        assertFalse(out, out.contains("ARGS"));
        assertEquals(0, exit);
    }

    @Test
    public void missingCodebaseNamesSettingsFileAndExits255() throws Exception {
        install("APPLICATION=x\n");
        String out = run();
        assertTrue(out, out.contains("Erro: CODEBASE n\u00e3o definido em " + dir.resolve("tordarex.ini")));
        assertTrue(out, out.contains("Use a op\u00e7\u00e3o -codebase"));
        // Status 255 tells this error apart from -help and from a loader failure, which both exit
        // 0.
        assertEquals(255, exit);
    }

    @Test
    public void loaderFailureShowsTraceAndCodebase() throws Exception {
        // The install folder holds no novigestloader.jar, so the loader class is not found and the
        // dialog shows the trace with this codebase in its footer.
        install("CODEBASE=" + dir.toUri() + "\n");
        String out = run();
        assertTrue(out, out.contains("Ocorreu uma excep\u00e7\u00e3o ao tentar arrancar o TordarexLoader"));
        assertTrue(out, out.contains("java.lang.ClassNotFoundException: tordarex.loader.TordarexLoader"));
        assertTrue(out, out.contains("CODEBASE: " + dir.toUri()));
        assertEquals(0, exit);

        // nada is not a URL, so the failure now comes from building the loader URL, and the
        // command-line value still reaches the footer.
        out = run("-codebase", "nada");
        assertTrue(out, out.contains("java.net.MalformedURLException"));
        assertTrue(out, out.contains("CODEBASE: nada"));
        assertEquals(0, exit);
    }
}
