/*
 * Swing panel that gathers startup diagnostics: a message label at the top, a read-only scrolling
 * text area in the middle, and a two-row footer with the codebase and install directory. Callers
 * fill it through the setters and append methods and then call showDialog, which shows this same
 * panel inside a blocking information dialog.
 */
package tordarex.bootstrap;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

// painel de diagnostico do arranque, criado por nome em TordarexBootstrap
public class BootstrapPanel extends JPanel implements BootstrapPanelInterface {

    private final JLabel mensagem = new JLabel();
    /**
     * 15 rows by 70 columns only sets the preferred viewport size; longer diagnostics scroll.
     */
    private final JTextArea diagnostico = new JTextArea(15, 70);
    private final JLabel codebase = new JLabel("CODEBASE: ");
    private final JLabel installdir = new JLabel("Direct\u00f3rio de instala\u00e7\u00e3o: ");

    public BootstrapPanel() {
        super(new BorderLayout(5, 5));
        diagnostico.setEditable(false);
        JPanel rodape = new JPanel(new GridLayout(2, 1));
        rodape.add(codebase);
        rodape.add(installdir);
        add(mensagem, BorderLayout.NORTH);
        add(new JScrollPane(diagnostico), BorderLayout.CENTER);
        add(rodape, BorderLayout.SOUTH);
    }

    public void setCodebase(String codebase) {
        this.codebase.setText("CODEBASE: " + codebase);
    }

    public void setInstalldir(String installdir) {
        this.installdir.setText("Direct\u00f3rio de instala\u00e7\u00e3o: " + installdir);
    }

    public void setMensagem(String mensagem) {
        this.mensagem.setText(mensagem);
    }

    public void appendDiagnostico(String linha) {
        // The newline is added here, so each call becomes exactly one line and callers pass bare
        // text.
        diagnostico.append(linha + "\n");
    }

    public void printExceptionTrace(Exception ex) {
        StringWriter trace = new StringWriter();
        // The trace, causes included, is rendered into a string so it appears in the panel instead
        // of on standard error.
        ex.printStackTrace(new PrintWriter(trace));
        diagnostico.append(trace.toString());
    }

    public void showDialog() {
        // A null parent centres the dialog on screen, and the call returns only once the dialog is
        // closed.
        JOptionPane.showMessageDialog(null, this, "Diagn\u00f3stico do arranque", JOptionPane.INFORMATION_MESSAGE);
    }
}
