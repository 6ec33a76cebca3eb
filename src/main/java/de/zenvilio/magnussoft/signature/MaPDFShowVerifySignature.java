/*
 * Implements the sign_info_verify command. It parses the arguments, loads the PDF from its raw
 * bytes and, for every signature dictionary, prints the signature's fields and verifies it,
 * reporting a MaPDFSignResult code instead of throwing. Each signature first has its /ByteRange
 * checked against the file and the gap compared with /Contents. It is then dispatched by
 * /SubFilter to the CMS, raw RSA-SHA1 or RFC 3161 verifier. The CMS and timestamp paths share
 * verifyTimeStamp, checkValidity, isSelfSigned and buildsChain. The BouncyCastle provider must be
 * registered before any of them runs, because their verifiers ask for it by name.
 */
package de.zenvilio.magnussoft.signature;

import de.zenvilio.magnussoft.MaPDFCertificateValidResult;
import de.zenvilio.magnussoft.MaPDFSignResult;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;
import org.bouncycastle.util.Store;
import org.bouncycastle.util.encoders.Hex;

/**
 * Shows every signature of a PDF on standard output and verifies it. The result is the first
 * failure, or Success when every signature verified.
 */
public class MaPDFShowVerifySignature
{
    /**
     * The first argument must equal this string exactly; the options that follow may come in any
     * order.
     */
    public static final String command = "sign_info_verify";

    private static final JcaX509CertificateConverter CONVERTER = new JcaX509CertificateConverter();

