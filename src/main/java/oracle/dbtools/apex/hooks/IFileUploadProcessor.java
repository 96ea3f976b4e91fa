package oracle.dbtools.apex.hooks;

import java.io.IOException;

import oracle.dbtools.apex.ModApexContext;

import org.apache.commons.fileupload.FileItemStream;

/**
 * A hook for the files uploaded to the gateway; none is registered, so each file is stored in the
 * document table.
 */
public interface IFileUploadProcessor extends IProcessor {
  /**
   * @param ctx the request being served
   * @param paramName the name of the form field holding the file
   * @param id the name the file is known by in the document table
   * @param file the file
   * @return what the hook did, {@link IProcessor.STATUS#HANDLED} when it took the file
   * @throws IOException if the file cannot be read
   */
  STATUS processFile(ModApexContext ctx, String paramName, String id, FileItemStream file) throws IOException;
}
