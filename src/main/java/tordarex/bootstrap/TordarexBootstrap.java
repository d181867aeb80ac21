/*
 * Starts the application by reading settings from .ini property files (or, when a file is missing,
 * from Java system Preferences), applying command-line options, and then building a URLClassLoader
 * over the configured CODEBASE URL to call a static entry method on a loader class fetched from
 * there. main must set the MacOsX flag before any settings are loaded, because getProperties reads
 * it to choose and store basedir. saveProperties later resolves file names against that same
 * shared basedir. Most failures are reported through a BootstrapPanelInterface object created by
 * reflection, after which the process exits.
 */
package tordarex.bootstrap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

public class TordarexBootstrap {

    /**
     * Shared logger; main attaches a file handler to it only after the settings are loaded, so
     * earlier messages reach only the default handlers.
     */
    private static final Logger LOG = Logger.getLogger(TordarexBootstrap.class.getName());

    // get properties based on preferences
    static Properties getPropertiesBasedOnPreferences(Preferences prefs) {
        // Copies every key of the node into a new Properties object, reading a missing value as an
        // empty string. If the backing store fails, the error is logged and null is returned,
        // which callers treat the same as having no settings.
        try {
            Properties prop = new Properties();
            String[] items = prefs.keys();
            for (int i = 0; i < items.length; i++) {
                prop.put(items[i], prefs.get(items[i], ""));
            }
            return prop;
        } catch (BackingStoreException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
        return null;
    }

    // create a properties file based on preferences
    static Properties createPropertiesBasedOnPreferences(Preferences prefs, String filenameprefix) {
        // Unlike the full copy above, only CODEBASE, APPLICATION and PROPERTIES are kept, plus
        // PROPERTIESFILENAME so that saveProperties knows its target. The result is written to
        // disk at once, so the next run finds the .ini file instead of reading Preferences again.
        // Returns null if the backing store fails.
        try {
            // Appends the extension only when it is absent: "tordarex" becomes "tordarex.ini",
            // while "x.ini" stays unchanged.
            String propertiesFileName = filenameprefix.endsWith(".ini") ? filenameprefix : filenameprefix + ".ini";
            Properties prop = new Properties();
            prop.put("PROPERTIESFILENAME", propertiesFileName);
            String[] items = prefs.keys();
            for (int i = 0; i < items.length; i++) {
                if (items[i].equals("CODEBASE") || items[i].equals("APPLICATION") ||  items[i].equals("PROPERTIES")) {
                    prop.put(items[i], prefs.get(items[i], ""));
                }
            }
            saveProperties(prop);
            return prop;
        } catch (BackingStoreException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
        return null;
    }
    /**
     * Set by getProperties on macOS and read by saveProperties. Because it is reset on each
     * getProperties call, a save uses the directory of the most recent load.
     */
    private static String basedir = null;

    /**
     * Returns null, after showing a dialog, when the file is missing or unreadable. On an I/O
     * error during loading it still returns the object, which then holds at least
     * PROPERTIESFILENAME. On macOS an unusable BASEDIR ends the process instead of returning.
     */
    static Properties getProperties(String filenameprefix) {
        Properties p = new Properties();
        String propertiesFileName = filenameprefix.endsWith(".ini") ? filenameprefix : filenameprefix + ".ini";

        // no Mac OS X os ficheiros estao em BASEDIR; nos restantes sistemas
        // estao no diretorio em que se executa

        basedir = null;
        if (MacOsX) {
            // A BASEDIR system property takes precedence; without one, the current working
            // directory is used.
            basedir = System.getProperty("BASEDIR");
            if (basedir == null) {
                basedir = new File(".").getAbsolutePath();
            }
            if (basedir == null) {
                JOptionPane.showMessageDialog(null, "Mac OS X: BASEDIR novigestbootstrap n\u00e3o definido!", "Erro", JOptionPane.ERROR_MESSAGE);
                System.exit(0);
            }
            // The process exits with status 0 when the path does not exist or is not a directory.
            File dir = new File(basedir);
            if (!dir.exists()) {
                JOptionPane.showMessageDialog(null, "Mac OS X: BASEDIR n\u00e3o existe: " + basedir, "Erro", JOptionPane.ERROR_MESSAGE);
                System.exit(0);
            }
            if (!dir.isDirectory()) {
                JOptionPane.showMessageDialog(null, "Mac OS X: BASEDIR n\u00e3o \u00e9 pasta: " + basedir, "Erro", JOptionPane.ERROR_MESSAGE);
                System.exit(0);
            }
        }

        // When basedir is null (every system other than macOS), the relative name resolves against
        // the working directory.
        File f = basedir == null ? new File(propertiesFileName) : new File(basedir, propertiesFileName);

        if (!f.exists()) {
            JOptionPane.showMessageDialog(null, "Ficheiro n\u00e3o encontrado: " + f.getAbsolutePath(), "Erro", JOptionPane.ERROR_MESSAGE);
            System.err.println("Cannot find file " + f);
            return null;
        }
        if (!f.canRead()) {
            JOptionPane.showMessageDialog(null, "N\u00e3o \u00e9 poss\u00edvel ler ficheiro: " + f.getAbsolutePath(), "Erro", JOptionPane.ERROR_MESSAGE);
            LOG.warning("Cannot read file " + f);
            return null;
        }
        // Stored before load, so a PROPERTIESFILENAME key inside the file replaces this value.
        p.put("PROPERTIESFILENAME", propertiesFileName);
        try (FileInputStream in = new FileInputStream(f)) {
            p.load(in);
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(null, "Erro a ler ficheiro: " + f.getAbsolutePath() + " " + ex.getMessage(), "Erro", JOptionPane.ERROR_MESSAGE);
        }
        return p;
    }

    // save properties to properties file
    static void saveProperties(Properties prefs) {
        // The target file comes from the PROPERTIESFILENAME key and defaults to tordarex.ini.
        // Write failures are only logged, so the caller carries on with its in-memory settings.
        String propertiesFileName = prefs.getProperty("PROPERTIESFILENAME", "tordarex.ini");
        File propertiesFile = basedir == null ? new File(propertiesFileName) : new File(basedir, propertiesFileName);
        try (FileOutputStream out = new FileOutputStream(propertiesFile)) {
            // store writes a header comment holding the save time, formatted as year-month-day, a
            // slash, then hour:minute.
            prefs.store(out, "SAVED ON " + new SimpleDateFormat("yyyy-MM-dd'/'HH':'mm").format(new Date()));
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Set once, at the start of main, before any file is loaded.
     */
    private static boolean MacOsX = false;

    public static void main(String[] args) {
        String systemName = System.getProperty("os.name");
        // Lowercasing makes the check case-insensitive, so "Mac OS X" matches the "mac" prefix.
        if (systemName != null && systemName.toLowerCase().startsWith("mac")) {
            MacOsX = true;
        }

        String ficheiroNomeNG = "novigestproperties";
        // These settings are used only to find the log directory. The fallback copies all keys of
        // the /tordarex system Preferences node without writing a file.
        Properties prefsNG = getProperties(ficheiroNomeNG);
        if (prefsNG == null) {
            JOptionPane.showMessageDialog(null, "prefsNG", "ALERTA", JOptionPane.ERROR_MESSAGE);
            // conversao de ficheiro das prefs antigas
            Preferences prefs_NG = Preferences.systemRoot().node("/tordarex");
            prefsNG = getPropertiesBasedOnPreferences(prefs_NG);
        }

        String ficheiroNome = "tordarex";

        // These are the main settings. The fallback writes a new tordarex.ini holding the three
        // kept keys.
        Properties prefs = getProperties(ficheiroNome);
        if (prefs == null) {
            JOptionPane.showMessageDialog(null, "prefs", "ALERTA", JOptionPane.ERROR_MESSAGE);
            // conversao de ficheiro das prefs antigas
            Preferences prefs_NG = Preferences.systemRoot().node("/tordarex");
            prefs = createPropertiesBasedOnPreferences(prefs_NG, ficheiroNome);
        }
        String installdir = "";
        // On macOS the install directory is the basedir left by the last getProperties call.
        if (MacOsX) {
            installdir = basedir;
            LOG.info("Install DIR= " + installdir);
        } else {
            installdir = new File(".").getAbsolutePath();
        }

        String codebase = prefs.getProperty("CODEBASE", null);

        // This path is used only in the error message shown when CODEBASE is missing.
        String ficheiroPath = new File(installdir, ficheiroNome + ".ini").toPath().normalize().toString();

        // Options are handled left to right. A -prefs option replaces both prefs and codebase, so
        // it must come before -codebase for that value to survive. -codebase also saves the value
        // into the current settings file. -help shows the usage and exits, using whatever codebase
        // has been read so far.
        for (int i = 0; i < args.length; i++) {
            if ("-prefs".equals(args[i]) && i + 1 < args.length) {
                Properties prop = getProperties(args[i + 1]);
                if (prop == null) {
                    // The fallback reads a child node named after the argument, so "-prefs APPX"
                    // reads /tordarex/APPX and writes APPX.ini.
                    Preferences prefs_NG = Preferences.systemRoot().node("/tordarex/" + args[i + 1]);
                    prop = createPropertiesBasedOnPreferences(prefs_NG, args[i + 1]);
                }
                if (prop == null) {
                    LOG.warning("Prefs inexistente...");
                    JOptionPane.showMessageDialog(null, "Prefs inexistente...", "Erro", JOptionPane.ERROR_MESSAGE);
                    System.exit(0);
                }
                prefs = prop;
                codebase = prefs.getProperty("CODEBASE", null);
            }
            if ("-codebase".equals(args[i]) && i + 1 < args.length) {
                codebase = args[i + 1];
                prefs.put("CODEBASE", codebase);
                saveProperties(prefs);
            }
            if ("-help".equals(args[i])) {
                BootstrapPanelInterface panel = getBootstrapPanel(codebase, installdir);
                panel.setMensagem("Informa\u00e7\u00e3o da op\u00e7\u00e3o -help");
                panel.appendDiagnostico("java -jar novigestbootstrap.jar [-help] [-prefs APPX] [-codebase URL]");
                panel.appendDiagnostico("");
                panel.appendDiagnostico("Op\u00e7\u00e3o -help: definir as op\u00e7\u00f5es deste comando");
                panel.appendDiagnostico("Op\u00e7\u00e3o -prefs: adicionar um sufixo a javasoft/prefs/tordarex onde s\u00e3o guardadas as defini\u00e7\u00f5es (usar antes das outras op\u00e7\u00f5es)");
                panel.appendDiagnostico("Op\u00e7\u00e3o -codebase: definir o URL de onde s\u00e3o carregados os jars para o direct\u00f3rio local");
                panel.appendDiagnostico("");
                panel.appendDiagnostico("!Use o novigestconfig para verificar e configurar restantes itens!");
                panel.appendDiagnostico("");
                panel.showDialog();

                System.exit(0);
            }
        }
        try {
            LOG.info("INSTALLDIR IS " + installdir);
            try {
                // LOGDIRNG is preferred, then LOGDIR, then a fixed Windows path. The handler
                // appends to any existing log, and failing to open it is only logged.
                String logdir = prefsNG.getProperty("LOGDIRNG", prefsNG.getProperty("LOGDIR", "C:\\NoviGest\\logs"));

                FileHandler handler = new FileHandler(logdir + File.separator + "novigestbootstrap.log", true);
                LOG.addHandler(handler);

            } catch (IOException ex) {
                LOG.log(Level.SEVERE, null, ex);
            } catch (SecurityException ex) {
                LOG.log(Level.SEVERE, null, ex);
            }
            LOG.info("CODEBASE IS " + codebase);
            // Without a codebase no loader can be built, so the panel explains how to set it and
            // the process exits with status -1.
            if (codebase == null) {
                BootstrapPanelInterface panel = getBootstrapPanel(codebase, installdir);
                panel.setMensagem("Erro: CODEBASE n\u00e3o definido em " + ficheiroPath);
                panel.appendDiagnostico("Use a op\u00e7\u00e3o -codebase para definir o URL onde se encontram os jars");
                panel.showDialog();
                LOG.severe("Error, CODEBASE preference not defined. Leaving");
                System.exit(-1);
            }
            // The loader searches the jar file named after codebase plus a slash first, then the
            // codebase URL itself. For a codebase X, the URLs are X/ followed by the jar name,
            // then X.
            URLClassLoader loader = new URLClassLoader(new URL[]{new URL(codebase + "/novigestloader.jar"), new URL(codebase)});
            for (URL url : loader.getURLs()) {
                LOG.info("LOADER URL " + url);
            }

            Class clazz = loader.loadClass("tordarex.loader.TordarexLoader");
            if (clazz == null) {
                LOG.severe("Could not load class tordarex.loader.TordarexLoader");
                BootstrapPanelInterface panel = getBootstrapPanel(codebase, installdir);
                panel.setMensagem("Erro ao tentar carregar a classe tordarex.loader.TordarexLoader");
                panel.appendDiagnostico("Verifique com o navegador da internet se consegue aceder a '" + codebase + "/novigestloader.jar" + "'");
                panel.showDialog();

                System.exit(-1);
            } else {
                // Calls the static entry method with the new loader and the unchanged command-line
                // arguments, including the options already handled here.
                clazz.getMethod("LOADNOVIGEST", ClassLoader.class, String[].class).invoke(null, loader, args);
            }
        } catch (IllegalAccessException ex) {
            LOG.log(Level.SEVERE, null, ex);
            mostraExcepcao(ex, installdir, codebase);
        } catch (IllegalArgumentException ex) {
            LOG.log(Level.SEVERE, null, ex);
            mostraExcepcao(ex, installdir, codebase);
        } catch (InvocationTargetException ex) {
            LOG.log(Level.SEVERE, null, ex);
            mostraExcepcao(ex, installdir, codebase);
        } catch (NoSuchMethodException ex) {
            LOG.log(Level.SEVERE, null, ex);
            mostraExcepcao(ex, installdir, codebase);
        } catch (SecurityException ex) {
            LOG.log(Level.SEVERE, null, ex);
            mostraExcepcao(ex, installdir, codebase);
        } catch (ClassNotFoundException ex) {
            LOG.log(Level.SEVERE, null, ex);
            mostraExcepcao(ex, installdir, codebase);
        } catch (MalformedURLException ex) {
            LOG.log(Level.SEVERE, null, ex);
            mostraExcepcao(ex, installdir, codebase);
        }
    }

    /**
     * Shows the exception trace and the codebase in the panel, then exits with status 0 once
     * showDialog returns.
     */
    private static void mostraExcepcao(Exception ex, String installdir, String codebase) {
        BootstrapPanelInterface panel = getBootstrapPanel(codebase, installdir);
        panel.setMensagem("Ocorreu uma excep\u00e7\u00e3o ao tentar arrancar o TordarexLoader");
        panel.appendDiagnostico("A excep\u00e7\u00e3o foi a seguinte:");
        panel.printExceptionTrace(ex);
        panel.appendDiagnostico("--------------------------");
        panel.appendDiagnostico("CODEBASE: " + codebase);
        panel.showDialog();
        System.exit(0);
    }

    private static BootstrapPanelInterface getBootstrapPanel(String codebase, String installdir) {
        try {
            // The panel class is looked up by name and built with its no-argument constructor.
            // Null is returned if the class does not implement BootstrapPanelInterface, and a
            // failure to load or instantiate it logs the error and exits with status -1.
            Object panel = Class.forName("tordarex.bootstrap.BootstrapPanel").newInstance();
            if (!(panel instanceof BootstrapPanelInterface)) {
                // nao implementa a interface esperada
                return null;
            }
            BootstrapPanelInterface p = (BootstrapPanelInterface) panel;
            p.setCodebase(codebase);
            p.setInstalldir(installdir);
            return p;
        } catch (InstantiationException ex) {
            LOG.log(Level.SEVERE, null, ex);
            System.exit(-1);
        } catch (IllegalAccessException ex) {
            LOG.log(Level.SEVERE, null, ex);
            System.exit(-1);
        } catch (ClassNotFoundException ex) {
            LOG.log(Level.SEVERE, null, ex);
            System.exit(-1);
        }
        return null;
    }
}
