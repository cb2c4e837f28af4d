/*
 * Supplies named parameters and command rows, and runs single commands.
 */
package peldario.processing;

public interface ProcessingContext {
    public String getParameter(String name) throws Exception;
    public void execCommand(String command) throws Exception;
    public String[] fetchCommand() throws Exception;
}
