/*
 * Stand-in for the vendor's ticket utility com.teamcenter.fms.ticket.URLUTF8Encoder
 * (no published package): UTF-8 form-URL encoding over java.net.URLEncoder/URLDecoder.
 */
package com.teamcenter.fms.ticket;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public final class URLUTF8Encoder
{
    private URLUTF8Encoder()
    {
    }

    public static String encode(String text)
    {
        if (text == null)
            return null;
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String decode(String text)
    {
        if (text == null)
            return null;
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        } catch (IllegalArgumentException e) {
            // A stray '%' is kept as it is.
            return text;
        }
    }
}