    /**
     * Any exception that escapes, runtime ones included, becomes Failed_UnknownError, so callers
     * only ever receive a result code.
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

        // Unknown arguments are ignored. A repeated option keeps its last value.
        for (int i=1; i<args.length; i++)
        {
            switch (args[i])
            {
                case "-if":
                case "--input-file":
                    // The pre-increment moves i onto the option's value, so the loop does not
                    // treat that value as another option. If the flag was the last argument, there
                    // is no value and the command line is rejected.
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

        // Only existence is checked here. A directory passes this check and then fails in
        // readAllBytes, which is reported as Failed_InputFileLoadFailed.
        File inFile = new File(inFilePath);
        if (!inFile.exists())
            return MaPDFSignResult.Failed_InputFileNotFound;

        // the verifiers below ask for BouncyCastle by name
        try
        {
            // Registers the provider at most once per JVM, since a later run finds it already
            // present. A security manager may refuse the registration with SecurityException.
            if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null)
                Security.addProvider(new BouncyCastleProvider());
        }
        catch (SecurityException e)
        {
            return MaPDFSignResult.Failed_ToAddBouncyCastleSecurityProvider;
        }

        // load pdf document from its bytes, which the byte ranges are checked against too
        byte[] fileContent;
        PDDocument doc;
        try
        {
            // The raw bytes are kept because the byte-range checks and the extraction of the
            // signed content index into exactly these bytes, not into the parsed document.
            fileContent = Files.readAllBytes(inFile.toPath());
            // An empty password is treated as no password.
            if (inPassword != null && inPassword.length() > 0)
                doc = PDDocument.load(fileContent, inPassword);
            else
                doc = PDDocument.load(fileContent);
        }
        catch (InvalidPasswordException e)
        {
            // This catch must stay before the IOException catch, because InvalidPasswordException
            // is a subclass of IOException.
            return MaPDFSignResult.Failed_InvalidOrRequiredInputFilePassword;
        }
        catch (IOException e)
        {
            return MaPDFSignResult.Failed_InputFileLoadFailed;
        }

        MaPDFSignResult res = showVerifySignatures(doc, fileContent);
        // The document is closed whatever the verification result, and errors from closing are
        // swallowed.
        IOUtils.closeQuietly(doc);
        return res;
    }

    private static MaPDFSignResult showVerifySignatures(PDDocument doc, byte[] fileContent)
    {
        List<PDSignature> signatures;
        try
        {
            signatures = doc.getSignatureDictionaries();
        }
        catch (IOException e)
        {
            return MaPDFSignResult.Failed_MissingSignatureDictionary;
        }
        // A PDF without signatures counts as a failure, not as a success with nothing to check.
        if (signatures.isEmpty())
            return MaPDFSignResult.Failed_MissingSignatureDictionary;

        // Keeps the first result that is not Success, while every signature is still shown and
        // verified. For example, the results Success, Failed_ToVerifySignature,
        // Failed_NoHashAlgorithm return Failed_ToVerifySignature.
        MaPDFSignResult result = MaPDFSignResult.Success;
        for (int i=0; i<signatures.size(); i++)
        {
            System.out.println("Signature " + (i + 1) + ":");
            MaPDFSignResult res = showVerifySignature(signatures.get(i), fileContent);
            System.out.println("  Verified: " + (res == MaPDFSignResult.Success ? "yes" : "no, " + res + " (" + res.getValue() + ")"));
            if (result == MaPDFSignResult.Success)
                result = res;
        }
        return result;
    }

    private static MaPDFSignResult showVerifySignature(PDSignature sig, byte[] fileContent)
    {
        // /M may be absent. A null date reaches checkValidity as InvalidNoSigningTime unless a
        // validated signature timestamp supplies the time.
        Date signDate = sig.getSignDate() != null ? sig.getSignDate().getTime() : null;
        System.out.println("  Name: " + sig.getName());
        System.out.println("  Location: " + sig.getLocation());
        System.out.println("  Reason: " + sig.getReason());
        System.out.println("  Contact info: " + sig.getContactInfo());
        System.out.println("  Sign date: " + (signDate != null ? signDate.toInstant() : null));
        System.out.println("  Subfilter: " + sig.getSubFilter());

        // four numbers: the signed part before the gap, the signed part after it, inside the file
        int[] byteRange = sig.getByteRange();
        // For a file of 10000 bytes, [0, 840, 960, 9040] passes these checks. The first part is
        // bytes 0 to 839, the gap is 840 to 959, and the second part ends at 960 + 9040 = 10000.
        // The long cast keeps the end of the second part from overflowing int. A negative
        // byteRange[2] is rejected by the gap comparison.
        if (byteRange.length != 4 || byteRange[0] < 0 || byteRange[1] < 0 || byteRange[3] < 0 ||
            byteRange[0] + byteRange[1] > byteRange[2] || (long) byteRange[2] + byteRange[3] > fileContent.length)
            return MaPDFSignResult.Failed_InvalidSignatureByteRange;

        // the gap holds exactly the hex string of /Contents
        int gapStart = byteRange[0] + byteRange[1];
        // ISO-8859-1 maps each byte to exactly one char, so the string has the gap's length and
        // positions. With the example, it is 120 chars starting at offset 840.
        String gap = new String(fileContent, gapStart, byteRange[2] - gapStart, StandardCharsets.ISO_8859_1);
        COSBase contentsBase = sig.getCOSObject().getDictionaryObject(COSName.CONTENTS);
        if (!(contentsBase instanceof COSString))
            return MaPDFSignResult.Failed_ToCheckSignatureByteRange;
        byte[] contents = ((COSString) contentsBase).getBytes();
        // /Contents includes its trailing zero padding, so the padding's hex is part of the
        // expected text. The comparison ignores case because Hex.toHexString writes lowercase.
        // Anything else in the gap, such as whitespace, fails the check.
        if (!gap.equalsIgnoreCase("<" + Hex.toHexString(contents) + ">"))
            return MaPDFSignResult.Failed_ToCheckSignatureByteRange;

        byte[] signedContent;
        try
        {
            // Concatenates the two ranges from fileContent, leaving out the gap.
            signedContent = sig.getSignedContent(fileContent);
        }
        catch (IOException e)
        {
            return MaPDFSignResult.Failed_ToGetSignedContent;
        }
        // True only when the second range ends at the last byte of the file; for the example
        // above, 960 + 9040 = 10000 prints true. Bytes appended after the signed revision make it
        // false. The value is printed only and does not affect the result.
        System.out.println("  Covers whole document: " + (byteRange[2] + byteRange[3] == fileContent.length));

        String subFilter = sig.getSubFilter();
        if (subFilter == null)
            return MaPDFSignResult.Failed_MissingSignatureType;

        switch (subFilter)
        {
            case "adbe.pkcs7.detached":
            case "ETSI.CAdES.detached":
                // For detached CMS, the signed content itself is the data that the signer
                // digested.
                return verifyCMS(contents, signedContent, signDate);
            case "adbe.pkcs7.sha1":
                try
                {
                    // In this format the CMS signs the SHA-1 of the ranges, so that 20-byte digest
                    // is passed in place of the content.
                    return verifyCMS(contents, MessageDigest.getInstance("SHA-1").digest(signedContent), signDate);
                }
                catch (NoSuchAlgorithmException e)
                {
                    return MaPDFSignResult.Failed_NoHashAlgorithm;
                }
            case "adbe.x509.rsa_sha1":
                return verifyRSASHA1(sig, contents, signedContent, signDate);
            case "ETSI.RFC3161":
                TimeStampToken token;
                try
                {
                    // The whole /Contents is the token, so no external content is attached. Its
                    // message imprint is checked against the signed bytes afterwards.
                    token = new TimeStampToken(readSignedData(null, contents));
                }
                catch (CMSException | TSPException | IOException e)
                {
                    return MaPDFSignResult.Failed_ToCreateTimeStampFromSignedData;
                }
                return verifyTimeStamp(token, signedContent);
            default:
                return MaPDFSignResult.Failed_UnknownSignatureType;
        }
    }

    /**
     * A CMS SignedData over the signed content, with an optional signature timestamp.
     */
    private static MaPDFSignResult verifyCMS(byte[] contents, byte[] signedContent, Date signDate)
    {
        CMSSignedData signedData;
        try
        {
            // Attaches the signed bytes as the detached content, so signer.verify digests exactly
            // the ranges of the file.
            signedData = readSignedData(new CMSProcessableByteArray(signedContent), contents);
        }
        catch (CMSException e)
        {
            return MaPDFSignResult.Failed_ToInitSignedData;
        }

        Store<X509CertificateHolder> certificates = signedData.getCertificates();
        // A null selector matches every certificate in the store.
        if (certificates.getMatches(null).isEmpty())
            return MaPDFSignResult.Failed_NoCertificatesInSignature;

        Collection<SignerInformation> signers = signedData.getSignerInfos().getSigners();
        if (signers.isEmpty())
            return MaPDFSignResult.Failed_NoSignersInSignature;
        // Only the first signer info is checked; any further signers are ignored.
        SignerInformation signer = signers.iterator().next();

        // The signer's SID selects by issuer and serial number or by subject key identifier. The
        // first match is taken as the signing certificate.
        Collection<X509CertificateHolder> matches = certificates.getMatches(signer.getSID());
        if (matches.isEmpty())
            return MaPDFSignResult.Failed_SignerDoesNotMatchAnyCertificates;

        X509Certificate cert;
        try
        {
            cert = CONVERTER.getCertificate(matches.iterator().next());
        }
        catch (CertificateException e)
        {
            return MaPDFSignResult.Failed_ToCreateX509CertificateFromSigner;
        }
        showCertificate("Certificate", cert);

        try
        {
            // The same usage rule as on the signing side. A signature that verifies
            // cryptographically still fails when its certificate is not meant for signing.
            MaPDFSigUtils.checkCertificateUsage(cert);
        }
        catch (CertificateException e)
        {
            return MaPDFSignResult.Failed_ToCheckCertificateUsage;
        }

        // the signature timestamp's time, where there is one, is the signing time
        Date signingTime = signDate;
        AttributeTable unsignedAttributes = signer.getUnsignedAttributes();
        // A signature timestamp is an unsigned attribute, because it covers the signature value
        // and can only be added after that value exists.
        Attribute timeStamp = unsignedAttributes != null ? unsignedAttributes.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken) : null;
        if (timeStamp != null)
        {
            TimeStampToken token;
            try
            {
                // Only the first value of the attribute is read. It is the encoded token, which is
                // itself a CMS SignedData.
                token = new TimeStampToken(new CMSSignedData(timeStamp.getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded()));
            }
            catch (CMSException | TSPException | IOException e)
            {
                return MaPDFSignResult.Failed_ToExtractTimeStamp;
            }
            // A signature timestamp imprints the signer's signature value, not the document, so
            // those bytes are what the digest must match.
            MaPDFSignResult res = verifyTimeStamp(token, signer.getSignature());
            if (res != MaPDFSignResult.Success)
                return res;
            // Reached only after the timestamp has validated. From here its time replaces /M for
            // the validity and chain checks.
            signingTime = token.getTimeStampInfo().getGenTime();
        }

