package ifs.fnd.internal;

import ifs.fnd.base.EncryptionException;
import ifs.fnd.base.ParseException;
import ifs.fnd.record.FndAbstractAggregate;
import ifs.fnd.record.FndAbstractArray;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndArray;
import ifs.fnd.record.FndAttribute;
import ifs.fnd.record.FndAttributeType;
import ifs.fnd.record.serialization.FndTokenReader;
import ifs.fnd.record.serialization.FndTokenWriter;
import ifs.fnd.record.serialization.FndUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Framework access to the values of attributes, and their token stream form. An attribute is
 * written as 24 NAME 23 TYPE followed by 21 TEXT for a value (the text toString gives: Base64
 * for binary, TRUE or FALSE for boolean) or by the single delimiter 20 for a null value.
 */
public final class FndAttributeInternals
{
   private static final char NULL_VALUE = (char) 20;
   private static final char TEXT_VALUE = (char) 21;

   private static final SecureRandom RANDOM = new SecureRandom();

   /** The key encryptString uses, generated once per JVM. */
   private static SecretKey key;

   private FndAttributeInternals()
   {
   }

   /**
    * Returns the value: the String of a text, alpha, boolean ("TRUE"/"FALSE") or untyped attribute,
    * the byte[] of a binary one, the record of an aggregate.
    */
   public static Object internalGetValue(FndAttribute attr)
   {
      return Access.get(attr);
   }

   /**
    * Sets the value, so the attribute exists.
    */
   public static void internalSetValue(FndAttribute attr, Object value)
   {
      Access.set(attr, value);
   }

   /**
    * Returns the record at the index of the array.
    */
   public static FndAbstractRecord internalGet(FndAbstractArray array, int index)
   {
      return getInternalRecords(array).get(index);
   }

   /**
    * Returns the record the aggregate holds.
    */
   public static FndAbstractRecord internalGetRecord(FndAbstractAggregate aggregate)
   {
      return (FndAbstractRecord) Access.get(aggregate);
   }

   /**
    * Returns the records of the array; empty when none have been loaded.
    */
   @SuppressWarnings("unchecked")
   public static List<FndAbstractRecord> getInternalRecords(FndAbstractArray array)
   {
      List<FndAbstractRecord> records = (List<FndAbstractRecord>) Access.get(array);
      return records == null ? Collections.<FndAbstractRecord>emptyList() : records;
   }

   /**
    * Replaces the records of the array by a copy of the list.
    */
   public static void load(FndArray array, List<? extends FndAbstractRecord> records)
   {
      Access.set(array, new ArrayList<FndAbstractRecord>(records));
   }

   /**
    * Creates an untyped attribute (type UNKNOWN) without a value.
    */
   public static FndAttribute newAttribute(String name)
   {
      return Access.create(FndAttributeType.UNKNOWN, name);
   }

   /**
    * Creates an attribute without a value for a type name as format writes it.
    * @throws ParseException for a name that is no type, or a type without text form
    */
   public static FndAttribute newAttribute(String type, String name) throws ParseException
   {
      try
      {
         return create(FndAttributeType.valueOf(type), name);
      }
      catch (IllegalArgumentException e)
      {
         throw new ParseException(e, "BADTYPE:Unknown attribute type &1 of &2", type, name);
      }
   }

   /**
    * Creates an attribute of the type holding the value given as text, as toString gives it.
    * This is how an ENUMERATION attribute is made.
    * @throws ParseException for a type without text form, or text that is no value of the type
    */
   public static FndAttribute newAttribute(FndAttributeType type, String name, String value) throws ParseException
   {
      FndAttribute attr = create(type, name);
      Access.loadText(attr, value);
      return attr;
   }

   /**
    * Writes the attribute: 24 NAME 23 TYPE, then 21 TEXT or, for a null value, 20.
    * @throws ParseException when the stream fails, or for an aggregate or array
    */
   public static void format(FndAttribute attr, FndTokenWriter stream) throws ParseException
   {
      FndAttributeType type = attr.getType();
      if (type == FndAttributeType.AGGREGATE || type == FndAttributeType.ARRAY || type == FndAttributeType.SIMPLE_ARRAY)
         throw new ParseException("NOTSERIALIZABLE:Attribute &1 of type &2 cannot be serialized", attr.getName(), attr.getType().getName());
      stream.write((char) 24);
      stream.write(attr.getName());
      stream.write((char) 23);
      stream.write(type.getName());
      if (attr.isNull())
         stream.write(NULL_VALUE);
      else
      {
         stream.write(TEXT_VALUE);
         stream.write(attr.toString());
      }
   }

   /**
    * Reads the value format writes after the type, 21 TEXT or 20, into the attribute, which is
    * then not dirty.
    * @throws ParseException when the stream fails, or the text is no value of the type
    */
   public static void parse(FndAttribute attr, FndTokenReader stream) throws ParseException
   {
      char ch = stream.getDelimiter();
      if (ch == NULL_VALUE)
         Access.load(attr, null);
      else if (ch != TEXT_VALUE)
         throw new ParseException("BADVALUE:Expecting the value of &1 but found delimiter &2", attr.getName(), String.valueOf((int) ch));
      else if (attr.getType() == FndAttributeType.BINARY)
         Access.load(attr, stream.getBinaryToken());
      else
         Access.loadText(attr, stream.getToken());
   }

   /**
    * Encrypts the text with AES/GCM under a key generated once per JVM, and returns the random
    * IV followed by the cipher text, as Base64 text.
    * @throws EncryptionException when encryption fails
    */
   public static String encryptString(String text) throws EncryptionException
   {
      try
      {
         byte[] iv = new byte[12];
         RANDOM.nextBytes(iv);
         Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
         cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(128, iv));
         ByteArrayOutputStream data = new ByteArrayOutputStream();
         data.write(iv);
         data.write(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
         return FndUtil.toBase64Text(data.toByteArray());
      }
      catch (GeneralSecurityException | IOException e)
      {
         throw new EncryptionException(e, "ENCRYPTFAILED:Encryption failed: &1", e.toString());
      }
   }

   private static synchronized SecretKey getKey() throws GeneralSecurityException
   {
      if (key == null)
      {
         KeyGenerator generator = KeyGenerator.getInstance("AES");
         generator.init(128);
         key = generator.generateKey();
      }
      return key;
   }

   private static FndAttribute create(FndAttributeType type, String name) throws ParseException
   {
      FndAttribute attr = Access.create(type, name);
      if (attr == null)
         throw new ParseException("NOTEXTTYPE:Type &1 of &2 has no text form", type.getName(), name);
      return attr;
   }

   /**
    * Reaches the framework hooks of FndAttribute. Never instantiated.
    */
   private static final class Access extends FndAttribute
   {
      private Access()
      {
         super(null, null);
      }

      static Object get(FndAttribute attr)
      {
         return FndAttribute.internalGetValue(attr);
      }

      static void set(FndAttribute attr, Object value)
      {
         FndAttribute.internalSetValue(attr, value);
      }

      static void load(FndAttribute attr, Object value)
      {
         FndAttribute.internalLoad(attr, value);
      }

      static void loadText(FndAttribute attr, String text) throws ParseException
      {
         FndAttribute.internalLoadText(attr, text);
      }

      static FndAttribute create(FndAttributeType type, String name)
      {
         return FndAttribute.internalNewAttribute(type, name);
      }
   }
}
