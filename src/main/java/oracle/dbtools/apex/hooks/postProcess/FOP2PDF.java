/*
 * Rejects any response whose X-APEX-Listener-Post header asks for fop2pdf post-processing by
 * throwing a service-unavailable error that carries a translatable "PDFNotSupported" reason under
 * the "pdf" key. Every other response passes through unchanged.
 */
package oracle.dbtools.apex.hooks.postProcess;

import oracle.dbtools.apex.ModApexContext;
import oracle.dbtools.apex.OWAResults;
import oracle.dbtools.apex.hooks.IPostProcessor;
import oracle.dbtools.apex.hooks.IProcessor.STATUS;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServiceUnavailableException;
import oracle.dbtools.listener.ListenerMessages;

/**
 * If present, this processor throws a {@link ServiceUnavailableException}
 * for {@code X-APEX-Listener-Post: fop2pdf} headers.
 */
public class FOP2PDF implements IPostProcessor {
  /** {@inheritDoc} */
  public STATUS postProcess(ModApexContext ctx, OWAResults results) {
    final String postProcessingHeader = results.getHeader("X-APEX-Listener-Post");
    // A response without this header is let through by the null check, and the comparison is exact
    // and case sensitive, so a value such as "FOP2PDF" is not rejected.
    if(postProcessingHeader != null && postProcessingHeader.equals("fop2pdf")) {
      throw new ServiceUnavailableException(new Reason[] {
        Reason.reason("pdf", new TranslatableMessage(ListenerMessages.class, "PDFNotSupported", "", new Object[0]))});
    }
    // DECLINED reports that this processor left the response as it was.
    return STATUS.DECLINED;
  }
}