        // Validity is judged at the signing time, not now, so a certificate that has since expired
        // still passes if it was valid when signing.
        MaPDFSignResult res = checkValidity(cert, signingTime);
        if (res != MaPDFSignResult.Success)
            return res;

        boolean selfSigned;
        try
        {
            selfSigned = isSelfSigned(cert);
        }
        catch (GeneralSecurityException e)
        {
            return MaPDFSignResult.Failed_ToCheckCertificateSelfSigned;
        }
        System.out.println("  Self-signed: " + selfSigned);
        // A self-signed signer certificate needs no path. Any other certificate must chain, at
        // signingTime, to a self-signed certificate carried in this same signature.
        if (!selfSigned && !buildsChain(cert, certificates, signingTime))
            return MaPDFSignResult.Failed_ToVerifySignatureCertificateChain;

        try
        {
            // Runs last, after all certificate checks. It checks the signature value with cert's
            // public key and the content digest against the attached signed bytes.
            if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BouncyCastleProvider.PROVIDER_NAME).build(cert)))
                return MaPDFSignResult.Failed_ToVerifySignature;
        }
        catch (CMSException | OperatorCreationException e)
        {
            return MaPDFSignResult.Failed_ToVerifySignature;
        }
        return MaPDFSignResult.Success;
    }

    /**
     * An RSA signature over the content's SHA-1, its certificate in /Cert.
     */
    private static MaPDFSignResult verifyRSASHA1(PDSignature sig, byte[] contents, byte[] signedContent, Date signDate)
    {
        // /Cert is one certificate or an array whose first one is the signer's
        COSBase certBase = sig.getCOSObject().getDictionaryObject(COSName.CERT);
        // An empty array is left as it is and then fails the COSString test below, giving the same
        // result as a missing /Cert.
        if (certBase instanceof COSArray && ((COSArray) certBase).size() > 0)
            certBase = ((COSArray) certBase).getObject(0);
        if (!(certBase instanceof COSString))
            return MaPDFSignResult.Failed_MissingCertStringInSignatureDictionary;

        CertificateFactory factory;
        try
        {
            factory = CertificateFactory.getInstance("X.509");
        }
        catch (CertificateException e)
        {
            return MaPDFSignResult.Failed_NoX509ImplProvider;
        }

        X509Certificate cert;
        try
        {
            cert = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(((COSString) certBase).getBytes()));
        }
        catch (CertificateException e)
        {
            return MaPDFSignResult.Failed_X509CertificateParseError;
        }
        showCertificate("Certificate", cert);

        // /Contents holds a DER OCTET STRING that wraps the raw RSA signature. Reading one object
        // leaves the zero padding after it unread.
        try (ASN1InputStream input = new ASN1InputStream(contents))
        {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(cert);
            verifier.update(signedContent);
            // getInstance throws IllegalArgumentException when the object is not an octet string,
            // and the catch turns that into Failed_ToVerifySignature.
            if (!verifier.verify(ASN1OctetString.getInstance(input.readObject()).getOctets()))
                return MaPDFSignResult.Failed_ToVerifySignature;
        }
        catch (IOException | GeneralSecurityException | IllegalArgumentException e)
        {
            return MaPDFSignResult.Failed_ToVerifySignature;
        }
        // This format carries no timestamp, so validity is judged only at /M, and only after the
        // signature has verified.
        return checkValidity(cert, signDate);
    }

    /**
     * An RFC 3161 token whose imprint is the digest of imprintedData, checked with its own
     * certificate.
     */
    private static MaPDFSignResult verifyTimeStamp(TimeStampToken token, byte[] imprintedData)
    {
        TimeStampTokenInfo info = token.getTimeStampInfo();
        System.out.println("  Timestamp: " + info.getGenTime().toInstant());

        byte[] digest;
        try
        {
            // The imprint algorithm's OID is used directly as the digest name. A provider that
            // does not resolve it gives Failed_NoHashAlgorithm.
            digest = MessageDigest.getInstance(info.getMessageImprintAlgOID().getId()).digest(imprintedData);
        }
        catch (NoSuchAlgorithmException e)
        {
            return MaPDFSignResult.Failed_NoHashAlgorithm;
        }
        if (!Arrays.equals(digest, info.getMessageImprintDigest()))
            return MaPDFSignResult.Failed_ToValidateTimeStamp;

        Store<X509CertificateHolder> certificates = token.getCertificates();
        // The TSA certificate must be carried in the token itself; the token's SID picks it from
        // there.
        Collection<X509CertificateHolder> matches = certificates.getMatches(token.getSID());
        if (matches.isEmpty())
            return MaPDFSignResult.Failed_ToValidateTimeStamp;
        X509CertificateHolder holder = matches.iterator().next();
        try
        {
            // validate checks the token's signature with holder's key. Any failure there, or in
            // building the verifier, counts as an invalid timestamp.
            token.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BouncyCastleProvider.PROVIDER_NAME).build(holder));
        }
        catch (TSPException | OperatorCreationException | CertificateException e)
        {
            return MaPDFSignResult.Failed_ToValidateTimeStamp;
        }

        X509Certificate tsaCert;
        try
        {
            tsaCert = CONVERTER.getCertificate(holder);
        }
        catch (CertificateException e)
        {
            return MaPDFSignResult.Failed_ToCreateX509CertificateFromTimeStamp;
        }
        showCertificate("Timestamp certificate", tsaCert);

        try
        {
            List<String> extendedKeyUsage = tsaCert.getExtendedKeyUsage();
            // Unlike checkCertificateUsage, a missing extended key usage fails here; the
            // timestamping purpose must be present.
            if (extendedKeyUsage == null || !extendedKeyUsage.contains("1.3.6.1.5.5.7.3.8"))   // timeStamping
                return MaPDFSignResult.Failed_ToCheckTimeStampCertificateUsage;
        }
        catch (CertificateException e)
        {
            return MaPDFSignResult.Failed_ToCheckTimeStampCertificateUsage;
        }

        try
        {
            // The TSA chain is checked at the token's own generation time, against self-signed
            // certificates inside the token.
            if (!isSelfSigned(tsaCert) && !buildsChain(tsaCert, certificates, info.getGenTime()))
                return MaPDFSignResult.Failed_ToVerifyTimeStampCertificateChain;
        }
        catch (GeneralSecurityException e)
        {
            return MaPDFSignResult.Failed_ToVerifyTimeStampCertificateChain;
        }
        return MaPDFSignResult.Success;
    }

    /**
     * /Contents is zero-padded after its DER object, so only that first object is read.
     */
    private static CMSSignedData readSignedData(CMSProcessableByteArray signedContent, byte[] contents) throws CMSException
    {
        try (ASN1InputStream input = new ASN1InputStream(contents))
        {
            // readObject returns null at the end of the stream, which is the case for empty
            // /Contents.
            ASN1Primitive object = input.readObject();
            if (object == null)
                throw new CMSException("/Contents is empty");
            ContentInfo info = ContentInfo.getInstance(object);
            // With content, the CMS is treated as detached over those bytes. Without it, the CMS
            // keeps its own encapsulated content, as a timestamp token needs.
            return signedContent != null ? new CMSSignedData(signedContent, info) : new CMSSignedData(info);
        }
        catch (IOException | IllegalArgumentException e)
        {
            // ContentInfo.getInstance throws IllegalArgumentException when the object is not a
            // ContentInfo sequence. Both failures surface as CMSException so that callers catch
            // one type.
            throw new CMSException("/Contents is no CMS object", e);
        }
    }

    private static void showCertificate(String label, X509Certificate cert)
    {
        System.out.println("  " + label + ": " + cert.getSubjectX500Principal().getName());
        System.out.println("    Valid from " + cert.getNotBefore().toInstant() + " to " + cert.getNotAfter().toInstant());
    }

    /**
     * Shows the certificate's validity at the signing time and maps a failure to its result.
     */
    private static MaPDFSignResult checkValidity(X509Certificate cert, Date signingTime)
    {
        // Starts as valid. Only a missing time or an exception from checkValidity changes it.
        MaPDFCertificateValidResult valid = MaPDFCertificateValidResult.ValidAtSigningTime;
        try
        {
            if (signingTime == null)
                valid = MaPDFCertificateValidResult.InvalidNoSigningTime;
            else
                cert.checkValidity(signingTime);
        }
        catch (CertificateExpiredException e)
        {
            valid = MaPDFCertificateValidResult.ExpiredAtSigningTime;
        }
        catch (CertificateNotYetValidException e)
        {
            valid = MaPDFCertificateValidResult.NotYetValidAtSigningTime;
        }
        // Printed before it is mapped, so the output always shows why a signature failed at this
        // step.
        System.out.println("  Certificate at signing time: " + valid);

        // ValidAtSigningTime is the only value that falls to the default branch and yields
        // Success.
        switch (valid)
        {
            case ExpiredAtSigningTime:
                return MaPDFSignResult.Failed_CertificateExpiredAtSigningTime;
            case NotYetValidAtSigningTime:
                return MaPDFSignResult.Failed_CertificateNotYetValidAtSigningTime;
            case InvalidNoSigningTime:
                return MaPDFSignResult.Failed_ToVerifySignatureCertificateChainNoSignDate;
            default:
                return MaPDFSignResult.Success;
        }
    }

    private static boolean isSelfSigned(X509Certificate cert) throws GeneralSecurityException
    {
        // Comparing names first avoids a signature check for certificates issued by someone else.
        if (!cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal()))
            return false;
        try
        {
            // Only SignatureException and InvalidKeyException mean "not self-signed". Other
            // exceptions from verify, such as a missing algorithm, propagate to the caller, which
            // maps them to its own failure.
            cert.verify(cert.getPublicKey());
            return true;
        }
        catch (SignatureException | InvalidKeyException e)
        {
            return false;
        }
    }

    /**
     * PKIX path from cert up to a self-signed certificate of the store, at the given time,
     * without revocation checks.
     */
    private static boolean buildsChain(X509Certificate cert, Store<X509CertificateHolder> store, Date time)
    {
        try
        {
            Set<TrustAnchor> anchors = new HashSet<>();
            List<X509Certificate> certs = new ArrayList<>();
            // Every self-signed certificate in the store becomes an anchor, and all certificates,
            // anchors included, are offered as path candidates.
            for (X509CertificateHolder holder : store.getMatches(null))
            {
                X509Certificate c = CONVERTER.getCertificate(holder);
                certs.add(c);
                if (isSelfSigned(c))
                    anchors.add(new TrustAnchor(c, null));
            }
            X509CertSelector target = new X509CertSelector();
            target.setCertificate(cert);
            // The constructor throws InvalidAlgorithmParameterException when anchors is empty, so
            // a store without a self-signed certificate always yields false.
            PKIXBuilderParameters params = new PKIXBuilderParameters(anchors, target);
            params.setRevocationEnabled(false);
            // Each certificate in the path is checked for validity at this time instead of the
            // current date.
            params.setDate(time);
            params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(certs)));
            // The path found is discarded; only whether building succeeded matters.
            CertPathBuilder.getInstance("PKIX").build(params);
            return true;
        }
        catch (GeneralSecurityException e)
        {
            return false;
        }
    }
}
