/*
 * Static helpers used around PDF signing: reading and writing the DocMDP certification entry, and
 * the certificate usage rule that both the signing constructor and the verifier apply.
 * getMDPPermission follows the catalog's /Perms, then /DocMDP, then that signature's /Reference to
 * a DocMDP transform. setMDPPermission writes exactly that structure, so a document it certifies
 * reads its P back through getMDPPermission. Nothing is kept between calls, and the class cannot
 * be instantiated.
 */
package de.zenvilio.magnussoft.signature;

import de.zenvilio.magnussoft.signature.cert.CertificateUsageException;

import java.io.IOException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.List;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;

/**
 * DocMDP permissions and the certificate usage rule, shared by signing and verifying.
 */
public class MaPDFSigUtils
{
    // extended key usages that allow signing documents
    private static final String[] SIGNING_EXTENDED_KEY_USAGES = {
        "1.3.6.1.5.5.7.3.4",        // emailProtection
        "2.5.29.37.0",              // anyExtendedKeyUsage
        "1.2.840.113583.1.1.5",     // Adobe authentic documents
        "1.3.6.1.4.1.311.10.3.12"   // Microsoft document signing
    };

    private MaPDFSigUtils()
    {
    }

    /**
     * Returns the P value (1 to 3) of the document's DocMDP signature, 2 where P is absent, or 0
     * where the document has no DocMDP signature.
     */
    public static int getMDPPermission(PDDocument doc)
    {
        // Any missing or wrongly typed link in the chain returns 0, the same as a document without
        // DocMDP.
        COSBase base = doc.getDocumentCatalog().getCOSObject().getDictionaryObject(COSName.PERMS);
        if (!(base instanceof COSDictionary))
            return 0;

        base = ((COSDictionary) base).getDictionaryObject(COSName.DOCMDP);
        if (!(base instanceof COSDictionary))
            return 0;

        base = ((COSDictionary) base).getDictionaryObject(COSName.REFERENCE);
        if (!(base instanceof COSArray))
            return 0;

        COSArray references = (COSArray) base;
        // The first reference that uses the DocMDP transform and has a dictionary of parameters
        // wins. A DocMDP reference without such a dictionary is skipped and the search continues.
        for (int i=0; i<references.size(); i++)
        {
            COSBase sigRef = references.getObject(i);
            if (sigRef instanceof COSDictionary &&
                COSName.DOCMDP.equals(((COSDictionary) sigRef).getDictionaryObject(COSName.TRANSFORM_METHOD)))
            {
                COSBase params = ((COSDictionary) sigRef).getDictionaryObject(COSName.TRANSFORM_PARAMS);
                if (params instanceof COSDictionary)
                    return ((COSDictionary) params).getInt(COSName.P, 2);
            }
        }
        return 0;
    }

    /**
     * Makes the signature a certification signature with the given DocMDP permission. Only the
     * first signature of a document may certify it, so an existing approval signature refuses it.
     */
    public static void setMDPPermission(PDDocument doc, PDSignature signature, int accessPermissions) throws IOException
    {
        // Only dictionaries that already hold /Contents count as existing signatures; all others
        // are passed over.
        for (PDSignature sig : doc.getSignatureDictionaries())
        {
            // document timestamps are no approval signatures
            if (COSName.DOC_TIME_STAMP.equals(sig.getCOSObject().getItem(COSName.TYPE)))
                continue;
            if (sig.getCOSObject().containsKey(COSName.CONTENTS))
                throw new IOException("DocMDP is not allowed where an approval signature exists");
        }

        COSDictionary transformParams = new COSDictionary();
        transformParams.setItem(COSName.TYPE, COSName.TRANSFORM_PARAMS);
        // The value is stored without a range check, and getMDPPermission returns it unchanged.
        transformParams.setInt(COSName.P, accessPermissions);
        transformParams.setName(COSName.V, "1.2");
        // Marks the new objects so that PDFBox writes them in an incremental save; without this
        // they could be left out of the update.
        transformParams.setNeedToBeUpdated(true);

        COSDictionary sigRef = new COSDictionary();
        sigRef.setItem(COSName.TYPE, COSName.SIG_REF);
        sigRef.setItem(COSName.TRANSFORM_METHOD, COSName.DOCMDP);
        sigRef.setItem(COSName.DIGEST_METHOD, COSName.DIGEST_SHA1);
        sigRef.setItem(COSName.TRANSFORM_PARAMS, transformParams);
        sigRef.setNeedToBeUpdated(true);

        COSArray references = new COSArray();
        references.add(sigRef);
        references.setNeedToBeUpdated(true);
        signature.getCOSObject().setItem(COSName.REFERENCE, references);

        COSDictionary catalog = doc.getDocumentCatalog().getCOSObject();
        COSDictionary perms = new COSDictionary();
        // /DocMDP points to the signature dictionary itself, which is the link getMDPPermission
        // follows back to /Reference.
        perms.setItem(COSName.DOCMDP, signature);
        perms.setNeedToBeUpdated(true);
        // Replaces any existing /Perms entry as a whole.
        catalog.setItem(COSName.PERMS, perms);
        catalog.setNeedToBeUpdated(true);
    }

    /**
     * The signing rule: key usage, where present, allows digitalSignature or nonRepudiation;
     * extended key usage, where present, holds one of the signing purposes.
     */
    public static void checkCertificateUsage(X509Certificate cert) throws CertificateUsageException, CertificateParsingException
    {
        boolean[] keyUsage = cert.getKeyUsage();
        // A null array means the certificate has no key usage extension, which allows signing.
        // Indexes 0 and 1 are digitalSignature and nonRepudiation in the X.509 bit order.
        boolean keyUsageOK = keyUsage == null || keyUsage[0] || keyUsage[1];

        List<String> extendedKeyUsage = cert.getExtendedKeyUsage();
        // A missing extended key usage allows signing; otherwise one listed purpose must be
        // present. For example, serverAuth alone fails, while serverAuth together with
        // emailProtection passes.
        boolean extendedKeyUsageOK = extendedKeyUsage == null;
        if (extendedKeyUsage != null)
        {
            for (String oid : SIGNING_EXTENDED_KEY_USAGES)
                extendedKeyUsageOK |= extendedKeyUsage.contains(oid);
        }

        if (!keyUsageOK || !extendedKeyUsageOK)
            throw new CertificateUsageException(keyUsageOK, extendedKeyUsageOK);
    }
}
