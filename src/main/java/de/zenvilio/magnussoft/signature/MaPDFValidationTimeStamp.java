/*
 * Public entry to timestamping. The constructor builds a MaPDFTSAClient with a SHA-256 digest,
 * failing early on a bad URL. One method sends a whole stream for a document timestamp. The other
 * sends each signer's signature value of a CMS SignedData and returns a SignedData whose signers
 * carry the resulting tokens.
 */
package de.zenvilio.magnussoft.signature;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.io.IOUtils;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;

/**
 * Gets RFC 3161 timestamp tokens (SHA-256) from a TSA: over a whole content for a document
 * timestamp, or over each signature value of a CMS SignedData.
 */
public class MaPDFValidationTimeStamp
{
    private final MaPDFTSAClient tsaClient;

    /**
     * Fails before any request where SHA-256 is missing or the URL is malformed.
     */
    public MaPDFValidationTimeStamp(String tsaUrl, String tsaUsername, String tsaPassword) throws NoSuchAlgorithmException, MalformedURLException
    {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        this.tsaClient = new MaPDFTSAClient(new URL(tsaUrl), tsaUsername, tsaPassword, digest);
    }

    /**
     * Returns the encoded token for the content.
     */
    public byte[] getTimeStampToken(InputStream content) throws IOException
    {
        // The stream is read fully into memory before hashing; the returned bytes are the DER
        // encoding of the token.
        return this.tsaClient.getTimeStampToken(IOUtils.toByteArray(content)).getEncoded();
    }

    /**
     * Adds a signature timestamp as the unsigned attribute id-aa-signatureTimeStampToken of each
     * signer.
     */
    public CMSSignedData addSignedTimeStamp(CMSSignedData signedData) throws IOException
    {
        List<SignerInformation> signers = new ArrayList<>();
        for (SignerInformation signer : signedData.getSignerInfos().getSigners())
        {
            // Starts empty for a signer without unsigned attributes; otherwise the existing
            // attributes are kept and the timestamp is appended to them.
            ASN1EncodableVector attributes = new ASN1EncodableVector();
            if (signer.getUnsignedAttributes() != null)
                attributes = signer.getUnsignedAttributes().toASN1EncodableVector();

            // The hash is taken over this signer's signature value, not the document, and costs
            // one TSA round trip per signer; a failure for any signer aborts the whole call.
            byte[] token = this.tsaClient.getTimeStampToken(signer.getSignature()).getEncoded();
            attributes.add(new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
                new DERSet(ASN1Primitive.fromByteArray(token))));
            // Signer information is rebuilt rather than changed in place, and the list keeps the
            // signers in their original order.
            signers.add(SignerInformation.replaceUnsignedAttributes(signer, new AttributeTable(attributes)));
        }
        return CMSSignedData.replaceSigners(signedData, new SignerInformationStore(signers));
    }
}
