/*
 * Creates an RSA key pair and a PKCS#10 request signed with it, posts the request to a CA over
 * HTTP and turns the PEM reply into certificates; it can also fetch CA certificates from a URL.
 * generateKeyPair feeds generateCSR, whose result goes to submitCSR. Both network methods read the
 * body with getResponse, strip PEM markers with decodePEM and hand the DER bytes to
 * CertificateFactory. An error body, or a body that does not parse, is raised as
 * InvalidResponseException carrying that body as its message.
 */
package us.quadenia.net.ssl;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collection;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.encoders.Base64;

/**
 * Helper for CSR generation and certificate retrieval from a CA such as EJBCA.
 *
 */
public class CSRHelper
{
    /**
     * Generates the key pair.
     */
    public static KeyPair generateKeyPair()
    {
        try
        {
            // The Bouncy Castle provider is added on every call; Security.addProvider leaves an
            // already installed provider in place and returns -1.
            Security.addProvider(new BouncyCastleProvider());
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(2048);
            return kpg.generateKeyPair();
        }
        catch(Exception xcp)
        {
            // Any failure is only printed, so the method returns null and callers must check
            // before passing the result to generateCSR.
            xcp.printStackTrace();
        }
        return null;
    }

    /**
     * Generates the PKCS10 certification request.
     * x509DN format: "CN=test12345"
     */
    public static PKCS10CertificationRequest generateCSR(String x509Name, KeyPair kp)
    {
        PKCS10CertificationRequest csr = null;
        try
        {
            Security.addProvider(new BouncyCastleProvider());
            PublicKey publicKey = kp.getPublic();
            PrivateKey privateKey = kp.getPrivate();
            X500Name xName = new X500Name(x509Name);
            JcaPKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(xName, publicKey);
            // SHA256WithRSA needs the pair to hold an RSA private key, as generateKeyPair
            // produces.
            ContentSigner signer = new JcaContentSignerBuilder("SHA256WithRSA").build(privateKey);
            csr = builder.build(signer);
        }
        catch(Exception xcp)
        {
            // On any failure, including a null key pair or a malformed name, the error is printed
            // and null is returned.
            xcp.printStackTrace();
        }

        return csr;
    }

    /**
     * Will submit the CSR to the CA and return the certificates.
     *
     * @param   urlParams    Additional post parameters to supply to the server.  They
     *                       must be careful of the URL format: eg.  "user=someUser&password=somePassword&pkcs10req="
     *
     * @return the certificates returned by the CA.
     */
    public static Certificate[] submitCSR(PKCS10CertificationRequest csr,
                                          URL url,
                                          String urlParams)
        throws Exception
    {
        HttpURLConnection con = (HttpURLConnection)url.openConnection();
        // The DER encoding is Base64 encoded here and URL encoded below, so characters such as
        // '+', '/' and '=' become %2B, %2F and %3D in the body.
        String base64req = new String(Base64.encode(csr.getEncoded()));

        con.setDoInput(true);
        // Enabling output makes HttpURLConnection send a POST once the output stream is requested.
        con.setDoOutput(true);
        con.setUseCaches(false);

        String postDataStr = urlParams;
        // The encoded request is appended as is, so urlParams must end with the name of the
        // request field, for example "user=u&pkcs10req=".
        postDataStr += URLEncoder.encode(base64req);

        InputStream is = null;
        try
        {
            OutputStream outputStream = con.getOutputStream();
            OutputStreamWriter writer = new OutputStreamWriter(outputStream);
            writer.write(postDataStr);
            writer.flush();
            writer.close();

            outputStream.close();

            is = con.getInputStream();
        }
        catch(Exception xcp)
        {
            // For an HTTP error status getInputStream throws, and the server's error body becomes
            // the exception message; with no error body the original exception is rethrown.
            if (con.getErrorStream()!=null)
            {
                throw new InvalidResponseException(getResponse(con.getErrorStream()), xcp);
            }
            else
                throw xcp;
        }

        String fullResponse = getResponse(is);
        is.close();
        try
        {
            //Strip the PEM header and footer lines before decoding:
            byte[] decoded = decodePEM(fullResponse);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Collection certs = cf.generateCertificates(new ByteArrayInputStream(decoded));
            // Each PEM block decodes to one certificate, and the concatenated DER bytes yield them
            // in order.
            return (Certificate[])certs.toArray(new Certificate[0]);

        }
        catch(Exception xcp)
        {
            throw new InvalidResponseException(fullResponse, xcp);
        }
    }

