package ifs.fnd.record.serialization;

import ifs.fnd.base.ParseException;
import ifs.fnd.buffer.BufferUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * This class contains methods to parse token data from a byte array.
 * Malformed or truncated data results in a ParseException.
 *
 */
public final class FndByteArrayTokenReader extends FndTokenReader
{
    //===============================================================
    // Static construction
    //===============================================================

    /**
     * Construct a token reader that reads data from the provided byte array.
     * @param buf The byte array from which the tokenized data is read.
     */
    public FndByteArrayTokenReader(byte[] buf)
    {
        // The array is kept, not copied, so later changes to it are seen by the reader.
        this.buf = buf;
        len = buf.length;
        pos = 0;
    }

    //===============================================================
    // From FndTokenReader
    //===============================================================

    /**
     * @see ifs.fnd.record.serialization.FndTokenReader#getDelimiter()
     * @throws ParseException If a delimiter cannot be found.
     */
    public char getDelimiter() throws ParseException
    {
        // pos advances even when the byte is not a delimiter, so after the exception that byte has
        // already been consumed.
        if (pos >= len)
            throw new ParseException("EOSDELIM: Expecting delimiter but found end-of-stream");
        byte ch = buf[pos++];
        if (isDelimiter(ch))
            return (char)ch;
        throw new ParseException("NODELIM: Expecting delimiter but found character code " + ch);
    }

    /**
     * Returns a new String that contains the characters between the current index and the next delimiter.
     * The current index is left at the delimiter.
     * @throws ParseException If a delimiter cannot be found.
     */
    public String getToken() throws ParseException
    {
        // Delimiters are control codes 14 to 28. These never occur inside a multi-byte UTF-8
        // sequence, whose bytes are all 0x80 or above. A delimiter at pos gives an empty token.
        for (int i = pos; i < len; i++)
        {
            if (isDelimiter(buf[i]))
            {
                try
                {
                    String token =  new String(buf, pos, i - pos, "UTF-8");
                    pos = i;
                    return token;
                }
                catch (UnsupportedEncodingException e)
                {
                    throw new ParseException(e, e.toString());
                }
            }
        }
        // When no delimiter is found, pos is left unchanged.
        throw new ParseException("EOSTOKEN: Expecting token but found end-of-stream");
    }

    /**
     * Returns a new byte[] that contains either length prefixed binary data (marked by '!')
     * or the decoded Base64 data between the current index and the next delimiter.
     * @throws ParseException If an error occurs during the read operation.
     */
    public byte[] getBinaryToken() throws ParseException
    {
        if (pos >= len)
            throw new ParseException("EOSBINTOKEN: Expecting binary token but found end-of-stream");
        // '!' is outside the Base64 alphabet, so it cannot be confused with the start of encoded
        // data.
        if (buf[pos] == '!')
        {
            pos++;
            // buf contains length bytes
            int tokenLen = getBinaryLengthPrefix();
            // The length is checked against the remaining bytes before allocation, so truncated
            // data or a negative length gives a ParseException.
            if (tokenLen < 0 || len - pos < tokenLen)
                throw new ParseException("EOSBINDATA: Expecting length prefixed token data but found end-of-stream");
            byte[] tokenBytes = new byte[tokenLen];
            System.arraycopy(buf, pos, tokenBytes, 0, tokenLen);
            // Unlike the Base64 form, this form leaves pos just after the data, not at a
            // delimiter.
            pos += tokenLen;
            return tokenBytes;
        }
        else
        {
            // buf contains Base64 encoded data
            try
            {
                String encData = getToken();
                return FndUtil.fromBase64Text(encData);
            }
            catch (IOException ex)
            {
                throw new ParseException(ex, "BASE64ERROR: Error while decoding BASE64 data: &1", ex.getMessage());
            }
        }
    }

    /**
     * Returns a new String read from length prefixed data at the current index.
     * At the end of this operation, the current index is right after
     * the end of the string.
     * @throws ParseException If an error occurs during the read operation.
     */
    public String getLPStringToken() throws ParseException
    {
        if (pos >= len)
            throw new ParseException("EOSBINTOKEN: Expecting binary token but found end-of-stream");
        try
        {
            // The prefix width is derived from the value read, so pos skips exactly the prefix.
            int tokenLen = getStringLengthPrefix();
            if (len - pos < tokenLen)
                throw new ParseException("EOSLPSTRDATA: Expecting length prefixed token data but found end-of-stream");
            String token =  new String(buf, pos, tokenLen, "UTF-8");
            pos += tokenLen;
            return token;
        }
        catch (UnsupportedEncodingException ex)
        {
            throw new ParseException(ex, ex.getMessage());
        }
    }

    //===============================================================
    // Implementation
    //===============================================================

    private int getStringLengthPrefix()
    {
        int prefixVal = BufferUtil.readLengthPrefix(buf, pos);
        pos += BufferUtil.getPrefixSize(prefixVal);
        return prefixVal;
    }

    /**
     * Reads a four byte length prefix, checking that the four bytes are available.
     */
    private int getBinaryLengthPrefix() throws ParseException
    {
        // buf contains length bytes
        if (len - pos < 4)
            throw new ParseException("EOSLPLEN: Expecting length prefixed token length but found end-of-stream");
        // Big-endian: the bytes 00 00 01 02 give 258.
        int retVal = toInt(buf, pos);
        pos += 4;
        return retVal;
    }

    private boolean isDelimiter(byte ch)
    {
        switch (ch)
        {
            case 14: // SO (shift out)
            case 15: // SI (shift in)
            case 16: // DLE (data link escape)
            case 17: // DC1 (device control 1)
            case 18: // DC2
            case 19: // DC3
            case 20: // DC4
            case 21: // NAK (negative acknowledgement)
            case 22: // SYN (sync idle)
            case 23: // ETB (end of transmission block)
            case 24: // CAN (cancel)
            case 25: // EM (end of medium)
            case 26: // SUB (substitute)
            case 27: // Escape
            case 28: // FS (file separator)
                return true;
            default:
                return false;
        }
    }

    //===============================================================
    // Data members
    //===============================================================

    private byte[] buf;
    private int pos;
    private int len;

    private static int toInt(byte[] b, int index)
    {
        return (((b[index+0] & 0xff) << 24) + ((b[index+1] & 0xff)  << 16) + ((b[index+2] & 0xff)  << 8) + (b[index+3] & 0xff));
    }
}
