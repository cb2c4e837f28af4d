/*
 * One operation run on an opened document with a processing context.
 */
package peldario.processing;

public interface Processor {
    void processDocument(DocumentContext context, ProcessingContext srcContext) throws Exception;
}
