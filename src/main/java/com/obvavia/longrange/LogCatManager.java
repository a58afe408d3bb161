/*
 * Rewrites a text file so that it ends with a fresh dump of the device log at info priority and
 * above. Lines are copied up to any earlier marker line, the marker is written once, the logcat
 * output follows, and the result replaces the original file through a temporary copy. I/O errors
 * are only printed, and the original file is untouched if the error occurs before the final copy.
 */
package com.obvavia.longrange;

import com.obvavia.io.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public class LogCatManager
{
    public static void appendLogCatToFile( String tempFilePath )
    {
        try
        {
            File exportFile = FileUtil.createTempFile();
            // The file at tempFilePath must already exist; if it is missing, the
            // FileNotFoundException is caught below and the file is not changed.
            BufferedReader fileLineReader = new BufferedReader( new InputStreamReader( new FileInputStream( tempFilePath ) ) );

            // Create writer object
            FileWriter writer = new FileWriter( exportFile );

            String fileLineContent;

            // Copy the file's existing content to exportFile
            while ( (fileLineContent = fileLineReader.readLine()) != null )
            {
                // Stop at the marker so an earlier logcat dump is not copied again
                if ( fileLineContent.equalsIgnoreCase( "============== LogCat printing info ===============" ) )
                    break;

                writer.write( fileLineContent + "\n" );
            }
            // Because copying stops at the old marker, repeated calls keep a single marker with
            // only the newest log after it.
            writer.write( "============== LogCat printing info ===============" + "\n" );

            // Getting and appending logcat to exportFile
            String shellCommand = "logcat -d *:I ";
            Process logCatReaderProcess = Runtime.getRuntime().exec( shellCommand );

            BufferedReader logCatReader = new BufferedReader( new InputStreamReader( logCatReaderProcess.getInputStream() ) );

            String logCatLineContent;
            while ( (logCatLineContent = logCatReader.readLine()) != null )
            {
                writer.write( logCatLineContent + "\n" );
            }

            writer.close();
            fileLineReader.close();
            logCatReader.close();

            // Copies back only after the writer is closed, so everything written has been flushed
            // to exportFile.
            FileUtil.copy( exportFile, new File( tempFilePath ) );
            
            // delete temp file
            exportFile.delete();
        }
        catch ( IOException e )
        {
            e.printStackTrace();
        }
    }
}
