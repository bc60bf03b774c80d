/*
 * Sets a domain and debug-all on the current context, then debugs a record holding one ORDER_NO
 * text attribute. It writes the context as tokens through a UTF-8 writer into a byte buffer, and
 * parses those bytes into a fresh context from the framework. Finally it prints the sending
 * context's collected debug text and the DOMAIN attribute read back on the receiving side.
 */
import ifs.fnd.base.FndContext;
import ifs.fnd.base.FndDebug;
import ifs.fnd.base.FndFramework;
import ifs.fnd.internal.FndRecordInternals;
import ifs.fnd.record.FndRecord;
import ifs.fnd.record.FndText;
import ifs.fnd.record.serialization.FndByteArrayTokenReader;
import ifs.fnd.record.serialization.FndTokenWriter;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/**
 * The README's example: debug a record through the current context, send the context as bytes
 * and read it back into a new context.
 */
public class ContextExample
{
   public static void main(String[] args) throws Exception
   {
      FndContext ctx = FndContext.getCurrentContext();
      ctx.setDomain("SALES");
      ctx.setDebugAll(true);

      FndRecord order = new FndRecord("ORDER");
      FndRecordInternals.add(order, new FndText("ORDER_NO", "1001"));
      FndDebug.debugRecord(order);

      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      BufferedWriter out = new BufferedWriter(new OutputStreamWriter(bytes, StandardCharsets.UTF_8));
      ctx.format(new FndTokenWriter(out));
      // The flush must come before toByteArray, because the BufferedWriter holds written tokens
      // back and the parse would see none or only part of them.
      out.flush();

      FndContext received = FndFramework.getFramework().newContext();
      received.parse(new FndByteArrayTokenReader(bytes.toByteArray()));
      System.out.print("Collected debug text:\n" + ctx.getDebugOutput());
      System.out.println("Domain read back: " + received.getSysContext().getAttribute("DOMAIN"));
   }
}
