/*
 * Reads bytes from one static InputStream into a circular byte buffer and hands them out one at a
 * time as characters, recording the line and column of each. All state is static, so one stream is
 * active per class: the constructor or reInit sets it up, beginToken marks where a token starts,
 * readChar advances, and backup steps back so the same bytes come out again. fillBuffer decides
 * where the next read may land without overwriting the current token, and expandBuffer grows the
 * arrays when it cannot. getImage, getSuffix and the position getters read the token back from the
 * recorded state.
 */
package com.lanbera.quest;

import java.io.InputStream;

public final class AsciiCharStream
{
   public static final boolean enabled = true;
   /**
    * Index of the last character handed out; -1 before the first read, so the first readChar moves
    * to slot 0.
    */
   public static int bufferPos = -1;
   /**
    * available is the index up to which fillBuffer may read; tokenBegin is the token's first slot,
    * and it is -1 while beginToken reads that first character.
    */
   static int bufferSize;
   static int available;
   static int tokenBegin;
   /**
    * Parallel to buffer: each slot keeps the line and column of the byte stored at the same index.
    */
   private static int[] bufferLine;
   private static int[] bufferColumn;

   private static int column = 0;
   private static int line = 1;

   private static boolean prevCharIsCR = false;
   private static boolean prevCharIsLF = false;

   private static java.io.InputStream inputStream;

   private static byte[] buffer;
   /**
    * One past the last filled slot; inBuf counts backed-up characters that readChar must return
    * again before reading new input.
    */
   private static int maxNextCharInd = 0;
   private static int inBuf = 0;

   /**
    * Grows all three arrays by 2048 and moves the current token to index 0. In the wrap case, with
    * bufferSize 4096, tokenBegin 4000 and bufferPos 50, the 96 tail bytes are copied first, then
    * the 50 bytes from slot 0, and bufferPos becomes 146 in a 6144 array.
    */
   private static final void expandBuffer(boolean wrapAround)
   {
      byte[] newBuffer = new byte[bufferSize + 2048];
      int[] newBufferLine = new int[bufferSize + 2048];
      int[] newBufferColumn = new int[bufferSize + 2048];

      try
      {
         if (wrapAround)
         {
            System.arraycopy(buffer, tokenBegin, newBuffer, 0, bufferSize - tokenBegin);
            System.arraycopy(buffer, 0, newBuffer,
                             bufferSize - tokenBegin, bufferPos);
            buffer = newBuffer;

            System.arraycopy(bufferLine, tokenBegin, newBufferLine, 0, bufferSize - tokenBegin);
            System.arraycopy(bufferLine, 0, newBufferLine, bufferSize - tokenBegin, bufferPos);
            bufferLine = newBufferLine;

            System.arraycopy(bufferColumn, tokenBegin, newBufferColumn, 0, bufferSize - tokenBegin);
            System.arraycopy(bufferColumn, 0, newBufferColumn, bufferSize - tokenBegin, bufferPos);
            bufferColumn = newBufferColumn;

            // When called from readChar, bufferPos equals the first unfilled slot, so the next
            // read starts right after the copied bytes.
            maxNextCharInd = (bufferPos += (bufferSize - tokenBegin));
         }
         else
         {
            System.arraycopy(buffer, tokenBegin, newBuffer, 0, bufferSize - tokenBegin);
            buffer = newBuffer;

            System.arraycopy(bufferLine, tokenBegin, newBufferLine, 0, bufferSize - tokenBegin);
            bufferLine = newBufferLine;

            System.arraycopy(bufferColumn, tokenBegin, newBufferColumn, 0, bufferSize - tokenBegin);
            bufferColumn = newBufferColumn;

            maxNextCharInd = (bufferPos -= tokenBegin);
         }
      }
      catch (Throwable t)
      {
         // Any copy failure becomes an Error carrying only the original message.
         throw new Error(t.getMessage());
      }

      bufferSize += 2048;
      available = bufferSize;
      tokenBegin = 0;
   }

