/*
 * Checks from the command line that a PDF can be opened, optionally with a password, without
 * writing anything. Options are parsed, the file's existence is checked, and PDFBox load failures
 * are mapped to MaPDFSignResult codes. Success means the document loaded and was closed again.
 */
package de.zenvilio.magnussoft.signature;

import de.zenvilio.magnussoft.MaPDFSignResult;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

public class MaPDFTestLoader
{
    public static final String command = "test_load";

    /**
     * Any unexpected exception, runtime ones included, ends as Failed_UnknownError.
     */
    public static MaPDFSignResult execCommandLine(String[] args)
    {
        try
        {
            return execCommandLineIntern(args);
        }
        catch (Exception e)
        {
            return MaPDFSignResult.Failed_UnknownError;
        }
    }

    private static MaPDFSignResult execCommandLineIntern(String[] args)
    {
        if (args.length <= 0)
            return MaPDFSignResult.Failed_InvalidCommandLine;

        if (!args[0].equals(command))
            return MaPDFSignResult.Failed_InvalidCommandLine;

        String inFilePath = null;
        String inPassword = null;

        // Value options take the following token and fail if none is left; unrecognized tokens are
        // ignored and later repeats win.
        for (int i=1; i<args.length; i++)
        {
            switch (args[i])
            {
                case "-if":
                case "--input-file":
                    if (++i >= args.length)
                        return MaPDFSignResult.Failed_InvalidCommandLine;
                    inFilePath = args[i];
                    break;
                case "-ip":
                case "--input-password":
                    if (++i >= args.length)
                        return MaPDFSignResult.Failed_InvalidCommandLine;
                    inPassword = args[i];
                    break;
            }
        }

        // check arguments
        if (inFilePath == null || inFilePath.length() == 0)
            return MaPDFSignResult.Failed_MissingArguments;

        // check input file
        File inFile = new File(inFilePath);

        if (!inFile.exists())
            return MaPDFSignResult.Failed_InputFileNotFound;

        // load pdf document
        PDDocument doc;
        try
        {
            // An empty password is treated as no password, the same as in the signing command.
            if (inPassword != null && inPassword.length() > 0)
                doc = PDDocument.load(inFile, inPassword);
            else
                doc = PDDocument.load(inFile);
        }
        catch (InvalidPasswordException e)
        {
            // InvalidPasswordException is a subclass of IOException, so its catch must come first
            // to keep this specific code.
            return MaPDFSignResult.Failed_InvalidOrRequiredInputFilePassword;
        }
        catch (IOException e)
        {
            return MaPDFSignResult.Failed_InputFileLoadFailed;
        }

        // Loading alone is the test. The document is closed without saving, so the input file is
        // never modified.
        IOUtils.closeQuietly(doc);

        return MaPDFSignResult.Success;
    }
}
