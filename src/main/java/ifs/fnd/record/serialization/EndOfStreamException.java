/*
 * Marks the end of Base64 input: decode() catches it to stop normally, while decodeGroup() turns
 * it into an IOException when it occurs mid-group.
 */
package ifs.fnd.record.serialization;

import java.io.IOException;

@SuppressWarnings("serial")
class EndOfStreamException extends IOException
{
  public EndOfStreamException() {}
}
