package us.quadenia.directory.ldap;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import javax.naming.NamingException;
import javax.naming.ldap.ExtendedRequest;
import javax.naming.ldap.ExtendedResponse;

/**
 * The LDAP Password Modify extended operation (RFC 3062): sets the password of the user entry
 * userDN to newPassword. The request value is the BER encoding of
 *
 * <pre>
 * PasswdModifyRequestValue ::= SEQUENCE {
 *     userIdentity [0] OCTET STRING OPTIONAL,
 *     oldPasswd    [1] OCTET STRING OPTIONAL,
 *     newPasswd    [2] OCTET STRING OPTIONAL }
 * </pre>
 */
public class ModifyPasswordRequest implements ExtendedRequest {

    private static final long serialVersionUID = 1L;

    public static final String OID = "1.3.6.1.4.1.4203.1.11.1";

    /**
     * Universal constructed SEQUENCE, then context-specific primitive tags [0], [1], [2] as in the
     * ASN.1 above, implicitly tagged.
     */
    private static final int TAG_SEQUENCE = 0x30;
    private static final int TAG_USER_IDENTITY = 0x80;
    private static final int TAG_OLD_PASSWD = 0x81;
    private static final int TAG_NEW_PASSWD = 0x82;

    /** Sets newPassword for userDN, as an administrator (no old password). */
    public ModifyPasswordRequest(String userDN, String newPassword) {
        this(userDN, null, newPassword);
    }

    /** Sets newPassword for userDN; oldPassword may be null. */
    public ModifyPasswordRequest(String userDN, String oldPassword, String newPassword) {
        _userDN = userDN;
        _oldPassword = oldPassword;
        _newPassword = newPassword;
    }

    public String getID() {
        return OID;
    }

    public byte[] getEncodedValue() {
        ByteArrayOutputStream fields = new ByteArrayOutputStream();
        // Fields go in tag order [0], [1], [2]; a null one is left out as OPTIONAL, so with all
        // three null the value is 30 00.
        writeField(fields, TAG_USER_IDENTITY, _userDN);
        writeField(fields, TAG_OLD_PASSWD, _oldPassword);
        writeField(fields, TAG_NEW_PASSWD, _newPassword);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The fields are built first because the SEQUENCE length precedes them.
        writeTLV(out, TAG_SEQUENCE, fields.toByteArray());
        return out.toByteArray();
    }

    /**
     * The server answers with no value or with a generated password, which this request never
     * asks for; the response carries the operation's OID and value as given.
     */
    public ExtendedResponse createExtendedResponse(final String id, final byte[] berValue, int offset, int length)
        throws NamingException {
        final byte[] value;
        if (berValue == null) {
            value = null;
        } else {
            // Only the slice from offset for length bytes is copied, so the response keeps none of
            // the caller's buffer.
            value = new byte[length];
            System.arraycopy(berValue, offset, value, 0, length);
        }
        return new ExtendedResponse() {
            private static final long serialVersionUID = 1L;

            public String getID() {
                return id == null ? OID : id;
            }

            public byte[] getEncodedValue() {
                return value;
            }
        };
    }

    private static void writeField(ByteArrayOutputStream out, int tag, String value) {
        if (value == null)
            return;
        try {
            writeTLV(out, tag, value.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException xcp) {
            // Unreachable in practice: every Java platform must support UTF-8.
            throw new IllegalStateException(xcp.getMessage());
        }
    }

    /** Writes tag, definite BER length and contents. */
    private static void writeTLV(ByteArrayOutputStream out, int tag, byte[] contents) {
        out.write(tag);
        int len = contents.length;
        // Short form below 128; otherwise 0x80 plus the count of length bytes, then the length
        // big-endian. A length of 300 is written 82 01 2C.
        if (len < 0x80) {
            out.write(len);
        } else {
            int bytes = 0;
            for (int l = len; l > 0; l >>= 8)
                bytes++;
            out.write(0x80 | bytes);
            for (int i = bytes - 1; i >= 0; i--)
                out.write((len >> (8 * i)) & 0xff);
        }
        out.write(contents, 0, len);
    }

    private final String _userDN;
    private final String _oldPassword;
    private final String _newPassword;
}
