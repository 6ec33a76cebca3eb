/*
 * Gets an RFC 3161 timestamp token over a byte array. getTimeStampToken hashes the content with
 * the shared digest and builds a request with a random nonce and a certificate request.
 * getTSAResponse posts the DER encoding of that request over the URL connection, with optional
 * Basic credentials, and returns the raw answer. The answer is then parsed, its status checked,
 * its token required, and finally matched against the request. Each stage maps to its own
 * MaPDFTSAException type, so callers can tell connecting, sending, reading and validating apart.
 * The digest field holds state between calls, so concurrent calls on one instance would share it.
 */
package de.zenvilio.magnussoft.signature;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import org.apache.pdfbox.io.IOUtils;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * RFC 3161 client: posts a timestamp request to the TSA and checks its answer. Each stage that
 * fails throws a MaPDFTSAException of its own type.
 */
class MaPDFTSAClient
{
    /**
     * One generator serves every client; its nextLong supplies the nonce, so a nonce may be
     * negative.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final URL url;
    private final String username;
    private final String password;
    /**
     * A stateful digest reused by every call, which is why getTimeStampToken resets it before
     * hashing.
     */
    private final MessageDigest digest;

    /**
     * The digest must be SHA-256, the algorithm named in each request.
     */
    MaPDFTSAClient(URL url, String username, String password, MessageDigest digest)
    {
        this.url = url;
        this.username = username;
        this.password = password;
        this.digest = digest;
    }

    /**
     * Returns the TSA's token for the SHA-256 of the content.
     */
    TimeStampToken getTimeStampToken(byte[] content) throws IOException
    {
        // Clears any bytes left in the digest so that the hash covers only this content.
        this.digest.reset();
        byte[] hash = this.digest.digest(content);

        TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
        // Asks the TSA to include its certificate in the token it returns.
        generator.setCertReq(true);
        // The nonce ties the answer to this request; validate below rejects a token that carries a
        // different nonce.
        TimeStampRequest request = generator.generate(TSPAlgorithms.SHA256, hash, BigInteger.valueOf(RANDOM.nextLong()));

        byte[] answer = getTSAResponse(request.getEncoded());

        TimeStampResponse response;
        try
        {
            response = new TimeStampResponse(answer);
        }
        catch (TSPException | IOException e)
        {
            throw new MaPDFTSAException(MaPDFTSAException.Type.ValidateTimeStampResponseFailed, "Invalid TSA response", e);
        }

        // GRANTED_WITH_MODS is accepted as well; any other status throws, with the TSA's own
        // status text in the message.
        int status = response.getStatus();
        if (status != PKIStatus.GRANTED && status != PKIStatus.GRANTED_WITH_MODS)
            throw new MaPDFTSAException(MaPDFTSAException.Type.ValidateTimeStampResponseFailed,
                "TSA rejected the request: " + response.getStatusString());

        // A granted response can still lack a token, and that case gets its own exception type.
        TimeStampToken token = response.getTimeStampToken();
        if (token == null)
            throw new MaPDFTSAException(MaPDFTSAException.Type.ResponseHasNoTimeStampToken, "TSA response has no token");

        try
        {
            // Checks the token against the request: hash algorithm, message imprint, nonce and
            // certificate inclusion; any mismatch is reported as a validation failure.
            response.validate(request);
        }
        catch (TSPException e)
        {
            throw new MaPDFTSAException(MaPDFTSAException.Type.ValidateTimeStampResponseFailed, "TSA response does not match the request", e);
        }
        return token;
    }

    private byte[] getTSAResponse(byte[] request) throws IOException
    {
        URLConnection connection;
        try
        {
            connection = this.url.openConnection();
            // Output must be enabled before the request body can be written.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/timestamp-query");
            // Credentials are sent only for a non-empty user name; a null password becomes an
            // empty one, so the header encodes "user:".
            if (this.username != null && this.username.length() > 0)
            {
                String credentials = this.username + ":" + (this.password != null ? this.password : "");
                connection.setRequestProperty("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
            }
            // An unreachable host or refused port fails here as OpenConnectionFailed, before any
            // request byte is written.
            connection.connect();
        }
        catch (IOException e)
        {
            throw new MaPDFTSAException(MaPDFTSAException.Type.OpenConnectionFailed, "Could not connect to the TSA", e);
        }

        try (OutputStream output = connection.getOutputStream())
        {
            output.write(request);
        }
        catch (IOException e)
        {
            throw new MaPDFTSAException(MaPDFTSAException.Type.SendRequestFailed, "Could not send the request to the TSA", e);
        }

        // an HTTP error status makes getInputStream fail
        try (InputStream input = connection.getInputStream())
        {
            // Reads the whole body into memory; an error status such as a refused login ends in
            // the catch as ReadResponseFailed, not as a connect failure.
            return IOUtils.toByteArray(input);
        }
        catch (IOException e)
        {
            throw new MaPDFTSAException(MaPDFTSAException.Type.ReadResponseFailed, "Could not read the TSA response", e);
        }
    }
}
