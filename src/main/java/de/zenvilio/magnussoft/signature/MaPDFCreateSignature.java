/*
 * Implements the sign_add_pkcs12 command, which signs a PDF with a key from a PKCS#12 keystore and
 * writes the result as an incremental update to a new file. execCommandLineIntern parses options,
 * loads the keystore, builds the signer through the base class constructor, checks an optional
 * timestamp server address, picks an output path that does not exist yet, loads the input PDF and
 * hands it to doSigning. Every failure is mapped to a specific MaPDFSignResult, and a partly
 * written output file is deleted before returning.
 */
package de.zenvilio.magnussoft.signature;

import de.zenvilio.magnussoft.MaPDFSignResult;
import de.zenvilio.magnussoft.signature.cert.CertificateUsageException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.util.Calendar;

import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.ExternalSigningSupport;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;

public class MaPDFCreateSignature extends MaPDFCreateSignatureBase {

    /**
     * Matched exactly by Main, and again in execCommandLineIntern, against the first argument.
     */
    public static final String command = "sign_add_pkcs12";

    /**
     * Passes the keystore, pin and usage override to the base class; the declared exceptions are
     * the ones execCommandLineIntern translates into keystore and certificate result codes.
     */
    public MaPDFCreateSignature(KeyStore keystore, char[] pin, boolean ignoreWrongCertUsage) throws KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException, IOException, CertificateExpiredException, CertificateNotYetValidException, CertificateParsingException, CertificateUsageException {
        super(keystore, pin, ignoreWrongCertUsage);
    }

    /**
     * Sign the pdf document and write it incrementally to the output
     *
     * @param document        The document
     * @param output          The document output
     * @param signName        pdf signature sign name
     * @param signLocation    pdf signature sign location
     * @param signReason      pdf signature sign reason
     * @param signContactInfo pdf signature contact info
     */
    public MaPDFSignResult doSigning(PDDocument document, OutputStream output, String signName, String signLocation, String signReason, String signContactInfo) {
        // Reads the document's existing DocMDP access level. A value of 1, which in the PDF
        // standard forbids any change, makes signing fail at once, before this method writes
        // anything.
        int accessPermissions = MaPDFSigUtils.getMDPPermission(document);
        if (accessPermissions == 1) {
            return MaPDFSignResult.Failed_NotPermittedDueToDocMDP;
        }

        // create signature dictionary
        PDSignature signature = new PDSignature();

        signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE); // default filter
        signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
        // Null metadata becomes an empty string so each dictionary entry is always set;
        // execCommandLineIntern already defaults these to empty, so nulls come only from other
        // callers.
        signature.setName(signName != null ? signName : "");
        signature.setLocation(signLocation != null ? signLocation : "");
        signature.setReason(signReason != null ? signReason : "");
        signature.setContactInfo(signContactInfo != null ? signContactInfo : "");
        // The sign date is the current local time at the moment the dictionary is built.
        signature.setSignDate(Calendar.getInstance());

        // document has no DocMDP permission yet, set one
        if (accessPermissions == 0) {
            try {
                MaPDFSigUtils.setMDPPermission(document, signature, 2);
            } catch (IOException e) {
                return MaPDFSignResult.Failed_NotPermittedDueToDocMDP;
            }
        }

        try {
            // External signing lets PDFBox write the file with a placeholder, hands the content to
            // be signed to sign, and patches the returned CMS bytes in afterwards. The other
            // branch registers this object as the SignatureInterface so that PDFBox calls sign
            // itself during saveIncremental.
            if (isExternalSigning()) {
                document.addSignature(signature);
                ExternalSigningSupport externalSigning = document.saveIncrementalForExternalSigning(output);
                // invoke external signature service
                byte[] cmsSignature = sign(externalSigning.getContent());
                // set signature bytes received from the service
                externalSigning.setSignature(cmsSignature);
            } else {
                SignatureOptions signatureOptions = new SignatureOptions();
                // Size can vary, but should be enough for purpose.
                signatureOptions.setPreferredSignatureSize(SignatureOptions.DEFAULT_SIGNATURE_SIZE * 2);
                // register signature dictionary and sign interface
                document.addSignature(signature, this, signatureOptions);
                // write incremental (only for signing purpose)
                document.saveIncremental(output);
            }

        } catch (MaPDFTSAException e) {
            // Timestamp server failures get their own result codes, and any other type falls back
            // to the generic signing IO code.
            switch (e.getType()) {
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
        } catch (IOException e) {
            // Any other IOException from adding the signature, signing or saving ends here.
            return MaPDFSignResult.Failed_SigningIOError;
        }

        return MaPDFSignResult.Success;
    }

