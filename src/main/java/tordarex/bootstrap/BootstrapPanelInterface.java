/*
 * Contract that BootstrapPanel implements for filling in startup diagnostics and then showing them
 * with showDialog.
 */
package tordarex.bootstrap;

public interface BootstrapPanelInterface {

    void setCodebase(String codebase);

    void setInstalldir(String installdir);

    void setMensagem(String mensagem);

    void appendDiagnostico(String linha);

    void printExceptionTrace(Exception ex);

    void showDialog();
}