    /**
     * Retrieves the RootCA or SubCA certificates.
     *
     * @param   urlStr  The URL for the CA certificate download.
     * @return the decoded certificate bytes, after checking that they parse as certificates.
     */
    public static byte[] downloadCertificates(String urlStr)
        throws Exception
    {
        URL url = new URL(urlStr);
        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        connection.setDoInput(true);
        InputStream is = null;
        try
        {
            is = connection.getInputStream();
        }
        catch(Exception xcp)
        {
            if (connection.getErrorStream()!=null)
            {
                throw new InvalidResponseException(getResponse(connection.getErrorStream()), xcp);
            }
            else
                throw xcp;
        }

        String fullResponse = getResponse(is);

        is.close();

        try
        {
            //Strip the PEM header and footer lines before decoding:
            byte[] retVal = decodePEM(fullResponse);
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            // The parsed certificates are discarded; the call only makes a body that is not
            // certificate data fail with InvalidResponseException.
            cf.generateCertificates(new ByteArrayInputStream(retVal));
            return retVal;
        }
        catch(Exception xcp)
        {
            throw new InvalidResponseException(fullResponse, xcp);
        }
    }

    private static String getResponse(InputStream is)
        throws Exception
    {
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(isr);
        String response = "";
        String line;
        // Every line gets a trailing '\n', so line endings are normalised before decodePEM splits
        // the text again.
        while((line=br.readLine())!=null)
            response += line+'\n';
        br.close();
        isr.close();

        return response;
    }

    private static byte[] decodePEM(String data)
        throws Exception
    {
        StringReader sr = new StringReader(data);
        BufferedReader br = new BufferedReader(sr);
        String pemStr = "";
        String line;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while((line=br.readLine())!=null)
        {
            // Any line containing BEGIN or END is treated as a marker; other lines are collected
            // as Base64 text.
            if (line.indexOf("BEGIN")<0 &&
                line.indexOf("END")<0)
                pemStr += line;
            else if (line.indexOf("END")>=0)
            {
                // Each END line closes a block: its text is decoded and appended, so two PEM
                // certificates produce their two DER encodings back to back.
                out.write(Base64.decode(pemStr));
                pemStr = "";
            }
        }
        // Text after the last END line is decoded too, which lets a reply of bare Base64 with no
        // markers decode as one block.
        out.write(Base64.decode(pemStr));
        return out.toByteArray();
    }

    /**
     * Carries the server's response body as its message and the underlying failure as its cause.
     */
    public static class InvalidResponseException extends Exception
    {
        public InvalidResponseException(String message, Throwable cause)
        {
            super(message, cause);
        }
    }

    /**
     * Test bed.
     */
    public static void main(String[] argv)
    {
        try
        {
            PKCS10CertificationRequest csr = generateCSR("CN=testuser", generateKeyPair());
            URL url = new URL("http://ca.example:8080/ejbca/publicweb/apply/certreq");
            String params = "user=testuser";
            params += "&password=PASSWORD_PLACEHOLDER";
            params += "&resulttype=2";
            // The last parameter is left without a value so submitCSR can append the encoded
            // request to it.
            params += "&pkcs10req=";

            Certificate[] certificates = submitCSR(csr, url, params);
            for (int i=0;i<certificates.length;i++)
            {
                System.out.println("certificate["+i+"]: "+certificates[i]);
            }
        }
        catch(Exception xcp)
        {
            xcp.printStackTrace();
        }
    }
}