    /**
     * Public entry used by Main. Any exception not handled inside, including runtime exceptions,
     * becomes Failed_UnknownError so the process still exits with a defined code.
     */
    public static MaPDFSignResult execCommandLine(String[] args) {
        try {
            return execCommandLineIntern(args);
        } catch (Exception e) {
            return MaPDFSignResult.Failed_UnknownError;
        }
    }

    private static MaPDFSignResult execCommandLineIntern(String[] args) {
        if (args.length <= 0) {
            return MaPDFSignResult.Failed_InvalidCommandLine;
        }
        if (!args[0].equals(command)) {
            return MaPDFSignResult.Failed_InvalidCommandLine;
        }
        // parse the command line
        String inFilePath = null;
        String inPassword = null;
        String outFilePath = null;
        String keystoreFilePath = null;
        String keystorePin = null;
        boolean ignoreWrongCertUsage = false;
        String tsaUrl = null;
        String tsaUsername = null;
        String tsaPassword = null;
        boolean externalSig = false;
        // --sign-name {0} --sign-location {1} --sign-reason {2} --sign-contact {3}
        String signName = "";
        String signLocation = "";
        String signReason = "";
        String signContactInfo = "";
        // Options are read from index 1 on. Each value-taking option advances i past its value and
        // fails with Failed_InvalidCommandLine if the array ends first, so "-if" as the last
        // argument is rejected. Unknown arguments and stray values match no case and are skipped
        // silently, and a repeated option keeps its last value.
        for (int i = 1; i < args.length; i++) {
            switch (args[i]) {
                case "-if":
                case "--input-file":
                    i++;
                    if (i >= args.length) return MaPDFSignResult.Failed_InvalidCommandLine;
                    inFilePath = args[i];
                    break;
                case "-ip":
                case "--input-password":
                    i++;
                    if (i >= args.length) return MaPDFSignResult.Failed_InvalidCommandLine;
                    inPassword = args[i];
                    break;
                case "-of":
                case "--output-file":
                    i++;
                    if (i >= args.length) return MaPDFSignResult.Failed_InvalidCommandLine;
                    outFilePath = args[i];
                    break;
                case "-ksf":
                case "--keystore-file":
                    i++;
                    if (i >= args.length) return MaPDFSignResult.Failed_InvalidCommandLine;
                    keystoreFilePath = args[i];
                    break;
                case "-ksp":
                case "--keystore-pin":
                    i++;
                    if (i >= args.length) return MaPDFSignResult.Failed_InvalidCommandLine;
                    keystorePin = args[i];
                    break;
                case "-iwcu":
                case "--ignore-wrong-cert-usage":
                    ignoreWrongCertUsage = true;
                    break;
                case "-tsa":
                case "--tsa-server-url":
                    i++;
                    if (i >= args.length) return MaPDFSignResult.Failed_InvalidCommandLine;
                    tsaUrl = args[i];
                    break;
                case "-tsau":
                case "--tsa-username":
                    i++;
                    if (i >= args.length) return MaPDFSignResult.Failed_InvalidCommandLine;
                    tsaUsername = args[i];
                    break;
                case "-tsap":
                case "--tsa-password":
                    i++;
                    if (i >= args.length) return MaPDFSignResult.Failed_InvalidCommandLine;
                    tsaPassword = args[i];
                    break;
                case "-ex":
                case "--extern-sign":
                    externalSig = true;
                    break;
                case "-sn":
                case "--sign-name":
                    i++;
                    if (i >= args.length) return MaPDFSignResult.Failed_InvalidCommandLine;
                    signName = args[i];
                    break;
                case "-sl":
                case "--sign-location":
                    i++;
                    if (i >= args.length) return MaPDFSignResult.Failed_InvalidCommandLine;
                    signLocation = args[i];
                    break;
                case "-sr":
                case "--sign-reason":
                    i++;
                    if (i >= args.length) return MaPDFSignResult.Failed_InvalidCommandLine;
                    signReason = args[i];
                    break;
                case "-sc":
                case "--sign-contact":
                    i++;
                    if (i >= args.length) return MaPDFSignResult.Failed_InvalidCommandLine;
                    signContactInfo = args[i];
                    break;
            }
        }

        // check the arguments
        if (inFilePath == null || inFilePath.length() == 0) {
            return MaPDFSignResult.Failed_MissingArguments;
        }
        if (keystoreFilePath == null || keystoreFilePath.length() == 0) {
            return MaPDFSignResult.Failed_MissingArguments;
        }

        // open keystore
        KeyStore keystore;
        try {
            // Only PKCS#12 keystores are read, whatever the file extension.
            keystore = KeyStore.getInstance("PKCS12");
        } catch (KeyStoreException e) {
            return MaPDFSignResult.Failed_InternError_NoKeystoreImplProvider;
        }
        FileInputStream ksfis;
        try {
            ksfis = new FileInputStream(keystoreFilePath);
        } catch (FileNotFoundException e) {
            return MaPDFSignResult.Failed_KeystoreFileNotFound;
        } catch (SecurityException e) {
            return MaPDFSignResult.Failed_KeystoreFileAccessDenied;
        }
        // A missing pin is passed to KeyStore.load as null and, unchanged, to the signer
        // constructor.
        char[] keystorePinCA = keystorePin != null ? keystorePin.toCharArray() : null;
        try {
            // Each catch closes the stream before returning, and the success path closes it right
            // after, so no branch leaves the keystore file open.
            keystore.load(ksfis, keystorePinCA);
        } catch (IOException e) {
            IOUtils.closeQuietly(ksfis);
            return MaPDFSignResult.Failed_KeystoreFileLoadFailed_Or_KeystoreDataInvalid_Or_WrongOrMissingKeystorePin;
        } catch (NoSuchAlgorithmException e) {
            IOUtils.closeQuietly(ksfis);
            return MaPDFSignResult.Failed_NoKeystoreIntegrityCheckAlgorithm;
        } catch (CertificateException e) {
            IOUtils.closeQuietly(ksfis);
            return MaPDFSignResult.Failed_CouldNotLoadAKeystoreCertificate;
        }
        IOUtils.closeQuietly(ksfis);

        MaPDFCreateSignature signing;
        try {
            signing = new MaPDFCreateSignature(keystore, keystorePinCA, ignoreWrongCertUsage);
        } catch (KeyStoreException e) {
            return MaPDFSignResult.Failed_KeystoreNotLoaded;
        } catch (UnrecoverableKeyException e) {
            return MaPDFSignResult.Failed_WrongKeystorePin;
        } catch (NoSuchAlgorithmException e) {
            return MaPDFSignResult.Failed_NoKeystoreKeyRecoverAlgorithm;
        } catch (CertificateExpiredException e) {
            return MaPDFSignResult.Failed_CertificateExpiredAtSigningTime;
        } catch (CertificateNotYetValidException e) {
            return MaPDFSignResult.Failed_CertificateNotYetValidAtSigningTime;
        } catch (IOException e) {
            return MaPDFSignResult.Failed_NoCertificateFound;
        } catch (CertificateParsingException e) {
            return MaPDFSignResult.Failed_CertificateParseError;
        } catch (CertificateUsageException e) {
            // The exception reports which usage checks passed. If extended key usage is fine, only
            // key usage was wrong; if key usage is fine, only extended key usage was wrong; if
            // neither is fine, both were wrong.
            if (e.isExtendedKeyUsageOK()) {
                return MaPDFSignResult.Failed_CertificateIsNotForSigning_WrongKey;
            } else if (e.isKeyUsageOK()) {
                return MaPDFSignResult.Failed_CertificateIsNotForSigning_WrongExKey;
            } else {
                return MaPDFSignResult.Failed_CertificateIsNotForSigning_WrongKeyAndExKey;
            }
        }
        signing.setExternalSigning(externalSig);
        signing.setTsaUrl(tsaUrl);
        signing.setTsaUsername(tsaUsername);
        signing.setTsaPassword(tsaPassword);

        // The timestamp object is built only to check the URL and hash algorithm up front and is
        // then discarded, so such errors return before any output file is created.
        if (tsaUrl != null && tsaUrl.length() > 0) {
            try {
                new MaPDFValidationTimeStamp(tsaUrl, tsaUsername, tsaPassword);
            } catch (NoSuchAlgorithmException e) {
                return MaPDFSignResult.Failed_NoTimeStampHashAlgorithm;
            } catch (MalformedURLException e) {
                return MaPDFSignResult.Failed_InvalidTimeStampURL;
            }
        }

        File inFile = new File(inFilePath);
        String inFilename = inFile.getName();
        String inFilenameWithoutExt = inFilename;
        // The extension is matched case-insensitively and cut at the last dot, so "Report.PDF"
        // gives "Report", while "report.txt" keeps its full name as the base.
        if (inFilename.toLowerCase().endsWith(".pdf")) {
            inFilenameWithoutExt = inFilename.substring(0, inFilename.lastIndexOf('.'));
        }
        // Existence is checked only after keystore and signer setup, so a missing input is
        // reported only once those have succeeded.
        if (!inFile.exists()) {
            return MaPDFSignResult.Failed_InputFileNotFound;
        }

        File outFile;
        if (outFilePath != null && outFilePath.length() > 0) {
            outFile = new File(outFilePath);
        } else {
            // Without an explicit path, the output goes next to the input: "a.pdf" first tries
            // "a_signed.pdf", then "a_signed1.pdf", "a_signed2.pdf" and so on. A null parent, for
            // a bare file name, makes File resolve the name against the working directory.
            outFile = new File(inFile.getParent(), inFilenameWithoutExt + "_signed.pdf");
            int i = 1;
            // The search stops once the counter reaches 1000000; if that last candidate still
            // exists, the check below rejects it.
            while (outFile.exists() && i < 1000000) {
                outFile = new File(inFile.getParent(), inFilenameWithoutExt + "_signed" + i + ".pdf");
                i++;
            }
        }
        // This catches an explicit output path that exists or equals the input by path text, and
        // also an exhausted search, so existing files are not overwritten at this point.
        if (inFile.equals(outFile) || outFile.exists()) {
            return MaPDFSignResult.Failed_OutputFileAlreadyExists;
        }

        FileOutputStream fos;
        try {
            // Opening the stream creates the output file, so every later failure must close fos and delete it.
            fos = new FileOutputStream(outFile);
        } catch (FileNotFoundException e) {
            // FileNotFoundException here means the file could not be created or opened, for
            // example because its directory is missing.
            return MaPDFSignResult.Failed_OutputFileNotCreated;
        } catch (SecurityException e) {
            return MaPDFSignResult.Failed_OutputFileAccessDenied;
        }

        PDDocument doc = null;
        try {
            // An empty password is treated like none, and the document is then loaded without one.
            if (inPassword != null && inPassword.length() > 0) {
                doc = PDDocument.load(inFile, inPassword);
            } else {
                doc = PDDocument.load(inFile);
            }
        } catch (InvalidPasswordException e) {
            // An encrypted input opened without a password, or with a wrong one, gets its own
            // code, separate from other load errors.
            IOUtils.closeQuietly(fos);
            outFile.delete();
            return MaPDFSignResult.Failed_InvalidOrRequiredInputFilePassword;
        } catch (IOException e) {
            IOUtils.closeQuietly(fos);
            outFile.delete();
            return MaPDFSignResult.Failed_InputFileLoadFailed;
        }

        // The document and output stream are closed here after doSigning returns, whatever its
        // result.
        MaPDFSignResult res = signing.doSigning(doc, fos, signName, signLocation, signReason, signContactInfo);

        IOUtils.closeQuietly(doc);
        IOUtils.closeQuietly(fos);
        // Only a successful run keeps the output; any failure from doSigning deletes the partly
        // written file, so the caller is left with a signed file or none.
        if (res != MaPDFSignResult.Success) {
            outFile.delete();
        }

        return res;
    }
}
