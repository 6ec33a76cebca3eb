/*
 * Reports a certificate that is not for signing and keeps, beside the message, which of the two
 * usage checks passed. A caller can then tell a wrong key usage, a wrong extended key usage, or
 * both apart.
 */
package de.zenvilio.magnussoft.signature.cert;

import java.security.cert.CertificateException;

/**
 * A certificate whose key usage or extended key usage does not allow signing. The flags say which
 * of the two checks passed.
 */
public class CertificateUsageException extends CertificateException
{
    private final static long serialVersionUID = 4410581370271522118L;

    private final boolean keyUsageOK;
    private final boolean extendedKeyUsageOK;

    public CertificateUsageException(boolean keyUsageOK, boolean extendedKeyUsageOK)
    {
        super("Certificate is not for signing");
        this.keyUsageOK = keyUsageOK;
        this.extendedKeyUsageOK = extendedKeyUsageOK;
    }

    public boolean isKeyUsageOK()
    {
        return this.keyUsageOK;
    }

    public boolean isExtendedKeyUsageOK()
    {
        return this.extendedKeyUsageOK;
    }
}
