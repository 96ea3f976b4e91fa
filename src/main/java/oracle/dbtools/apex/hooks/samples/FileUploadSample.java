/*
 * Sample upload hook that copies each uploaded file whose name ends in ".csv" into a newly created
 * temporary file. It reports HANDLED for every upload, whether or not the file was copied.
 */
package oracle.dbtools.apex.hooks.samples;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import oracle.dbtools.apex.ModApexContext;
import oracle.dbtools.apex.hooks.IFileUploadProcessor;
import oracle.dbtools.apex.hooks.IProcessor;
import oracle.dbtools.common.util.StreamCopy;

import org.apache.commons.fileupload.FileItemStream;

public class FileUploadSample implements IFileUploadProcessor {
  public FileUploadSample() {
  }

  public IProcessor.STATUS processFile(ModApexContext ctx, String paramName, String id, FileItemStream file) throws IOException {
    // The suffix test is case sensitive, so "data.CSV" is not copied.
    if (file.getName().endsWith(".csv")) {
      File tmp = File.createTempFile("upladed", ".csv");
      // The try-with-resources block closes both streams even when the copy throws, and an
      // IOException still propagates to the caller.
      try (FileOutputStream outStream = new FileOutputStream(tmp);
           InputStream inStream = file.openStream()) {
         StreamCopy.drain(inStream,outStream);
      }
    }
    return IProcessor.STATUS.HANDLED;
  }
}
