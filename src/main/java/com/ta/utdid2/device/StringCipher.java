/*
 * Wraps CipherUtils.crypt so strings are Base64-encoded before going through the cipher and
 * Base64-decoded after coming back from it. The constructor sets the key, and both encrypt and
 * decrypt pass that same key to CipherUtils.crypt.
 */
package com.ta.utdid2.device;

import com.ta.utdid2.base.util.Base64;
import com.ta.utdid2.base.util.CipherUtils;
import com.ta.utdid2.base.util.StringUtils;

public class StringCipher {

    // Replaced in the constructor by the Base64 form of this value
    public String key = "XwYp8WL8bm6S4wu6yEYmLGy4RRRdJDIhxCBdk3CiNZTwGoj1bScVZEeVp9vBiiIsgwDtqZHP8QLoFM6o6MRYjW8QqyrZBI654mqoUk5SOLDyzordzOU5QhYguEJh54q3K1KqMEXpdEQJJjs1Urqjm2s4jgPfCZ4hMuIjAMRrEQluA7FeoqWMJOwghcLcPVleQ8PLzAcaKidybmwhvNAxIyKRpbZlcDjNCcUvsJYvyzEA9VUIaHkIAJ62lpA3EE3H";

    public StringCipher() {
        // getBytes uses the platform default charset, so the stored key depends on it.
        this.key = Base64
                .encodeToString(
                        ("XwYp8WL8bm6S4wu6yEYmLGy4RRRdJDIhxCBdk3CiNZTwGoj1bScVZEeVp9vBiiIsgwDtqZHP8QLoFM6o6MRYjW8QqyrZBI654mqoUk5SOLDyzordzOU5QhYguEJh54q3K1KqMEXpdEQJJjs1Urqjm2s4jgPfCZ4hMuIjAMRrEQluA7FeoqWMJOwghcLcPVleQ8PLzAcaKidybmwhvNAxIyKRpbZlcDjNCcUvsJYvyzEA9VUIaHkIAJ62lpA3EE3H")
                                .getBytes(), 0);
    }

    /**
     * A null raw throws NullPointerException at getBytes.
     */
    public String encrypt(String raw) {
        // Base64 first, as decrypt expects
        return CipherUtils.crypt(key, Base64.encodeToString(raw.getBytes(), 0));
    }

    public String decrypt(String cooked) {
        String s = CipherUtils.crypt(key, cooked);
        // If StringUtils reports the cipher result as empty, null is returned without trying to
        // decode it.
        if (StringUtils.isEmpty(s)) {
            return null;
        }
        try {
            // The cipher output is Base64 text of the original string
            byte[] decodedBytes = Base64.decode(s, 0);
            return new String(decodedBytes);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
