/*
 * Adds an RFC 3161 document time stamp to a PDF. doSigning prepares a DocTimeStamp signature
 * dictionary and hands this object to PDFBox, whose incremental save then calls sign with the
 * bytes to be covered. sign obtains the token from a time-stamp authority through
 * MaPDFValidationTimeStamp. The command-line entry point parses options, checks the TSA settings,
 * picks and creates the output file, loads the input, runs doSigning and removes the output again
 * on any failure. Each outcome, including TSA and I/O failures, is reported as a MaPDFSignResult
 * instead of an exception.
 */
package de.zenvilio.magnussoft.signature;

import de.zenvilio.magnussoft.MaPDFSignResult;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;

public class MaPDFCreateSignedTimeStamp implements SignatureInterface
{
    /**
     * First command-line token that selects this tool; execCommandLineIntern rejects any argument
     * list that does not start with it.
     */
    public static final String command = "sign_add_ts";

    /**
     * TSA settings handed to each MaPDFValidationTimeStamp that sign creates; on the command-line
     * path only the URL is required, so username and password stay null when their options are
     * omitted.
     */
    private final String tsaUrl;
    private final String tsaUsername;
    private final String tsaPassword;

    public MaPDFCreateSignedTimeStamp(String tsaUrl, String tsaUsername, String tsaPassword)
    {
        this.tsaUrl = tsaUrl;
        this.tsaUsername = tsaUsername;
        this.tsaPassword = tsaPassword;
    }

    /**
     * Returns a result code instead of throwing. The document reaches output only through
     * saveIncremental, and neither the document nor the stream is closed here, so the caller keeps
     * ownership of both.
     */
    public MaPDFSignResult doSigning(PDDocument document, OutputStream output, String signName, String signLocation, String signReason, String signContactInfo)
    {
        // A DocMDP permission level of 1 allows no changes at all, so the method stops before a
        // signature dictionary is created and nothing is written.
        int accessPermissions = MaPDFSigUtils.getMDPPermission(document);
        if (accessPermissions == 1)
            return MaPDFSignResult.Failed_NotPermittedDueToDocMDP;

        PDSignature signature = new PDSignature();

        // The DocTimeStamp type with the ETSI.RFC3161 sub-filter marks this as a document time
        // stamp whose contents are a time-stamp token rather than a signer's own signature.
        signature.setType(COSName.DOC_TIME_STAMP);
        signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
        signature.setSubFilter(COSName.getPDFName("ETSI.RFC3161"));

        // Null text fields become empty strings, so a null argument never reaches the dictionary
        // setters.
        signature.setName(signName != null ? signName : "");
        signature.setLocation(signLocation != null ? signLocation : "");
        signature.setReason(signReason != null ? signReason : "");
        signature.setContactInfo(signContactInfo != null ? signContactInfo : "");

        try
        {
            // addSignature registers this object as the signing callback. saveIncremental then
            // appends a new revision after the original bytes and calls sign with the covered
            // content, so TSA errors surface from this call.
            document.addSignature(signature, this);
            document.saveIncremental(output);
        }
        catch (MaPDFTSAException e)
        {
            // This catch must stay ahead of the IOException one because MaPDFTSAException is a
            // subclass. Each failure stage maps to its own result, and any other type falls back
            // to the generic I/O code.
            switch (e.getType())
            {
                case OpenConnectionFailed:
                    return MaPDFSignResult.Failed_TSAOpenConnectionFailed;
                case SendRequestFailed:
                    return MaPDFSignResult.Failed_TSASendRequestFailed;
                case ReadResponseFailed:
                    return MaPDFSignResult.Failed_TSAReadResponseFailed;
                case ValidateTimeStampResponseFailed:
                    return MaPDFSignResult.Failed_TSAValidateTimeStampResponseFailed;
                case ResponseHasNoTimeStampToken:
                    return MaPDFSignResult.Failed_TSAResponseHasNoTimeStampToken;
                default:
                    return MaPDFSignResult.Failed_SigningIOError;
            }
        }
        catch (IOException e)
        {
            // Also reached when sign wraps a missing hash algorithm or a malformed URL into
            // IOException, although the command-line path checks both earlier.
            return MaPDFSignResult.Failed_SigningIOError;
        }

        return MaPDFSignResult.Success;
    }