   /**
    * At the end of the readable area, this picks the next read window: it wraps to 0 if the token
    * starts past 2048 or no token is open, grows the array otherwise, and after a wrap it reads
    * only up to tokenBegin so the token's bytes are kept.
    */
   private static final void fillBuffer() throws java.io.IOException
   {
      int i;
      if (maxNextCharInd == available)
      {
         if (available == bufferSize)
         {
            if (tokenBegin > 2048)
            {
               maxNextCharInd = 0;
               bufferPos = 0;
               available = tokenBegin;
            }
            else if (tokenBegin < 0)
            {
               maxNextCharInd = 0;
               bufferPos = 0;
            }
            else
            {
               expandBuffer(false);
            }
         }
         else if (available > tokenBegin)
         {
            available = bufferSize;
         }
         else if ((tokenBegin - available) < 2048)
         {
            expandBuffer(true);
         }
         else
         {
            available = tokenBegin;
         }
      }

      try
      {
         // read may return fewer bytes than asked for; maxNextCharInd advances by the count
         // actually read.
         if ((i = inputStream.read(buffer, maxNextCharInd, available - maxNextCharInd)) == -1)
         {
            // End of input closes the stream and turns into an IOException for the caller.
            inputStream.close();
            throw new java.io.IOException();
         }
         else
         {
            maxNextCharInd += i;
         }
         return;
      }
      catch (java.io.IOException e)
      {
         // Undoes the increment made in readChar; backup(0) turns -1 into bufferSize - 1, and
         // tokenBegin gets a valid index if none was set.
         --bufferPos;
         backup(0);
         if (tokenBegin == -1)
            tokenBegin = bufferPos;
         throw e;
      }
   }

   /**
    * tokenBegin is -1 during this read so fillBuffer may wrap freely, then it is set to the slot
    * of the character just read.
    */
   public static final char beginToken() throws java.io.IOException
   {
      tokenBegin = -1;
      char c = readChar();
      tokenBegin = bufferPos;

      return c;
   }

   /**
    * Counts CR, LF and CRLF as one line break each; the line advances when the next character
    * arrives. Tabs jump to the next multiple of 8: from column 3 the tab ends at 8 and the next
    * character is at 9.
    */
   private static final void updateLineColumn(char c)
   {
      column++;

      if (prevCharIsLF)
      {
         prevCharIsLF = false;
         // Adds one to line and resets column to 1 in a single step.
         line += (column = 1);
      }
      else if (prevCharIsCR)
      {
         prevCharIsCR = false;
         // A CR followed by LF only sets the LF flag, so the pair advances the line once.
         if (c == '\n')
         {
            prevCharIsLF = true;
         }
         else
         {
            line += (column = 1);
         }
      }

      switch (c)
      {
         case '\r':
            prevCharIsCR = true;
            break;
         case '\n':
            prevCharIsLF = true;
            break;
         case '\t':
            column--;
            column += (8 - (column & 07));
            break;
         default:
            break;
      }

      bufferLine[bufferPos] = line;
      bufferColumn[bufferPos] = column;
   }

   public static final char readChar() throws java.io.IOException
   {
      // Backed-up characters already have stored positions, so they are reread without updating
      // line or column, wrapping at the array end.
      if (inBuf > 0)
      {
         --inBuf;

         byte b = buffer[(bufferPos == bufferSize - 1) ? (bufferPos = 0) : ++bufferPos];
         return (char)(0xff & b);
      }

      if (++bufferPos >= maxNextCharInd)
      {
         fillBuffer();
      }

      // The 0xff mask maps bytes 128 to 255 to chars 128 to 255 rather than negative values.
      char c = (char)(0xff & buffer[bufferPos]);
      updateLineColumn(c);

      return c;
   }

   public static final int getEndColumn()
   {
      return bufferColumn[bufferPos];
   }

   public static final int getEndLine()
   {
      return bufferLine[bufferPos];
   }

   public static final int getColumn()
   {
      return bufferColumn[bufferPos];
   }

   public static final int getLine()
   {
      return bufferLine[bufferPos];
   }

   /**
    * Start positions come from tokenBegin, so they are valid only after beginToken.
    */
   public static final int getBeginColumn()
   {
      return bufferColumn[tokenBegin];
   }

   public static final int getBeginLine()
   {
      return bufferLine[tokenBegin];
   }

   /**
    * Steps bufferPos back by amount, wrapping below 0, and increases inBuf so readChar replays
    * those bytes.
    */
   public static final void backup(int amount)
   {
      inBuf += amount;

      if ((bufferPos -= amount) < 0)
      {
         bufferPos += bufferSize;
      }
   }

   /**
    * Sets up the shared static state. It throws if a stream is already set. done does not clear
    * inputStream, so a second construction always fails and reInit must be used instead.
    */
   public AsciiCharStream(InputStream inputStream, int line, int startColumn, int bufferSize)
   {
      if (com.lanbera.quest.AsciiCharStream.inputStream != null)
         throw new Error("\n   ERROR: Second call to the constructor of a static ASCII_CharStream.  You must\n       either use ReInit() or set the JavaCC option STATIC to false\n       during the generation of this class.");

      com.lanbera.quest.AsciiCharStream.inputStream = inputStream;

      com.lanbera.quest.AsciiCharStream.line = line;
      // One less than the start column because updateLineColumn increments before it records.
      column = startColumn - 1;

      com.lanbera.quest.AsciiCharStream.bufferSize = bufferSize;
      available = bufferSize;

      
      buffer = new byte[bufferSize];
      bufferLine = new int[bufferSize];
      bufferColumn = new int[bufferSize];
   }

