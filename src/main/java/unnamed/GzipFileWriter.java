/*
 * File writer whose output streams gzip-compress all bytes written to the destination file;
 * construction is passed unchanged to FileWriterBase.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public final class GzipFileWriter extends FileWriterBase
{
    public GzipFileWriter(Context context, File storagePath, String incomingNumber, String  sseaPhoneNumber) throws IOException
    {
        super(context, storagePath, incomingNumber, sseaPhoneNumber);
    }


    @Override
    public final OutputStream createOutputStream(File destFile) throws IOException
    {
        // The gzip trailer is written only when the returned stream is finished or closed, so
        // callers must close it for a valid archive.
        return new GZIPOutputStream(new FileOutputStream(destFile));
    }
}
