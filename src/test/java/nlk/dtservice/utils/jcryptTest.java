package nlk.dtservice.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * jcrypt against hashes of the system crypt(3) (the values perl's and python's crypt give).
 */
public class jcryptTest {

    @Test
    public void matchesTheTraditionalDesCrypt() {
        // The salt comes first, then the password. The 13-character hash begins with the salt.
        assertEquals("abgOeLfPimXQo", jcrypt.crypt("ab", "test"));
        // only the first 8 characters of the password count
        assertEquals("xy7XrDVdSINMQ", jcrypt.crypt("xy", "longpassword!"));
        assertEquals(jcrypt.crypt("xy", "longpass"), jcrypt.crypt("xy", "longpassword!"));
        // An empty password still gives a full hash.
        assertEquals("./Una9Fi.seRo", jcrypt.crypt("./", ""));
    }
}
