/*
 * Finds a signing key and its certificate chain in a keystore once, at construction, and then
 * produces encoded detached CMS SignedData for PDFBox's signing callback. The constructor must
 * succeed before sign is called, because sign reads the key and chain it stored. The TSA setters
 * only affect later sign calls. When a TSA URL is set, the finished SignedData goes through
 * MaPDFValidationTimeStamp and the SignedData it returns is the one encoded.
 */
package de.zenvilio.magnussoft.signature;

import de.zenvilio.magnussoft.signature.cert.CertificateUsageException;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;

import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Takes the signing key of a keystore, checks its certificate and creates detached CMS signatures,
 * optionally with a signature timestamp from a TSA.
 */
public class MaPDFCreateSignatureBase implements SignatureInterface
{
    /**
     * Set only by the constructor, together with certificateChain, whose element 0 is the signer's
     * X.509 certificate and whose remaining elements are embedded as they are.
     */
    private PrivateKey privateKey;
    private Certificate[] certificateChain;
    private String tsaUrl;
    private String tsaUsername;
    private String tsaPassword;
    private boolean externalSigning;

    /**
     * Takes the first alias with a private key and an X.509 certificate chain. The signer
     * certificate must be valid now and, unless ignoreWrongCertUsage, be meant for signing.
     */
    public MaPDFCreateSignatureBase(KeyStore keystore, char[] pin, boolean ignoreWrongCertUsage) throws KeyStoreException,
        UnrecoverableKeyException, NoSuchAlgorithmException, IOException,
        CertificateExpiredException, CertificateNotYetValidException, CertificateParsingException, CertificateUsageException
    {
        // Aliases are tried in the keystore's enumeration order and the first one that qualifies
        // wins, so a keystore with several keys signs with whichever comes first.
        Enumeration<String> aliases = keystore.aliases();
        while (aliases.hasMoreElements())
        {
            String alias = aliases.nextElement();
            // The same pin is used for every alias. Aliases holding only certificates give no
            // PrivateKey and are skipped, while a key that cannot be recovered throws out of the
            // constructor.
            Key key = keystore.getKey(alias, pin);
            if (!(key instanceof PrivateKey))
                continue;

            Certificate[] chain = keystore.getCertificateChain(alias);
            // Keys without a chain, or whose chain does not start with an X.509 certificate, are
            // passed over so a later alias can still be used.
            if (chain == null || chain.length == 0 || !(chain[0] instanceof X509Certificate))
                continue;

            X509Certificate cert = (X509Certificate) chain[0];
            // Checked against the current clock. An expired or not-yet-valid signer certificate
            // aborts the constructor with that exception instead of moving on to the next alias.
            cert.checkValidity();
            if (!ignoreWrongCertUsage)
                MaPDFSigUtils.checkCertificateUsage(cert);

            this.privateKey = (PrivateKey) key;
            this.certificateChain = chain;
            return;
        }
        // Reached when no alias had both a private key and an X.509 chain, which includes an empty
        // keystore.
        throw new IOException("Could not find a private key with a certificate chain");
    }

    public boolean isExternalSigning()
    {
        return this.externalSigning;
    }

    public void setExternalSigning(boolean externalSigning)
    {
        this.externalSigning = externalSigning;
    }

    public void setTsaUrl(String tsaUrl)
    {
        this.tsaUrl = tsaUrl;
    }

    public void setTsaUsername(String tsaUsername)
    {
        this.tsaUsername = tsaUsername;
    }

    public void setTsaPassword(String tsaPassword)
    {
        this.tsaPassword = tsaPassword;
    }

    /**
     * Returns a detached CMS SignedData over the content, SHA-256 with the key's algorithm and the
     * certificate chain included. TSA failures pass through as MaPDFTSAException.
     */
    @Override
    public byte[] sign(InputStream content) throws IOException
    {
        try
        {
            // Every key whose algorithm is not "EC" is signed with SHA256withRSA.
            String algorithm = "EC".equals(this.privateKey.getAlgorithm()) ? "SHA256withECDSA" : "SHA256withRSA";
            ContentSigner signer = new JcaContentSignerBuilder(algorithm).build(this.privateKey);

            CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
            // The signer info identifies the signer by chain element 0, so that certificate must
            // belong to the private key found in the constructor.
            gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .build(signer, (X509Certificate) this.certificateChain[0]));
            // Embeds the whole chain. The verifier in MaPDFShowVerifySignature looks up the signer
            // and builds its path only from the certificates carried in the signature.
            gen.addCertificates(new JcaCertStore(Arrays.asList(this.certificateChain)));
            // The false argument leaves the content out of the SignedData (detached). The PDF
            // bytes are read completely into memory first.
            CMSSignedData signedData = gen.generate(new CMSProcessableByteArray(IOUtils.toByteArray(content)), false);

            // An empty URL is treated the same as no URL, so no timestamp is requested.
            if (this.tsaUrl != null && this.tsaUrl.length() > 0)
            {
                MaPDFValidationTimeStamp validation = new MaPDFValidationTimeStamp(this.tsaUrl, this.tsaUsername, this.tsaPassword);
                signedData = validation.addSignedTimeStamp(signedData);
            }
            return signedData.getEncoded();
        }
        catch (GeneralSecurityException | CMSException | OperatorCreationException e)
        {
            // Wraps security and CMS errors so that sign keeps the IOException-only signature of
            // SignatureInterface. IOExceptions from reading the content are not caught here and
            // leave as they are.
            throw new IOException("Could not create the CMS signature", e);
        }
    }
}