   public AsciiCharStream(InputStream stream, int line, int column)
   {
      this(stream, line, column, 4096);
   }

   public static void reInit(InputStream inputStream, int line, int startColumn, int bufferSize)
   {
      com.lanbera.quest.AsciiCharStream.inputStream = inputStream;

      com.lanbera.quest.AsciiCharStream.line = line;
      column = startColumn - 1;

      // Arrays are reallocated only when missing or of a different size; position counters are
      // reset either way.
      if (buffer == null || bufferSize != buffer.length)
      {
         com.lanbera.quest.AsciiCharStream.bufferSize = bufferSize;
         com.lanbera.quest.AsciiCharStream.available = bufferSize;

         buffer = new byte[bufferSize];
         bufferLine = new int[bufferSize];
         bufferColumn = new int[bufferSize];
      }

      prevCharIsLF = false;
      prevCharIsCR = false;
      maxNextCharInd = inBuf = tokenBegin = 0;
      bufferPos = -1;
   }

   public static void reInit(InputStream stream, int line, int column)
   {
      reInit(stream, line, column, 4096);
   }

   /**
    * Builds the token text from tokenBegin to bufferPos. When the token wraps, the tail and head
    * pieces are joined: with bufferSize 4096, tokenBegin 4090 and bufferPos 3, that is 6 bytes
    * plus 4. A high byte of 0 maps each byte to one char.
    */
   public static final String getImage()
   {
      if (bufferPos >= tokenBegin)
         return new String(buffer, 0, tokenBegin, bufferPos - tokenBegin + 1);
      else
         return new String(buffer, 0, tokenBegin, bufferSize - tokenBegin)
            + new String(buffer, 0, 0, bufferPos + 1);
   }

   /**
    * Returns the last len bytes ending at bufferPos, taking the older part from the array end when
    * they wrap; len must not exceed bufferSize.
    */
   public static final byte[] getSuffix(int len)
   {
      byte[] ret = new byte[len];

      if (bufferPos + 1 >= len)
         System.arraycopy(buffer, bufferPos - len + 1, ret, 0, len);
      else
      {
         System.arraycopy(buffer, bufferSize - (len - bufferPos - 1), ret, 0,
                          len - bufferPos - 1);
         System.arraycopy(buffer, 0, ret, len - bufferPos - 1, bufferPos + 1);
      }

      return ret;
   }

   /**
    * Drops the arrays; reInit reallocates them because buffer is null.
    */
   public static void done()
   {
      buffer = null;
      bufferLine = null;
      bufferColumn = null;
   }

   /**
    * Rewrites the stored positions of the current token, including backed-up characters, so it
    * starts at newLine and newColumn. Characters on the first line keep their column gaps, and
    * each later line change gets the next line number. For example, tokenBegin 5, bufferPos 10 and
    * inBuf 2 give len 8.
    */
   public static void adjustBeginLineColumns(int newLine, int newColumn)
   {
      int start = tokenBegin;
      int len;

      if (bufferPos >= tokenBegin)
      {
         len = bufferPos - tokenBegin + inBuf + 1;
      }
      else
      {
         len = bufferSize - tokenBegin + bufferPos + 1 + inBuf;
      }

      int i = 0, j = 0, k = 0;
      int nextColDiff = 0, columnDiff = 0;

      while (i < len &&
             bufferLine[j = start % bufferSize] == bufferLine[++start % bufferSize])
      {
         bufferLine[j] = newLine;
         nextColDiff = columnDiff + bufferColumn[start % bufferSize] - bufferColumn[j];
         bufferColumn[j] = newColumn + columnDiff;
         columnDiff = nextColDiff;
         i++;
      }

      if (i < len)
      {
         bufferLine[j] = newLine++;
         bufferColumn[j] = newColumn + columnDiff;

         while (i++ < len)
         {
            if (bufferLine[j = start % bufferSize] != bufferLine[++start % bufferSize])
               bufferLine[j] = newLine++;
            else
               bufferLine[j] = newLine;
         }
      }

      // Continues line and column counting from the last adjusted character.
      line = bufferLine[j];
      column = bufferColumn[j];
   }
}