    /**
     * Called by PDFBox during the incremental save. It may only throw IOException, so the checked
     * failures below are wrapped and end as Failed_SigningIOError in doSigning, while a
     * MaPDFTSAException passes through unchanged.
     */
    public byte[] sign(InputStream content) throws IOException
    {
        try
        {
            // A fresh helper is built on each call; its constructor declares the two exceptions
            // caught below, which the pre-check in execCommandLineIntern also relies on.
            MaPDFValidationTimeStamp validation = new MaPDFValidationTimeStamp(tsaUrl, tsaUsername, tsaPassword);
            return validation.getTimeStampToken(content);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IOException("Hashing-Algorithm not found for TimeStamping", e);
        }
        catch (MalformedURLException e)
        {
            throw new IOException("Malformed TSA server URL.", e);
        }
    }

    /**
     * Catch-all wrapper: any exception, runtime ones included, becomes Failed_UnknownError, so
     * callers only ever see a result code.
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

        // Only the input path and the TSA URL are required; the four text fields default to empty
        // strings.
        String inFilePath = null;
        String inPassword = null;
        String outFilePath = null;
        String tsaUrl = null;
        String tsaUsername = null;
        String tsaPassword = null;
        String signName = "";
        String signLocation = "";
        String signReason = "";
        String signContactInfo = "";

        // Options start after the command token. Each value option pre-increments i to consume the
        // next token, later repeats overwrite earlier ones, and tokens matching no case are
        // skipped. For example, [sign_add_ts, -if, a.pdf, -tsa] fails because ++i reaches 4, which
        // equals the length.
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
                case "-of":
                case "--output-file":
                    if (++i >= args.length)
                        return MaPDFSignResult.Failed_InvalidCommandLine;
                    outFilePath = args[i];
                    break;
                case "-tsa":
                case "--tsa-server-url":
                    if (++i >= args.length)
                        return MaPDFSignResult.Failed_InvalidCommandLine;
                    tsaUrl = args[i];
                    break;
                case "-tsau":
                case "--tsa-username":
                    if (++i >= args.length)
                        return MaPDFSignResult.Failed_InvalidCommandLine;
                    tsaUsername = args[i];
                    break;
                case "-tsap":
                case "--tsa-password":
                    if (++i >= args.length)
                        return MaPDFSignResult.Failed_InvalidCommandLine;
                    tsaPassword = args[i];
                    break;
                case "-sn":
                case "--sign-name":
                    if (++i >= args.length)
                        return MaPDFSignResult.Failed_InvalidCommandLine;
                    signName = args[i];
                    break;
                case "-sl":
                case "--sign-location":
                    if (++i >= args.length)
                        return MaPDFSignResult.Failed_InvalidCommandLine;
                    signLocation = args[i];
                    break;
                case "-sr":
                case "--sign-reason":
                    if (++i >= args.length)
                        return MaPDFSignResult.Failed_InvalidCommandLine;
                    signReason = args[i];
                    break;
                case "-sc":
                case "--sign-contact":
                    if (++i >= args.length)
                        return MaPDFSignResult.Failed_InvalidCommandLine;
                    signContactInfo = args[i];
                    break;
            }
        }

        // check arguments
        if ((inFilePath == null || inFilePath.length() == 0) ||
            (tsaUrl == null || tsaUrl.length() == 0))
            return MaPDFSignResult.Failed_MissingArguments;

        // create signature instance
        MaPDFCreateSignedTimeStamp signing = new MaPDFCreateSignedTimeStamp(tsaUrl, tsaUsername, tsaPassword);

        // check hash algorithm and TSA URL before continuing
        try
        {
            // Built only to run the constructor's checks, so a bad hash algorithm or URL is
            // reported before any file is created; the instance is then discarded.
            new MaPDFValidationTimeStamp(tsaUrl, tsaUsername, tsaPassword);
        }
        catch (NoSuchAlgorithmException e)
        {
            // Hashing-Algorithm not found for TimeStamping
            return MaPDFSignResult.Failed_NoTimeStampHashAlgorithm;
        }
        catch (MalformedURLException e)
        {
            // Malformed TSA server URL.
            return MaPDFSignResult.Failed_InvalidTimeStampURL;
        }

        // create and check input/output file
        File inFile = new File(inFilePath);
        // The name without a trailing .pdf, matched case-insensitively, seeds the default output
        // name. Report.PDF gives Report, while data.txt is kept whole and yields
        // data.txt_signed.pdf.
        final String inFilename = inFile.getName();
        String inFilenameWithoutExt = inFilename;
        if (inFilename.toLowerCase().endsWith(".pdf"))
            inFilenameWithoutExt = inFilename.substring(0, inFilename.lastIndexOf('.'));

        if (!inFile.exists())
            return MaPDFSignResult.Failed_InputFileNotFound;

        // For a bare file name getParent returns null, and File then resolves the default name
        // against the working directory.
        File outFile;
        if (outFilePath != null && outFilePath.length() > 0)
            outFile = new File(outFilePath);
        else
        {
            // create default output file name if not exist: input_filename_signed.pdf
            outFile = new File(inFile.getParent(), inFilenameWithoutExt + "_signed.pdf");
            // If the default name is taken, numbered names are tried in turn: with
            // report_signed.pdf and report_signed1.pdf present, the result is report_signed2.pdf.
            // After 999999 numbered attempts the loop stops on an existing file, which the
            // following check rejects.
            int i=1;
            while (outFile.exists() && i<1000000)
            {
                outFile = new File(inFile.getParent(), inFilenameWithoutExt + "_signed" + i + ".pdf");
                i++;
            }
        }

        // open output file for writing
        if (inFile.equals(outFile) || outFile.exists())
            return MaPDFSignResult.Failed_OutputFileAlreadyExists;

        // An explicit output path is never overwritten. The file is created here, before the input
        // is loaded, so it is deleted again when loading or signing fails.
        FileOutputStream fos;
        try
        {
            // FileNotFoundException covers a path that cannot be created or opened, and
            // SecurityException covers a denial by an installed security manager.
            fos = new FileOutputStream(outFile);
        }
        catch (FileNotFoundException e)
        {
            return MaPDFSignResult.Failed_OutputFileNotCreated;
        }
        catch (SecurityException e)
        {
            return MaPDFSignResult.Failed_OutputFileAccessDenied;
        }

        // load pdf document
        PDDocument doc;
        try
        {
            // An empty password is treated as no password.
            if (inPassword != null && inPassword.length() > 0)
                doc = PDDocument.load(inFile, inPassword);
            else
                doc = PDDocument.load(inFile);
        }
        catch (InvalidPasswordException e)
        {
            // The output file was already created, so it is closed and deleted to leave nothing
            // behind. InvalidPasswordException is caught first because it is an IOException
            // subclass.
            IOUtils.closeQuietly(fos);
            outFile.delete();
            return MaPDFSignResult.Failed_InvalidOrRequiredInputFilePassword;
        }
        catch (IOException e)
        {
            IOUtils.closeQuietly(fos);
            outFile.delete();
            return MaPDFSignResult.Failed_InputFileLoadFailed;
        }

        // sign
        MaPDFSignResult res = signing.doSigning(doc, fos, signName, signLocation, signReason, signContactInfo);

        // Document and stream are closed whatever the result, the stream before the delete so its
        // handle is released. A failed signing therefore leaves no partial output file.
        IOUtils.closeQuietly(doc);
        IOUtils.closeQuietly(fos);
        if (res != MaPDFSignResult.Success)
            outFile.delete();

        return res;
    }
}
