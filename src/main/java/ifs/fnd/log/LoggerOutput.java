package ifs.fnd.log;

/**
 * Receives the messages written by loggers on a thread that registered it with its ThreadLoggers.
 */
public abstract class LoggerOutput
{
   /**
    * Receives one message, ending with a newline.
    *
    * @param msg the message
    */
   public abstract void put(String msg);
}
