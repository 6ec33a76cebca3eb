/*
 * Validates a PKCS#12 key store from the command line without signing anything. The store is
 * loaded with the given PIN and then passed to the MaPDFCreateSignatureBase constructor, whose
 * checked exceptions are the actual test. Each stage, from argument parsing through file access
 * and store loading to that constructor, maps its failures to a distinct MaPDFSignResult. Success
 * means the base class accepted the store.
 */
package de.zenvilio.magnussoft.signature;

import de.zenvilio.magnussoft.MaPDFSignResult;
import de.zenvilio.magnussoft.signature.cert.CertificateUsageException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;

import org.apache.pdfbox.io.IOUtils;

public class MaPDFKeystoreChecker extends MaPDFCreateSignatureBase
{
    /**
     * First token that execCommandLineIntern requires in order to select this check.
     */
    public static final String command = "check_pkcs12";

    /**
     * Adds no behaviour of its own, so the base constructor's checks can be run in isolation.
     */
    public MaPDFKeystoreChecker(KeyStore keystore, char[] pin, boolean ignoreWrongCertUsage) throws KeyStoreException,
        UnrecoverableKeyException, NoSuchAlgorithmException, IOException,
        CertificateExpiredException, CertificateNotYetValidException, CertificateParsingException, CertificateUsageException
    {
        super(keystore, pin, ignoreWrongCertUsage);
    }

    /**
     * Any exception that escapes the detailed mapping, runtime ones included, becomes
     * Failed_UnknownError.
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

        String keystoreFilePath = null;
        String keystorePin = null;
        boolean ignoreWrongCertUsage = false;

        // Value options consume the next token through ++i and fail if it is missing. Unknown
        // tokens are skipped, and later repeats win.
        for (int i=1; i<args.length; i++)
        {
            switch (args[i])
            {
                case "-ksf":
                case "--keystore-file":
                    if (++i >= args.length)
                        return MaPDFSignResult.Failed_InvalidCommandLine;
                    keystoreFilePath = args[i];
                    break;
                case "-ksp":
                case "--keystore-pin":
                    if (++i >= args.length)
                        return MaPDFSignResult.Failed_InvalidCommandLine;
                    keystorePin = args[i];
                    break;
                // A flag without a value, so i is not advanced; it is forwarded unchanged to the
                // base constructor.
                case "-iwcu":
                case "--ignore-wrong-cert-usage":
                    ignoreWrongCertUsage = true;
                    break;
            }
        }

        // check arguments
        if (keystoreFilePath == null || keystoreFilePath.length() == 0)
            return MaPDFSignResult.Failed_MissingArguments;

        // load pkcs12-keystore
        KeyStore keystore;
        try
        {
            keystore = KeyStore.getInstance("PKCS12");
        }
        catch (KeyStoreException e)
        {
            return MaPDFSignResult.Failed_InternError_NoKeystoreImplProvider;
        }

        FileInputStream ksfis;
        try
        {
            ksfis = new FileInputStream(keystoreFilePath);
        }
        catch (FileNotFoundException e)
        {
            return MaPDFSignResult.Failed_KeystoreFileNotFound;
        }
        catch (SecurityException e)
        {
            return MaPDFSignResult.Failed_KeystoreFileAccessDenied;
        }

        // An omitted PIN becomes null. The same array serves both as the store password for load
        // and as the PIN handed to the checker.
        char[] keystorePinCA = keystorePin != null ? keystorePin.toCharArray() : null;
        try
        {
            // KeyStore.load reports a wrong password and unreadable or malformed data alike as
            // IOException, hence one combined result code. The stream is closed on every path.
            keystore.load(ksfis, keystorePinCA);
        }
        catch (IOException e)
        {
            IOUtils.closeQuietly(ksfis);
            return MaPDFSignResult.Failed_KeystoreFileLoadFailed_Or_KeystoreDataInvalid_Or_WrongOrMissingKeystorePin;
        }
        catch (NoSuchAlgorithmException e)
        {
            IOUtils.closeQuietly(ksfis);
            return MaPDFSignResult.Failed_NoKeystoreIntegrityCheckAlgorithm;
        }
        catch (CertificateException e)
        {
            IOUtils.closeQuietly(ksfis);
            return MaPDFSignResult.Failed_CouldNotLoadAKeystoreCertificate;
        }

        IOUtils.closeQuietly(ksfis);

        // create checker instance to check the keystore
        try
        {
            // Only the constructor's exceptions matter, so the instance is discarded. An
            // IOException from it is reported as no certificate found.
            new MaPDFKeystoreChecker(keystore, keystorePinCA, ignoreWrongCertUsage);
        }
        catch (KeyStoreException e)
        {
            return MaPDFSignResult.Failed_KeystoreNotLoaded;
        }
        catch (UnrecoverableKeyException e)
        {
            return MaPDFSignResult.Failed_WrongKeystorePin;
        }
        catch (NoSuchAlgorithmException e)
        {
            return MaPDFSignResult.Failed_NoKeystoreKeyRecoverAlgorithm;
        }
        catch (CertificateExpiredException e)
        {
            return MaPDFSignResult.Failed_CertificateExpiredAtSigningTime;
        }
        catch (CertificateNotYetValidException e)
        {
            return MaPDFSignResult.Failed_CertificateNotYetValidAtSigningTime;
        }
        catch (IOException e)
        {
            return MaPDFSignResult.Failed_NoCertificateFound;
        }
        catch (CertificateParsingException e)
        {
            return MaPDFSignResult.Failed_CertificateParseError;
        }
        catch (CertificateUsageException e)
        {
            // The flags tell which usage check passed. An acceptable extended key usage means the
            // key usage is wrong, an acceptable key usage means the extended one is wrong, and
            // neither means both are wrong.
            if (e.isExtendedKeyUsageOK())
                return MaPDFSignResult.Failed_CertificateIsNotForSigning_WrongKey;

            if (e.isKeyUsageOK())
                return MaPDFSignResult.Failed_CertificateIsNotForSigning_WrongExKey;

            return MaPDFSignResult.Failed_CertificateIsNotForSigning_WrongKeyAndExKey;
        }

        return MaPDFSignResult.Success;
    }
}
