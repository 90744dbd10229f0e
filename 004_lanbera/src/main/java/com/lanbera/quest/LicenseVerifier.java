/*
 * Checks a key against an MD5 digest of a fixed string and values read from CollectionSettings.
 * verify feeds these in a fixed order, stores the bytes in the shared digest field, and throws
 * when the key is null or differs from their uppercase hex.
 */
package com.lanbera.quest;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import com.lanbera.quest.digest.Md5Digest;

public class LicenseVerifier
{
   protected static byte[] digest;
   protected static String defaultValue;

   public static void verify(CollectionSettings settings, String key)
   {
      Md5Digest h = new Md5Digest();
      h.update("SALT_PLACEHOLDER");

      if (settings.isCompact())
         h.updateShort((short)0x3e);
      else
         h.updateShort((short)0x0b);

      if (settings.getPadding() > 0)
         h.updateShort((short)0xd4);

      if (settings.getOffsetX() > 0)
         h.updateShort((short)settings.getOffsetX());
      else
         h.updateShort((short)0x6a);

      if (settings.getOffsetY() > 0)
         h.updateShort((short)settings.getOffsetY());
      else
         h.updateShort((short)0x7e);

      // A null keyword falls back to defaultValue; if both are null, this step adds nothing.
      String cryptKey = settings.getKeyword();
      if (cryptKey != null)
         h.update(cryptKey);
      else if (defaultValue != null)
         h.update(defaultValue);

      if (settings.getRevision() > 0)
         h.update("l" + settings.getRevision());
      else
         h.update("n");

      h.finish();
      digest = h.getDigest();

      if (key == null || !toHex(digest).equals(key))
         throw new NullPointerException();
   }

   protected static String toHex(byte[] input)
   {
      ByteArrayOutputStream sink = new ByteArrayOutputStream();
      PrintStream out = new PrintStream(sink);

      if (input != null)
      {
         for (int h = 0; h < input.length; h++)
         {
            writeHexByte(out, input[h]);
         }
      }

      // writeHexByte emits lowercase letters, so this uppercasing is what makes the text
      // comparable with the key.
      return sink.toString().toUpperCase();
   }

   private static void writeHexByte(PrintStream out, byte s)
   {
      // The mask drops sign-extension bits, so byte 0xA7 yields 'a' and then '7'.
      char t = (char)((s >> 4) & 0x0f);
      if (t > 9) t = (char)(((t-10) + 'a'));
      else t = (char)(t + '0');
      out.write(t);

      t = (char)(s & 0x0f);
      if (t > 9) t = (char)(((t-10) + 'a'));
      else t = (char)(t + '0');
      out.write(t);
   }
}
