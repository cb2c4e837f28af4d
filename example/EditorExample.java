import peldario.OOVisual;
import peldario.Tests;
import peldario.processing.Processor;
import peldario.provisioning.Provider;
import peldario.provisioning.impl.DocumentFileProvider;
import peldario.provisioning.impl.DocumentUrlProvider;

/**
 * Opens the editor dialog on a document: java example/EditorExample.java LOAD SAVE, where both are
 * files or both are http URLs. A Writer document is filled from Tests.TSourceContext first; an .xls
 * is opened as it is.
 */
public class EditorExample {
    public static void main(String[] args) throws Exception {
        Provider provider = args[0].startsWith("http")
            ? new DocumentUrlProvider(args[0], args[1])
            : new DocumentFileProvider(args[0], args[1]);
        Processor processor = args[0].endsWith(".xls") ? null : new Tests.TWriter();

        OOVisual.embedDocumentDialog(null, "EditorExample", provider, processor, new Tests.TSourceContext());
        System.exit(0);
    }
}
